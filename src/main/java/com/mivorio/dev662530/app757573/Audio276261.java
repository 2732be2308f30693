/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound
 * AudioService, while the Audio276261_PlaylistManager service loads the playlist, expands it from
 * resource arrays or saves it. onStart binds to the audio service and registers three broadcast
 * receivers, and onStop saves the playlist file, unbinds and unregisters them, so the audio
 * binding and the receivers only exist between those two calls. Load, expand and playback results
 * arrive as broadcasts; the handlers replace the playlist field, resync it with the service and
 * redraw the list, seek bar, title and play/pause buttons. Repeat and shuffle modes are kept in a
 * named preferences file and the scroll position in the activity's own preferences. Track-info
 * lookups and ringtone requests are multi-step flows: a context-menu choice stores pending state,
 * and a dialog, a permission callback or an activity result completes it.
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
 * Besides control-bar clicks, it receives the adapter's row clicks and row context-menu callbacks.
 * refreshList hands this activity to the adapter, so onItemClick and onCreateItemContextMenu are
 * called with playlist positions.
 */
public class Audio276261
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean maybeShowPodcast = true;
    /**
     * Static, so one lookup object serves every instance; isParentReachable queries it with the
     * key "material".
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

    /**
     * Evaluates to "audio_event"; getEventName returns it.
     */
    private static final String EVENT_NAME = "Audio".toLowerCase()
            + "_event";

    /**
     * Name of the playlist file that the manager service loads, saves and writes after expanding;
     * every manager intent here passes it under the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio276261_playlist.json";
    /**
     * Handed to the cache service through requestSave as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Audio276261_cache.dat";

    /**
     * Group ids for the row context menu. onContextItemSelected switches on the group id and reads
     * the playlist position from the item id. Groups 1, 2 and 3 are written as literals for
     * ringtone, notification and alarm and also serve as permission request codes, which is why
     * none of these constants uses them.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SHARE_SONG = 4;
    private static final int MENU_GROUP_CLEAR_CACHED = 19;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the ringtone
     * flow only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids. showDialog builds each dialog once in onCreateDialog, and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate; this one stores
     * lastFailedUrl.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Set when the track-info dialog is shown and cleared by its OK button or by cancelling. It is
     * saved across recreation so that onCreate can use a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track-info dialog, filled by setTrackInfo, saved in the bundle and read by
     * onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState captures it,
     * onPrepareDialog applies it again after layout, and showTrackInfo resets it to 0 for a new
     * lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set by the context-menu choice and stays set until
     * showTrackInfo or a cancel clears it; it is saved so a recreated activity knows a lookup was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the stream whose status page last failed for good. It is volatile because the
     * metadata listener may write it on another thread while isDifferentFromLastBad reads it.
     */
    volatile String lastFailedUrl;
    /**
     * Content view of the track-info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Aliases of the RingtoneManager types. getTypeName switches on them, and setAsRingtone
     * forwards them to SetRingtoneService as the ringtone type.
     */
    private static final int NTYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int NTYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int NTYPE_ALARM = RingtoneManager.TYPE_ALARM;
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, which is one day and fits in an int before widening to
     * long; passed to loadPlaylist as the maximum age.
     */
    private static final long MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;
    /**
     * Display rotation, read in onCreate; it is -1 until then.
     */
    private int rotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist shown by this screen. It may be a different object from the service's playlist;
     * isPlayingPlaylist and isSameAs decide whether the two count as the same list.
     */
    private Playlist playlist;

    private AudioService audioService;

    /**
     * When true, the next onServiceConnected or refreshList starts track 0; onCreate sets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Whether the track list goes through the playlist manager (load, expand, save) rather than
     * being built straight from the resource arrays; saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBinding becomes true as soon as bindService is called, and serviceBound once the
     * connection arrives. onStop unbinds when either is true and clears both, and onStart binds
     * only when both are false, so at most one bind is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is created and registered in onStart when null, then unregistered and set to
     * null in onStop, so every start registers a fresh set.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays the request, and the flag is saved in the bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * A ringtone request kept across the permission dialog or the write-settings screen. The code
     * is 1, 2 or 3 for ringtone, notification or alarm, and pendingRingtoneType holds the playlist
     * position passed as index. -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    // ///////////////////////
    // defaults
    // ///////////////////////

    int defaultNameIndex = -1;

    // ///////////////////////

    private static final String MODE_PREFS_NAME = "com.mivorio.dev662530.app757573.AudioActivity";
    /**
     * Keys in the named preferences file that getRepeatMode and getShuffleMode read; the list
     * position is stored in getPreferences instead.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences, written by savePosition; only LIST_INDEX is read
     * back, by refreshList.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";

    // ///////////////////////
    // widgets
    // ///////////////////////
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate before anything else uses it; savePosition and refreshList use it for
     * the scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Widget references are looked up lazily on first use. onStop nulls trackTitleView and seekBar
     * so they are found again, and a null trackTitleView also tells updateSeekBar to reload the
     * title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Refresh menu item; present only while needRefreshAction is true and null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * Tints replaced by applyToolbarColors. The active colour goes to play, pause, prev, next and
     * the time and title texts; the inactive colour goes to the shuffle and repeat indicators when
     * their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Toolbar swatch colour, applied to the controls background by onToolbarSwatchReady.
     */
    private int swatchColor;

    // ///////////////////////

    private String statusText;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by audioCacheConnection. Every use checks audioCacheService for null first;
     * download and delete fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Visibility that the blink timer applies on its next tick.
     */
    private boolean cursorVisible = false;
    /**
     * Gates for the context-menu entries and the toolbar share action. onCreateItemContextMenu and
     * onCreateOptionsMenu add an entry only when its flag is true, and onContextItemSelected
     * checks the same flags again.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = false;
    private boolean showShareAction = false;

    /**
     * Connection for AudioService. Once the service is reachable it adopts or installs the
     * playlist, and it keeps serviceBound in step.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, whose serviceReference gives the service
            // object. This must run before updateSeekBar, which reads audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // if service is paused, stop selected view's blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The blinking time label stops for a paused service; other states keep whatever
                // the broadcasts last set.
                stopBlinkTimer();
            }

            // if we're coming back into the activity, set the playlist
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list, it keeps that list only when it
                // is the same playlist; our field then switches to the service's object, so the
                // list shows its current index and state. An unrelated list in the service is left
                // alone and ours is not pushed. A missing or empty service list is replaced by
                // ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // use service playlist *only* if it is the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoplay off are set every time the playlist is
                        // handed over here, so a reconnect neither resumes mid-track nor starts
                        // playing on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no current playlist, set ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was ready starts the first track now that
                // the service is connected.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is connected.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding keeps its value, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder convention as the audio service; the cache file name is handed over
            // right away.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session belongs to the connection and is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Blinks the current time while playback is not running.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies cursorVisible and then flips it, so the label alternates between
            // visible and invisible; nothing happens until the time view has been found.
            if (currentTimeView != null) {
                if (cursorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                cursorVisible = !cursorVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while audio plays. Each run updates the bar and the
     * time label, then posts itself again only if the service still reports playing, so a pause or
     * stop ends the chain. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Example: title "T", artist "A", album "B" and year "Y" give "T (A, B, Y)". With only album
     * and year, the result is "T (B, Y)". A remote item adds a space and its url. Without a title
     * the url is used alone, or an empty string when there is no url either. A non-empty text is
     * passed through R.string.listening_to; an empty one is returned empty.
     */
    private String getListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // we don't have a title, use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone flow. It stores the request so onRequestPermissionsResult can
     * finish it, then does one of three things. If storage writing is already granted, it runs
     * setAsRingtone at once. If the platform asks for a rationale, it shows an explanation first.
     * Otherwise it requests the permission directly, using requestCode as the request code.
     * Example: requestWriteStorage(2, 5) with the permission granted calls setAsRingtone(5,
     * NTYPE_NOTIFICATION) and clears the pending values.
     */
    private void requestWriteStorage(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, so the button id decides: OK
                                // asks the system again with the stored code, and any other button
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request updated permission
                                        ActivityCompat.requestPermissions(Audio276261.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the context-menu groups and map to ringtone, notification and
            // alarm; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, NTYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, NTYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, NTYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after running, so a later permission or settings result cannot repeat the
            // request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives in
     * PlaylistManagerReceiver either as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. Callers pass MAX_AGE_MILLISECS or 0
     * as the age limit.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.LOAD",
                null,
                this,
                Audio276261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and an optional stream status. The empty result is
     * compared by identity, so only null and the shared LoadResult.empty() instance skip the
     * status block. Example: title "Jazz" and song title "Song" give "Jazz", two line separators,
     * then "Song". The status text puts online state, current and unique listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are set to empty, so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo(AudioItem item, LoadResult loadResult) {
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String statusText = loadResult.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast = statusText + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, loadResult.bitrate);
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
     * Called by the lookup listeners, possibly off the main thread, when a lookup finishes.
     * Pending state is cleared at once, so onSaveInstanceState stops saving the item. The dialog
     * swap is posted to the handler: it removes the progress dialog so the next lookup builds it
     * afresh, fills the fields and shows the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the current icon; SEQUENTIAL and unknown modes also reset the icon
     * and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each one when the mode is
     * SHUFFLE. It then redraws the indicator, stores the mode name under PLAYLIST_MODE and shows
     * the toast if one is given. A null or empty toast is skipped, which the options menu relies
     * on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // only shuffle the service's list if it isn't the one shuffled above
                boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint; any other mode looks like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, redraws the indicator and stores the
     * mode name under REPEAT_MODE for getRepeatMode; the toast is optional, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel share one click listener, which must switch on the button id; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String confirmMessage,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playback is running and the service plays our playlist; otherwise
     * play is shown. Example: playing=true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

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
     * False when the cache service is not connected or the uri is null or empty; otherwise checks
     * whether a file exists at the cache service's path for this uri.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl. A null uri gives false, so a stream
     * without a uri is shown with an empty result instead of being looked up.
     */
    private boolean isDifferentFromLastBad(String currentItem) {
        return currentItem != null && !currentItem.equals(lastFailedUrl);
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. After the user
     * confirms, it opens the system write-settings screen for this package, and onActivityResult
     * continues with requestWriteStorage using the stored values. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands argPlaylist to the service. When the service is still on the same playlist, the
     * current track and playback state are carried over first. The PlaylistManagerReceiver callers
     * assign the field before calling, so this.playlist and argPlaylist are then the same object.
     * If the service holds a different playlist, the method returns and the service keeps it.
     */
    private void syncPlaylist(Playlist argPlaylist) {
        if (audioService != null && argPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // and that playlist is not the one we're replacing
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(argPlaylist)) {
                        return;
                    }

                    // prefer the service's index if it still points at the playing item
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the playing item, the playing
                    // item is looked up in argPlaylist by identity and then by uri. The result is
                    // -1 when nothing matches, which leaves argPlaylist's index unchanged.
                    // Example: service index 3 now holds another item and the playing item's uri
                    // sits at 5 in argPlaylist, so argPlaylist moves to 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = argPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // try to get by track url
                                index = argPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (argPlaylist.isValidIndex(index)) {
                        argPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had any playlist, even when
                // the index step was skipped.
                argPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Without a service playlist, the new list is simply installed; startPosition 0 keeps
            // it from resuming at an old offset.
            audioService.setPlaylist(argPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the colours come from the toolbar theme. The active colour becomes the contrast
     * colour of the theme's primary colour. The inactive colour is derived from that primary and
     * the active colour, or equals the active colour when no theme is set. All controls are
     * tinted, with both indicators inactive, so an active mode only shows again after the next
     * indicator update.
     */
    private void applyToolbarColors(int argActiveColor) {
        if (argActiveColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeResId));
            }
        } else {
            activeColor = argActiveColor;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeResId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Last step of the ringtone flow; it needs mounted external storage, a playlist and a valid
     * position. Live streams are refused with a toast, and so is a ringtone while isWifiOnly() is
     * false. Otherwise SetRingtoneService receives the item, the playlist folder and the type. The
     * type must be one of the three NTYPE values, because getTypeName throws for any other.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isWifiOnly() && type == NTYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; nothing happens if the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current in our list. Only when the adapter has an item there and the
     * service is connected does it hand the list over, send the play action with TRACK_INDEX, and
     * null trackTitleView so updateSeekBar reloads the title. It also requests a bind when not yet
     * bound; when already bound, it refreshes the seek bar at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;
            // bind to service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Display name for the type in error toasts; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeStr;
        switch (type) {
            case NTYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;

            case NTYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;

            case NTYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeStr;
    }

    /**
     * statusText is kept even when the view is missing, so the saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager service. An empty
     * playlist carrying the id, the modes and the owner class goes into the manager's static slot.
     * The service receives the array ids and is asked to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver. The id is
     * the same one that onCreate's direct build uses.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio276261_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276261/playlist_757573_662530_276261";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio276261_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276261_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276261_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276261_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276261_track_types);

        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the position savePosition stored (0 by default).
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio276261));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on
            // another list. && binds tighter than ||, so a service paused on our list is left
            // alone. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored, so the later fallback
     * only runs when getSharedPreferences returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode tempMode = null;

        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            tempMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (tempMode == null) {
            if (playlist != null) {
                tempMode = playlist.repeatMode;
            } else if (audioService != null) {
                tempMode = audioService.getRepeatMode();
            } else {
                tempMode = Playlist.RepeatMode.OFF;
            }
        }
        return tempMode;
    }

    /**
     * Same rules as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode tempMode = null;

        SharedPreferences prefs = getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            tempMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (tempMode == null) {
            if (playlist != null) {
                tempMode = playlist.shuffleMode;
            } else if (audioService != null) {
                tempMode = audioService.getShuffleMode();
            } else {
                tempMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return tempMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with our playlist's playback state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist as ours, whether or not audio
     * is running. Most controls use it to choose between steering the service and moving the local
     * list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Does nothing until the time view has been found; the label starts out visible.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isWifiOnly() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item's action view is expanded to show the spinner; before the menu exists, the
     * request is remembered instead.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // the menu is not ready yet, start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later starts without the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows position 0 and 0:00, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the bar up each time, since onStop clears it. While the service plays our playlist,
     * the bar is enabled, sized to the track duration and set to the current position. The title
     * is reloaded when its cached view was cleared, polling starts if audio is running, and a seek
     * listener is installed. With no track, only the progress is zeroed. For any other list the
     * bar is disabled and the play/pause buttons are left as they are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // seekbar is only active while the service plays our playlist
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Only user drags seek, and only while the service still plays our playlist;
                    // the time label follows the thumb in every case.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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
     * Puts our playlist into the manager's static slot and asks the manager to write it to the
     * playlist file; PlaylistManagerReceiver ignores the PLAYLIST_SAVED reply.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.SAVE",
                null,
                this,
                Audio276261_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio276261_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    private void stopBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Reads both modes from preferences and redraws both indicators.
     */
    private void applyModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row's playlist position, and its group id selects the action in
     * onContextItemSelected. Nothing is added for an invalid position; a null item gets the
     * generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(MENU_GROUP_SHARE_SONG, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276261_activity_title);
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
        // The possible parent activity classes come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If writing is now allowed and a request is pending,
     * the flow moves on to the storage permission; otherwise the pending request is dropped. super
     * always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestWriteStorage(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar actions, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands our list to the service and starts at our current index, or at 0 when
                // there is no playlist, with player type 0. Without a connected service the tap is
                // ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, the service moves the track itself. Otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * position. An item id of -1 and unknown groups go to super; every other group reports the
     * item as handled, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm all take the same path. With write-settings
                // access, the break inside the check goes straight to the storage permission step.
                // Without it, the settings screen is requested first, and requestWriteStorage
                // follows from onActivityResult.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            requestWriteStorage(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;

                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            requestWriteStorage(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;

                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            requestWriteStorage(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;

                // Shares the item's listening text, or a listening text built on the default name
                // when the item gives none; a missing playlist or item shows an error toast
                // instead.
                case MENU_GROUP_SHARE_SONG:
                    if (showShareItem) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                String shareText = listeningText.length() == 0
                                        ? getString(R.string.listening_to,
                                        DefaultNames.getName(this, defaultNameIndex)) : listeningText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // lookup for pendingTrackItem.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live items are downloaded. A connected cache service
                // takes the request directly; otherwise a DOWNLOAD intent carries the uri with
                // AUTOPLAY true. The third download argument differs between this case and the
                // next exactly as the AUTOPLAY extra does.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play but with AUTOPLAY false; the break inside skips the
                // intent when the connected service took the request.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;

                // Cancelling needs the connected cache service; there is no intent fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and play-cached both go through playTrack with the row position.
                case MENU_GROUP_PLAY:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PLAY_CACHED:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Restarting the playing row seeks the service to 0 and resets its cached
                // progress. For any other row only the cached progress is reset, which needs the
                // cache service. Rows are redrawn only if something changed.
                case MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the connected cache service, or with a DELETE
                // intent when the service is not connected.
                case MENU_GROUP_CLEAR_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, restores the saved dialog and flag state, then obtains a playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276261_activity_title);

        // The control bar comes from a ViewStub; if inflating yields no view, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // attach button actions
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showInfo = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending lookup also counts as showing info, so the playlist load below uses a max
            // age of 0 in that case too.
            if (pendingTrackItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A saved title is shown right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showInfo = false;
        }

        refreshPending = false;

        // While the manager is idle, an expandable list is loaded from the saved file and the
        // result arrives by broadcast. A fresh start has both dialog flags false, so a file up to
        // one day old is accepted; with a track-info dialog open or pending the limit is 0. A
        // fixed list is built straight from the resource arrays and shown at once. While the
        // manager is busy, a later broadcast delivers the list.
        if (!Audio276261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276261_track_types,
                    R.array.Audio276261_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // don't let a stale list replace the one behind the track info
                loadPlaylist(!showingTrackInfo && !showInfo ? MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276261/playlist_757573_662530_276261";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio276261_track_files, R.array.Audio276261_track_titles,
                        R.array.Audio276261_track_descriptions, R.array.Audio276261_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // The playlist is ready here, so refreshList can fill the list without waiting for
                // the service.
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // On a fresh start the flags are computed from the arrays so that the refresh item
            // appears; a restored state keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276261_track_types,
                        R.array.Audio276261_track_files);
                needRefreshAction = playlistExpandable;
            }

            // resume UI list
            if (Audio276261_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the colours from the toolbar theme;
        // onToolbarSwatchReady later passes its own colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs once; onPrepareDialog supplies their contents on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancelling clears the flag, so state saved
                                // afterwards no longer restores the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup and removes the dialog so it is built afresh next
                // time; with no lookup running, the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is shown only when showShareAction is set, and the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.audio_list_options_menu, menu);

        // set up "Share Song" for toolbar
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide it from the options menu
            menu.removeItem(R.id.share);
        }

        // add refresh option for playlist, if available
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Cancels a running lookup and drops the references to it, to the pending item and to the
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;

        audioService = null;

        // Stopped here, not in onStop: onServiceConnected does not start it again.
        stopBlinkTimer();
    }

    /**
     * Toolbar and overflow actions; items not handled here go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // fetch latest list
                savePosition();
                // The scroll position has just been stored, so refreshList can scroll back to it
                // after the rebuild.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat choices need a playlist; without one, the item falls through to super.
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

            // Uses the service's now-playing text unless it is empty or the no_track placeholder,
            // followed by the uri of a remote item. Without a current service track, our
            // playlist's current item is used. If neither gives any text, the share uses the
            // default name instead.
            case R.id.share: {
                String currentInfo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        currentInfo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (currentInfo.length() > 0) {
                            currentInfo += " ";
                        }

                        currentInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentInfo = getListeningText(playlist.getCurrentItem());
                }

                String shareText = currentInfo.length() == 0
                        ? getString(R.string.listening_to, DefaultNames.getName(this, defaultNameIndex))
                        : currentInfo;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // These cases leave handled false, so after the mode is set the item is also passed to
            // super.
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
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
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
     * The scroll position and current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // persist the selected position
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs every time they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog has a heading, a divider and a text. A section is shown
        // only when its value is non-empty and hidden as a whole otherwise; the title falls back
        // to a no-title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the text is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the pending item; the listener passed to each task calls
            // showTrackInfo when it finishes.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // A live stream fetches its status page unless the same uri failed last time, in
                // which case the dialog opens at once with an empty result.
                if (trackItem.source.isLiveStream()) {
                    // skip streams whose status page failed last time
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        // The listener records this url when its status page fails for good, so
                        // the next request for that stream skips the lookup.
                        TrackInfoFetchTask shoutcastTask = new TrackInfoFetchTask(new Audio276261MetadataListener(this, trackItem));
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoListener listener = new Audio276261TrackInfoListener(this, trackItem);

                    // Assets are opened by descriptor under the playlist folder. Example: folder
                    // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                    // "a.mp3".
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String fileUri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // info dialog replaces the progress dialog with an empty result, so
                            // the title and description still appear.
                            e.printStackTrace();

                            trackInfoLoader = null;
                            this.pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read by uri.
                        LocalTrackInfoTask fetchTask = new LocalTrackInfoTask(listener);
                        trackInfoLoader = fetchTask;
                        fetchTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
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

                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage permission request. For codes 1, 2 and 3, if the first result is
     * granted, the stored playlist position is set as ringtone, notification or alarm; an empty
     * result array, as from an interrupted request, does nothing. Other codes go to super. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, NTYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, NTYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, NTYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Returning to a stopped expandable screen refreshes the ad and the list. An EXPANDED status
     * expands again, a SAVED status reloads the file with a one-day limit, and other states are
     * left to the manager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio276261_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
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
        // Marks a recreation for a configuration change; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when set, so otherwise onCreate reads null. The scroll
     * position is read from the live dialog only while it is showing; otherwise it is not written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start, registers the three receivers and refreshes the
     * seek bar; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // if not already bound, bind to service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio service broadcasts changes of state, now-playing text, position and track, as
        // well as errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // The ringtone service answers with RINGTONE_SET or ERROR.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager's replies to load, save and expand requests arrive here.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, and releases the service binding and the receivers. It also clears cached
     * widgets so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio276261_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // unbind from service, also while a bind is still under way
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister receivers
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the background as it is; the colour is still passed on to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int activeColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(activeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistsMatch is false when the service is not connected or holds a different
                // non-null playlist, and true when it holds ours or none. Example: a connected
                // service with no playlist gives true, so the loaded list is handed to it below; a
                // null service gives false, so audioService is never dereferenced there.
                boolean playlistsMatch = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static slot holds the loaded list, and nothing changes when it is
                // null. The stored modes are applied again so the list follows the user's stored
                // choice.
                Playlist temp = Audio276261_PlaylistManager.getPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    applyModes();
                    // A loaded list is written back to the playlist file right away.
                    savePlaylistFile();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // if service is paused, stop selected view's blinking
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlinkTimer();
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as for a loaded list, but without saving, since expandPlaylist
                // asked the manager to save after expanding. The spinner stops whether or not a
                // list arrived.
                boolean playlistsMatch = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsMatch = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio276261_PlaylistManager.getPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    applyModes();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR reply carries a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here, by stopping the spinner.
                String statusStr = intent
                        .getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // A status name that is not a PlaylistStatus constant is ignored.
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service plays our playlist; all
     * others are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    // notify that playback state has changed
                    String stateStr = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra, or one that is not a PlaybackState constant name, is
                    // ignored.
                    if (stateStr == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateStr);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing and Playing show pause and blink the time. Stopped resets
                    // progress, shows play, blinks, and clears the title unless it already is the
                    // no_track text. Paused shows play and stops blinking. Playing also restarts
                    // polling through updateSeekBar.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinkTimer();

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // update seekbar and its listener
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinkTimer();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinkTimer();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so each row can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    // notify that the position has changed, update seek bar
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0.
                        int pos = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows the no_track string. A non-empty text is
                    // blanked while the service is stopped and the current title is not the
                    // no_track text.
                    String text = intent
                            .getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    // An error broadcast puts its message in the title; TRACK_CHANGED is not acted
                    // on.
                    String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");

                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the player.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning activity. doInBackground reads the playlist and both services through this field,
         * so it has to be set before execute.
         */
        Audio276261 activity;

        /**
         * Runs on a background thread and stops early once cancelled, as onStop does. With the
         * audio service connected, each item gets four updates: a stale complete flag is cleared,
         * a queued download starts when auto-download is on, a leftover playing or streaming state
         * becomes STOPPED unless it is the current track, and the current track's state becomes
         * STREAMING, PLAYING or PAUSED. Without the service only stale complete flags are fixed.
         * Returns true if any state changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used instead, so no
                    // item counts as current.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                // A complete entry is marked incomplete unless the file is still on
                                // disk.
                                if (cachedItem.complete && !activity.hasCachedFile(uri)) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                if (downloadQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Example: the service plays item 4 of our list while item 2 is still
                            // marked PLAYING. Item 2 is set to STOPPED above, item 4 is set to
                            // PLAYING here, and the result is true.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !activity.hasCachedFile(uri)) {
                                activity.audioCacheService.setComplete(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task ran to the end and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
