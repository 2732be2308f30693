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

import com.mivorio.dev662530.app757573.Playlist.RepeatMode;
import com.mivorio.dev662530.app757573.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks on the control buttons through onClick, row taps through onItemClick (which
 * plays the tapped track), and long presses through onCreateItemContextMenu. That method builds
 * the menu, and onContextItemSelected carries out the chosen entry.
 */
public class Audio276282 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name that every LOAD, SAVE and EXPAND intent sent to the playlist manager service
     * carries, so all three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio276282_playlist.json";
    /**
     * Passed to AudioCacheService.requestSave as soon as cacheConnection reports the cache service
     * connected.
     */
    private static final String CACHE_FILE = "Audio276282_cache.dat";
    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. This is distinct
     * from getPreferences, the activity's own file, which savePlaylistState uses for listIndex,
     * playerState and currentTrack.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.AudioActivity";

    /**
     * One static ParentLookup shared by every instance of the activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

    private CacheSession cacheSession;
    private Playlist playlist;
    private static boolean firstRun = true;

    /**
     * Keys of the saved instance state. onSaveInstanceState writes each one and onCreate reads
     * them back, so the track info dialog, the refresh spinner flags and the status line survive
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key under which lastFailedUrl is saved, so a stream whose metadata fetch already failed is
     * not fetched again after rotation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids. showDialog(DIALOG_GET_TRACK_INFO) shows a progress dialog whose
     * onPrepareDialog starts the fetch, and the result then opens DIALOG_TRACK_INFO.
     * onCreateDialog builds both and onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu entry uses one of these as its group id and the track
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position from the item id. The menu built here adds groups 6, 1, 2, 3 and 4;
     * onContextItemSelected also handles the rest.
     */
    private static final int CTX_MENU_SET_RINGTONE = 1;
    private static final int CTX_MENU_SET_NOTIFICATION = 2;
    private static final int CTX_MENU_SET_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_DOWNLOAD = 11;
    private static final int CTX_MENU_CACHE_ONLY = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_PLAY_ORDERED = 14;
    private static final int CTX_MENU_PLAY_SHUFFLED = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_RESET_PROGRESS = 18;
    private static final int CTX_MENU_DELETE_FILE = 19;

    /**
     * Set by cacheConnection on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    private int toolbarColor;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    private boolean instanceRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index given to DefaultNames.getName to build the fallback share text when no item
     * description is available; it starts at -1.
     */
    int shareColorIndex = -1;

    /**
     * The step waiting on a permission and the track position it will act on. -1 in both means
     * nothing is pending. They are cleared when the user declines or cancels a dialog, after the
     * permission result, and after an immediate setRingtone run.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Permission request codes 1 to 3 each map to one RingtoneManager type in
     * requestStoragePermission and onRequestPermissionsResult. They equal CTX_MENU_SET_RINGTONE,
     * _NOTIFICATION and _ALARM, which lets onActivityResult pass a stored menu group straight on
     * as a request code.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code of the system write-settings screen; onActivityResult only reacts to this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;

    /**
     * Tint for active controls (primary) and for inactive shuffle and repeat indicators
     * (secondary). Both start at 0xdfffffff and are recomputed by applyToolbarColors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * True when showRefreshIcon ran before the refresh menu item existed. onCreateOptionsMenu then
     * expands the item, and the flag is also saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, refreshPlaylistView or the service connection plays track 0 and then clears the
     * flag. onCreate resets it to false on every creation.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose metadata fetch last failed with an error code that AudioLoadCallback keeps;
     * isNewBad7Html compares against it. Being volatile, a write from any thread is visible to the
     * main thread that reads it.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from the manager service (load and expand) instead of being
     * built directly in onCreate. onStop and onRestart only talk to the manager when this is set.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound turns true only once the connection arrives, while bindRequested turns true as
     * soon as bindService is called. onStop unbinds when either is set, so a bind still waiting
     * for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both adding the matching context menu entries and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * onCreateOptionsMenu keeps and pins the share item only when this is true, and removes it
     * otherwise.
     */
    private boolean shareMenuVisible = false;

    /**
     * Flipped by each blinkTimer tick to alternate the current time field between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Bound playback service, assigned in playbackConnection.onServiceConnected and cleared in
     * onDestroy. Commands issued while it is null are dropped, since each caller checks for null
     * first.
     */
    private AudioService audioService;
    /**
     * When null, download and delete requests are sent to AudioCacheService as intents instead of
     * direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. It is filled by setTrackInfo or AudioInfoCallback, shown
     * by onPrepareDialog, and saved and restored with the instance state. An empty or null field
     * hides its whole section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * read in onPrepareDialog, and it is saved as a parcelable while non-null so a fetch cut off
     * by recreation starts again. It is cleared once a result is posted.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running detail fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string.
     */
    private String statusText;

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Views looked up lazily on first use. onStop clears trackTitleView and seekBar so they are
     * found again afterwards, and updateSeekBar uses a null trackTitleView as its cue to reload
     * the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Created during construction, which Android performs on the main thread, so this Handler
     * posts callback results to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up in onCreate, or lazily in updatePlayPauseButtons; exactly one of the two is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text. For example, title "Intro" with album "Live" and no artist or year
     * gives "Intro (Live)"; if the item shows its URL, the URL follows after a space. Empty parts
     * are skipped, so no stray commas or empty brackets appear. With no title only the URL is
     * used. Only a non-empty text is wrapped in listening_to; with nothing to describe the result
     * is empty.
     */
    private String describeItem(AudioItem item) {
        // The result is empty for a null item or an item with neither title nor URI, and the
        // caller then substitutes a default name.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Bracket contents always follow the order artist, album, year, joined by ", ".
                // For example, artist "X", no album and year "2001" give "Intro (X, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // The URI is appended only for remote items, so a local file's path never appears
                // in a titled share text.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                // An item without a title shares its URI alone, whether or not it is remote.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * The second argument is stored in pendingRequestArg and later used as the playlist position
     * passed to setRingtone; onContextItemSelected passes the track index here. The permission
     * result arrives in onRequestPermissionsResult, or the action runs at once when the permission
     * is already held.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestArg = ringtoneType;
        // Without WRITE_EXTERNAL_STORAGE, the system is asked for it, after an explanation dialog
        // if the platform wants a rationale shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode as it stands when the button is pressed,
                                // so the result comes back under the same code that
                                // requestStoragePermission stored.
                                ActivityCompat.requestPermissions(Audio276282.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK drops the pending action, so a later
                                // permission result has nothing to act on.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }

                    }
                };

                // Cancelling the dialog with back or an outside tap also drops the pending action.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the ringtone type follows from the request code and the
            // stored position is used directly. A code other than 1, 2 or 3 does nothing.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate run so that a later onActivityResult or permission
            // result cannot repeat it.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the manager service to load the stored playlist named PLAYLIST_FILE with the given
     * maximum age; callers pass 86400000 (24*60*60*1000, one day) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Load the playlist.
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.LOAD",
                null, this, Audio276282_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    // Receives the stream metadata of a live stream and shows it.
    private final class AudioLoadCallback implements AudioLoader.Listener {
        /**
         * The item whose URL was fetched; its title and description are merged with the stream
         * result.
         */
        private final AudioItem item;

        AudioLoadCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * The result is handed to showTrackInfo, which posts the dialog update to the main thread.
         */
        @Override
        public void onResult(LoadResult result) {
            showTrackInfo(item, result);
        }

        // Codes -3 and -1 will fail again, so the URL is kept and not asked for again.
        @Override
        public void onError(String streamUrl, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                lastFailedUrl = streamUrl;
            }
        }
    }

    // Receives the tags read from a file or asset and shows them.
    private final class AudioInfoCallback implements TrackInfoListener {
        /**
         * The item the tags belong to; its title is the fallback when the tags carry none, and its
         * description is always shown.
         */
        private final AudioItem item;

        AudioInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Reads the fields before posting, so a null info yields null album, artist and year
         * (sections hidden) and the item's own title.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            final String title = info != null ? info.title : null;
            final String album = info != null ? info.album : null;
            final String artist = info != null ? info.artist : null;
            final String year = info != null ? info.year : null;
            // Cleared before posting so that an onSaveInstanceState in between does not save the
            // item and restart the fetch after recreation.
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            // UI work is posted to the main-thread handler because it removes and shows dialogs
            // and writes the fields onPrepareDialog reads.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        // An empty tag title falls back to the playlist title; for example, tags
                        // with title "" and album "A" show the item's title with album "A".
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        // Tag results have no stream statistics, so that section is hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        // A fresh result always opens scrolled to the top; only a restored dialog
                        // keeps an old offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fallback when an asset cannot be opened. Posting an empty LoadResult opens the info dialog
     * with just the item's title and description.
     */
    private final class AudioInfoRunnable implements Runnable {
        private final AudioItem item;

        AudioInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // LoadResult.empty() is the value setTrackInfo recognises as "no stream data".
            showTrackInfo(item, LoadResult.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared without an item to fetch. It closes that dialog
     * and reports that the item could not be read.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Audio276282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the dialog fields for a stream or for a fallback. The check against LoadResult.empty()
     * compares identity, so the empty result and null both take the title-only path.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes below the playlist title after a blank line; for example
            // "Radio" and "Song" give "Radio", an empty line, then "Song".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines joined with the system line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            // Without stream data only the playlist title is shown and the statistics section
            // stays hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // This path never supplies artist, album or year, so those sections are always hidden for
        // it.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shared end point for stream results and fallbacks. Task state is cleared at once, and the
     * dialog work runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared before posting so a save in between does not restart the fetch on recreation.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, so the two are never
            // on screen together.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, result);
                    // A new result always opens at the top; restored offsets come only from
                    // onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then stores it.
     * The preference, not the playlist field, is what onClick and onPrepareOptionsMenu read back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold the same playlist object or another one; each is updated
        // separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the list just
                // shuffled, or when there is no activity playlist. When both names point at one
                // object it is therefore shuffled once.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE as the enum name; commit writes synchronously before the toast
        // shows.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Menu calls pass null, so only the toggle button produces a toast.
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor. SEQUENTIAL also resets the drawable and uses
     * the inactive secondaryColor.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any mode other than SHUFFLE is drawn as sequential.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the drawable and tint for the mode. ONE_TRACK and ALL_TRACKS use primaryColor with
     * different icons, and OFF uses the plain repeat icon with secondaryColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Any mode other than the two repeat modes is drawn as off.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, on the activity playlist and on the icon, then stores it under
     * REPEAT_MODE for loadRepeatMode to read.
     */
    private void setRepeatMode(RepeatMode repeatMode, String notificationText) {
        // A missing service or playlist just skips that step; the preference is still written.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // The stored name is what the repeat toggle reads to choose the next mode.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Starts toggling the current time field; the timer's runnable flips blinkVisible on each
     * tick.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping leaves the time field visible, whichever blink phase it was in. Nothing happens
     * when the time view has not yet been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the five service broadcasts and unregistered in onStop. Every
     * broadcast is ignored unless the service holds this activity's playlist, so another
     * playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist only compares playlists, so this gate passes while paused
            // or stopped too.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // A new track is starting: show its text, show the pause button, stop
                        // blinking and move the seek bar and time back to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar reloads duration and position and, while playing,
                        // schedules the one-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // The play button returns and the time field blinks until playback resumes
                        // or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless the status line already shows the
                            // no_track text, so that message stays after a stop.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so the row for the current track
                    // reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is applied only when the seek bar has been looked up; the same
                    // value drives the bar and the formatted time.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string.
                    String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // While stopped, a non-empty text is blanked unless no_track is showing.
                        // For example, with status "Song A" and state Stopped, a broadcast of
                        // "Song B" leaves the title empty.
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid position, not a
     * live stream, then the phone check for the ringtone type only. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through broadcasts that SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int position, int type) {
        // Each failed check shows its own long toast; the storage and live-stream messages include
        // the type name from ringtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null and leads to the could-not-get toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become ringtones, notification sounds or alarms.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio276282.this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm types skip the isNotPhone check. A ringtone needs
                        // isNotPhone() to be true; when it is false, the wifi toast shows instead.
                        if (isNotPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The playlist folder travels with the item, so the service can
                            // resolve relative asset names.
                            Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneServiceIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneServiceIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneServiceIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneServiceIntent);
                        } else {
                            Toast.makeText(Audio276282.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio276282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio276282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio276282.this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ignores null and empty messages, creates the shared toast once and then only changes its
     * text.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // The toast is created with empty text because setText always supplies the message
                // before show.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * 0xffffffff, which is -1 as an int, means "no colour given": primary becomes the contrast
     * colour of the toolbar theme's primary. onCreate passes -1, so the first pass always derives
     * the colour from the theme.
     */
    private void applyToolbarColors(int requestedColor) {
        // When the theme attribute resolves to 0, primaryColor keeps its previous value, which is
        // 0xdfffffff on the first call.
        if (requestedColor == 0xffffffff) {
            // Get the default toolbar theme
            int defaultToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, defaultToolbarTheme));
            }
        } else {
            primaryColor = requestedColor;
        }
        // secondaryColor equals primary unless a toolbar theme is found, in which case it becomes
        // the inactive colour computed from the theme primary and primaryColor.
        secondaryColor = primaryColor;

        // The theme lookup is repeated here because the requested-colour branch skips the first
        // one.
        int defaultToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultToolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getPrimaryColor(this, defaultToolbarTheme), primaryColor);
        }

        // Playback buttons, title and both time fields take primaryColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleField = (TextView) findViewById(R.id.track_title);
        if (titleField != null) {
            titleField.setTextColor(primaryColor);
        }
        TextView currentTimeField = (TextView) findViewById(R.id.time_current);
        if (currentTimeField != null) {
            currentTimeField.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive colour; updateShuffleIcon and updateRepeatIcon
        // later re-tint them by mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeField = (TextView) findViewById(R.id.time_total);
        if (totalTimeField != null) {
            totalTimeField.setTextColor(primaryColor);
        }
    }

    /**
     * Order matters: the controls must be inflated before the buttons are wired, the RecyclerView
     * must exist before a playlist is built, and saved flags must be read before choosing the
     * playlist source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276282_activity_title);

        // Inflates music_controls into the stub; View.NO_ID keeps the id the inflated layout
        // already has.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The layout resource and inflated id must be set before inflate, which replaces the
            // stub in the hierarchy.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached and reused by updatePlayPauseButtons.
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

        // Later code uses recyclerView without null checks, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a fetch was in progress or the info dialog was open before recreation.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // Restored so a stream that already failed is not fetched again.
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved item means a fetch was cut off, so it counts as restoring even when
            // showingTrackInfo is false.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the saved status line immediately instead of waiting for the service to
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        // Never carried across recreation.
        startProgressPending = false;

        // When the manager is idle, an expandable playlist is requested through LOAD; otherwise it
        // is built here from the four track arrays with the stored modes. When the manager is
        // busy, its broadcast later delivers the playlist.
        if (!Audio276282_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276282_track_types,
                    R.array.Audio276282_track_files);
            // Expandable playlists need the refresh action so the user can request another expand.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Uses a maximum age of one day (86400000 ms) unless the track info dialog is
                // showing or being restored, in which case 0 is passed.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Files, titles, descriptions and types come from parallel resource arrays, with
                // entries at the same index describing one track.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is given to the expander in expandPlaylist.
                builder.id = "Audio276282/playlist_757573_662530_276282";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio276282_track_files,
                        R.array.Audio276282_track_titles,
                        R.array.Audio276282_track_descriptions,
                        R.array.Audio276282_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the preferences, not from any older playlist object.
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276282_track_types, R.array.Audio276282_track_files);
            }
            // An expand already running shows the spinner now, or marks it to show once the menu
            // exists.
            if (Audio276282_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The cast assumes WINDOW_SERVICE returns a WindowManager, as the platform defines.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 is 0xffffffff, the sentinel that makes applyToolbarColors use the theme colours.
        applyToolbarColors(-1);
    }

    /**
     * Continues the ringtone flow after the system write-settings screen. pendingRequestCode then
     * holds a CTX_MENU_SET_* group, whose values 1 to 3 equal the matching REQUEST_WRITE_STORAGE
     * codes, so it can be passed on as a request code unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go only to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; the user may have cancelled in between.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // Returning without the setting drops the pending action.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons; each one that talks to the service does nothing while
     * the service is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service, then sends the play action with
            // the current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Playback starts from the beginning of the track rather than a stored
                    // position.
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio276282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio276282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored preference: SEQUENTIAL becomes SHUFFLE and any other
                // value becomes SEQUENTIAL.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
                // toast.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action. Every known group is
     * reported as handled even when its guard stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // An item id of -1 means no position; such items go straight to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Without write-settings access, the settings screen is requested first, and
                // onActivityResult then continues with the storage permission step using the same
                // position.
                case CTX_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE, trackIndex);
                        } else {  // Request permission to write settings.
                            requestSettingsPermission(CTX_MENU_SET_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CTX_MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
                        } else {  // Request permission to write settings.
                            requestSettingsPermission(CTX_MENU_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CTX_MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM, trackIndex);
                        } else {  // Request permission to write settings.
                            requestSettingsPermission(CTX_MENU_SET_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Shares the described item as plain text, falling back to a listening_to text
                // with DefaultNames when the item gives nothing.
                case CTX_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String shareText = describeItem(item);
                                // describeItem returns an empty string for an item with neither
                                // title nor URI.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, DefaultNames.getName(Audio276282.this, shareColorIndex));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                shareIntent = intent;
                            } else {
                                Toast.makeText(Audio276282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio276282.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // The fetch is not started here: showing the progress dialog runs onPrepareDialog,
                // which reads gettingTrackInfoItem and starts the matching task.
                case CTX_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.source.isLiveStream();
                            // Set before showDialog because onPrepareDialog reads it.
                            gettingTrackInfoItem = item;

                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Downloads with autoplay; CTX_MENU_CACHE_ONLY below differs only in passing
                // false.
                case CTX_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                // Live streams and items that are not downloadable are skipped
                                // without a message.
                                if (audioCacheService != null) {  // Service is bound; call directly
                                    audioCacheService.download(item.uri, false, true);
                                } else {  // Service isn't bound; call via intent
                                    Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Caches without playing afterwards.
                case CTX_MENU_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {  // Service is bound; call directly
                                    audioCacheService.download(item.uri, false, false);
                                } else {  // Service isn't bound; call via intent
                                    Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CTX_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Both play entries call playTrack with the same position.
                case CTX_MENU_PLAY_ORDERED:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CTX_MENU_PLAY_SHUFFLED:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only on the service's current track within this playlist, so
                // they have no effect on any other row.
                case CTX_MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // isSameAs compares this playlist with the one the service holds.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case CTX_MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the service's current track, playback seeks to 0 and the cached progress is
                // cleared. For any other track, only the cached progress is cleared, which needs
                // the cache service.
                case CTX_MENU_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh;
                        // Both conditions are needed: the same playlist and the service's current
                        // index equal to this position.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(uri, 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(uri, 0);
                            needRefresh = true;
                        } else {
                            // Nothing changed, so the rows are not redrawn.
                            needRefresh = false;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case CTX_MENU_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {  // Service is bound; call directly
                                audioCacheService.deleteItem(item.uri);
                            } else {  // Service isn't bound; call via intent
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Unknown groups return the superclass's answer directly.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Supplies the layout that onCreate searches for the recycler, the controls stub and the ad
     * layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, so the service finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.SAVE",
                null, this, Audio276282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Must come before startService so the service sees this playlist and not an older one.
        Audio276282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, then the playback state name and current index, in the
     * activity's own preferences. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example with an empty list, and is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // getPreferences is the activity's private file, separate from PREFS_NAME.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Written only when a playlist exists, so older values stay otherwise.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog refreshes them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops a running fetch and forgets the item so it is not restarted on
                // recreation.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a running task, cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int button) {
                                        // OK and cancel both clear the flag, so the dialog is not
                                        // shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Uses the shared ParentLookup with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {return false; }

    /**
     * Removes share and refresh when they do not apply, and records the refresh item so the
     * spinner can be shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always pinned to the action bar and given the share icon when visible.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here and cleared when the item is removed; showRefreshIcon
        // uses it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Runs the spinner request that arrived before the menu existed.
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant finishes the menu with the inflater already used
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any detail fetch and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task no longer delivers a result.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // Later calls see null and skip service commands.
        audioService = null;
    }

    /**
     * Publishes a new playlist shell with the same id and stored modes, then asks the manager to
     * fill it from the four track arrays and save it to PLAYLIST_FILE. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio276282_PlaylistManager.class);

        // The shell carries only the id, source, modes and owner; the tracks come from the
        // resource array ids sent with the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276282/playlist_757573_662530_276282";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must happen before startService, as the manager works on the current playlist.
        Audio276282_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276282_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276282_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276282_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276282_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handling does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING calls hideRefreshIcon.
        showRefreshIcon();
    }

    /**
     * Handles the options menu; items not marked handled also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String content = "";
                // When the service has a track, share its now-playing text, unless that text is
                // no_track, plus the URI if the item is remote. Otherwise describe the activity's
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            content = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    // The URI is appended even when the text part is empty, so a remote item
                    // always shares something.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means nothing is selected, and the fallback name is
                    // used.
                    content = describeItem(playlist.getCurrentItem());
                }
                // Always yields non-empty text, so the share sheet opens in every case.
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, DefaultNames.getName(Audio276282.this, shareColorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(Audio276282.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries pass null, so no toast appears.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The list position is saved before expanding, so refreshPlaylistView can restore it
            // when the new playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only for a non-null URL that differs from lastFailedUrl. A null URL gives
     * false; with lastFailedUrl null, any non-null URL gives true. For example, after a failure on
     * "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewBad7Html(String url) {
        boolean result = false;
        if (url != null) {
            // equals on the URL handles lastFailedUrl being null.
            result = !url.equals(lastFailedUrl);
        }
        return result;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Only the scroll and playback indices are stored here; the playlist itself is saved in
        // onStop.
        savePlaylistState();
        instanceRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills the view from the fields; for the progress dialog it starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The view is filled only while showingTrackInfo is set; otherwise it keeps its previous
        // contents.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Assigned only in the description branch, so the scroll offset is restored
                    // only when a description exists.
                    final ScrollView scrollView;

                    int visibility;
                    View label;
                    View line;

                    // Title
                    final TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows track_has_no_title instead.
                    if (titleField != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleField.setText(trackInfoTitle);
                        } else {
                            titleField.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the remaining sections follows one rule: with a non-empty value its
                    // heading, divider and text are shown, and otherwise all three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (artistField != null) {
                            artistField.setText(trackInfoArtist);
                            artistField.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (artistField != null) {
                            artistField.setVisibility(visibility);
                        }
                    }

                    // Album
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (albumField != null) {
                            albumField.setText(trackInfoAlbum);
                            albumField.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (albumField != null) {
                            albumField.setVisibility(visibility);
                        }
                    }

                    // Year
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (yearField != null) {
                            yearField.setText(trackInfoYear);
                            yearField.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (yearField != null) {
                            yearField.setVisibility(visibility);
                        }
                    }

                    // Shoutcast metadata
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setText(trackInfoShoutcast);
                            shoutcastField.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setVisibility(visibility);
                        }
                    }

                    // Description
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (descriptionField != null) {
                            descriptionField.setText(trackInfoDescription);
                            descriptionField.setVisibility(visibility);
                            // The saved offset applies to the scroll view that holds the
                            // description.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        visibility = View.GONE;
                        if (label != null) {
                            label.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (descriptionField != null) {
                            descriptionField.setVisibility(visibility);
                        }
                    }


                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The item is copied to a local because callbacks clear the field.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams load stream data over the network, unless this URL already failed;
                // assets and other items have their tags read by a background task.
                if (item.source.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from lastFailedUrl, and a
                    // null lastFailedUrl counts as different. Otherwise the dialog opens with an
                    // empty result, which leaves only the title and description.
                    if (isNewBad7Html(item.uri)) {
                        gettingTrackInfoItem = item;
                        AudioLoadCallback callback = new AudioLoadCallback(item);
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Kept set while the task runs so that recreation restarts the fetch.
                    gettingTrackInfoItem = item;
                    AudioInfoCallback callback = new AudioInfoCallback(item);
                    // Assets are opened through the AssetManager; other items are passed to
                    // LocalTrackInfoTask by URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + item.uri;
                            }
                            // openFd throws an IOException for an asset it cannot open, which
                            // sends control to the fallback below.
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            // After a failure the dialog still opens, showing only the item's
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Runnable runnable = new AudioInfoRunnable(item);
                            if (handler != null) {
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // The task result returns through AudioInfoCallback.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else {
                // No item means nothing to fetch; the runnable closes the progress dialog and
                // shows an error toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable());
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                // SEQUENTIAL checks the off entry, and any other mode checks the on entry.
                ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                // The off entry is the default before the switch picks the stored mode's entry.
                RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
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
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs setRingtone with the stored position when the permission is granted; a denial does
     * nothing. The pending values are cleared afterwards for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty results array, which occurs when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                } else {
                    // Permission denied.
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    // Permission denied.
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                } else {
                    // Permission denied.
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clearing here means a later settings result cannot repeat the action.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * When returning from the background, an expandable playlist is refreshed from the manager
     * according to its stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists were built in onCreate and are left as they are.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276282_PlaylistManager.getStatus(this);
            // After an expand the whole expand is repeated; after a save the playlist is loaded
            // with a one-day maximum age. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24*60*60*1000 = 86400000 ms, the same age onCreate uses.
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

    /**
     * Called during a configuration change; the flag stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The superclass's retained object is returned unchanged.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is running; onCreate reading it back counts as
        // restoring the dialog.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastFailedUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the stored offset from the last save or restore is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        // The fields are saved even when the dialog is closed; they are only displayed again if
        // showingTrackInfo is restored as true.
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service and registers the three receivers; onStop undoes both. Each
     * receiver is registered only while its field is null, which pairs with onStop setting it back
     * to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change made in settings applies when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Skipped when already bound or a bind is waiting, to avoid a second bind on one
        // connection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev662530.app757573.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection is then delivered to
            // playbackConnection.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The five actions match the branches handled in AudioServiceReceiver.onReceive.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // When the service is not yet connected, this disables the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels background work, stops blinking, unbinds, unregisters
     * the receivers and clears cached views so the next onStart starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skips the save while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio276282_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The task is cancelled so its result does not refresh a stopped screen.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Leaves the time field visible so it does not reappear hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // A null trackTitleView makes the next updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped expand does not restart the spinner.
        hideRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist. It then scrolls
     * to the saved listIndex and, if requested, starts track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter receives this activity as context, item click listener and context menu
            // listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276282));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position comes from the activity's own preferences, written by
            // savePlaylistState.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int currentTop = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentTop);
                }
            }

            // A pending start plays track 0 only when the service is stopped, or paused on another
            // playlist; in any case the request is then cleared.
            if (startProgressPending && playlist != null && audioService != null) {
                boolean serviceIsTarget = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsTarget)) {
                    playTrack(0);
                }
                startProgressPending = false;
            }
        }
    }

    /**
     * Applies a colour swatch from the toolbar image. 0xffffffff as mutedColor leaves the control
     * panel background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int swatchColor) {
        // The panel is looked up as a LinearLayout under the music_controls id.
        if (mutedColor != 0xffffffff) {
            toolbarColor = mutedColor;

            LinearLayout controlPanelLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanelLayout != null) {
                controlPanelLayout.setBackgroundColor(toolbarColor);
            }
        }
        // swatchColor goes on unchanged; a value of 0xffffffff makes applyToolbarColors use the
        // theme colours.
        applyToolbarColors(swatchColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276282_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Connection to AudioService, bound in onStart or playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Enables and fills the seek bar now that the service is available.
            updateSeekBar();
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service holds a non-empty playlist that isSameAs ours, its object is
            // adopted so both share one instance. When it holds none or an empty one, ours is
            // handed over. A different playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is switched to the service's object so rows show its current
                    // index.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Playback is not started here; setAutoPlay(false) only prepares the service
                    // with this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A start requested before the connection existed runs now.
                if (startProgressPending) {
                    playTrack(0);
                    startProgressPending = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; while connected, menu actions call it directly instead of
     * sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Asks the cache service to save to CACHE_FILE as soon as it is connected.
            audioCacheService.requestSave(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound means the next downloads go through intents.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Marks the track current, hands the playlist to the service and sends the play action with
     * the index. It binds if not yet bound, or refreshes the seek bar if already bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index changes even when the item is missing or the service is absent, so the
            // selection still moves.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, whose playlist is this one or the service's
        // adopted object.
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        // Without an item or service, nothing is sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar reload the title from the
            // service.
            trackTitleView = null;

            // The play intent doubles as the bind intent, so a service started here is also bound.
            if (!serviceBound) {
                // Start the service and bind to it.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Finds the time field on first use and keeps it.
     */
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Shows the status line and remembers it in statusText, even when the view is missing, so it
     * is still saved with the instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request for
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 (M) no runtime permission exists and this always returns true; from M onward
     * the system setting decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Stores the menu group and position, then asks the user whether to open the system
     * write-settings screen for this package.
     */
    private void requestSettingsPermission(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        // One listener serves both buttons; the button constant tells them apart.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen's result returns to onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        // Cancelling drops the pending action just like the negative button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Both buttons share clickListener, and cancelListener covers dismissal by back or an outside
     * tap.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
            new AlertDialog.Builder(this)
                    .setMessage(title)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    /**
     * True when the service is bound and its playlist isSameAs this one, whatever the playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Shows exactly one of play and pause: pause only while playing this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service on another playlist still shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar on every call and enables it only for this playlist. It sets duration
     * and position, schedules progressUpdater while playing, and installs a listener that seeks
     * only on user drags.
     */
    private void updateSeekBar() {
        // Looked up fresh each time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // For another playlist, or without a service, the bar is only disabled; its progress
            // is left unchanged.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum equals the service duration, so progress and duration share one
                    // unit.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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

                    // The first update runs one second later; progressUpdater then reschedules
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only for this playlist; programmatic
                        // setProgress calls pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each run shows the position and reposts itself after 1000 ms while the service is playing;
     * once playback is not playing, the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The chain continues only while playing; updateSeekBar restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row tap from the adapter; plays the tapped track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 an adapter reports for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Toggles the current time field while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Without a time view nothing toggles, and blinkVisible keeps its value.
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String ringtoneTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws, so callers pass only the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds the long-press menu for one row, using the position as every entry's item id so
     * onContextItemSelected knows the track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // The info entry appears only when the item exists; otherwise the header falls
                    // back to a generic title.
                    menu.setHeaderTitle(item.title);
                    menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs isNotPhone(); notification and alarm do not.
                if (ringtoneEnabled && isNotPhone()) {
                    menu.add(CTX_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CTX_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CTX_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * True when no TelephonyManager is available, or when the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNotPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // For example, a device reporting PHONE_TYPE_GSM gives true and one reporting
        // PHONE_TYPE_NONE gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Brings the given playlist in line with the one the audio service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist activePlaylist) {
        // Without a service or playlist nothing happens.
        if (audioService != null && activePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the given one is handed over directly below.
            if (servicePlaylist != null) {
                // Static reset on Playlist runs before the comparison.
                Playlist.reset();
                // The comparison uses the playlist field; callers pass that same field. Equal
                // content keeps the given playlist's index as it is.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A different playlist in the service stops here, and the service keeps its
                    // own.
                    if (!servicePlaylist.isSameAs(activePlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item actually
                    // playing.
                    int position = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up first by equality, then by URI; for
                    // example, a service index of 4 whose item differs from the current item
                    // triggers that search.
                    if (position == -1 || (!AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf returns -1 when the item is absent, which triggers the URI
                            // search.
                            position = activePlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = activePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position not found (-1) leaves the current index unchanged.
                    if (activePlaylist.isValidIndex(position)) {
                        activePlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so the rows show it.
                activePlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up holding this object, unless the early return above ran.
            audioService.setPlaylist(activePlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the manager's five broadcasts. Loaded and expanded playlists
     * replace the activity's playlist and are synced with the service; NOT_LOADED starts an
     * expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch runs; unknown actions are ignored.
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist counts as a match.
                boolean serviceIsSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands over the loaded playlist through its static getter, the same
                // channel savePlaylist uses in the other direction.
                Playlist readPlaylist = Audio276282_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();
                    // A service that held the old version, or nothing, gets the new object.
                    if (serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and blinking are refreshed since the playlist identity may have
                    // changed.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no save here (the expand
                // intent asked the manager to save) and no seek bar refresh.
                boolean serviceIsSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist readPlaylist = Audio276282_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist is synced with the service before the view refresh so rows show
                    // the service's index.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (serviceIsSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshIcon();
            } else if ("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app757573.Audio276282.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus is ignored. Only
                    // ERROR_EXPANDING has any effect here.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that is not a RepeatMode makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // The OFF default means a fresh install starts with repeat off.
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf never returns null, so with preferences available the fallback below is
            // skipped.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        // Used only when no preferences object is returned: the playlist's mode first, then the
        // service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same logic as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name throws IllegalArgumentException.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Background pass that aligns cache entries with the files on disk and with the playback
     * state, then refreshes the list if anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Read by doInBackground and onPostExecute, so it must be assigned before execute.
         */
        Audio276282 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or cache service the task does nothing and returns false.
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            if (playlist != null && cacheService != null) {
                // The file check runs only when isAutoDelete() is true. When it is false, hasFile
                // stays false and every complete entry in the playlist is marked incomplete.
                boolean keepFiles = CachePreferences.isAutoDelete();
                boolean startDownloads = CachePreferences.isAutoDownloadEnabled();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(service.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, which makes isCurrentItem false for every row.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items with a cache entry get the file and state checks; the
                            // current-item state below applies to every item.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasFile;
                                    // An entry marked complete whose file is gone is marked
                                    // incomplete so it can be fetched again.
                                    if (keepFiles != false &&
                                            cacheService != null && uri != null &&
                                            uri.length() != 0) {
                                        hasFile = new File(cacheService.getFilePath(uri)).exists();
                                    } else {
                                        hasFile = false;
                                    }

                                    if (!hasFile) {
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items are downloaded without
                                // autoplay, except live streams and items that are not
                                // downloadable.
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state left over on a row that is not
                                    // the service's current item is reset to STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, otherwise unchanged.
                            if (isPlayingCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (service.isPlaying()) {
                                        if (service.isStreaming()) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (service.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasFile;
                                    if (keepFiles != false &&
                                            cacheService != null && uri != null &&
                                            uri.length() != 0) {
                                        hasFile = new File(cacheService.getFilePath(uri)).exists();
                                    } else {
                                        hasFile = false;
                                    }

                                    if (!hasFile) {
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows once, and only when at least one state changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task skips the refresh even if it changed entries before stopping.
            if (!isCancelled() && changed) {
                RecyclerView view = activity.recyclerView;
                if (view != null) {
                    RecyclerView.Adapter adapter = view.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
