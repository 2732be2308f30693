/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending action intents to AudioService, which it also
 * binds. Expandable playlists come from the Audio276244_PlaylistManager service, which hands them
 * over through its static getPlaylist and announces them by broadcasts to PlaylistManagerReceiver.
 * Playback state returns through AudioServiceReceiver broadcasts and the progressUpdater poll, and
 * drives the seek bar, time labels, title and buttons. Shuffle and repeat modes live in one
 * preferences file and are pushed to both the local and service playlists. Context actions set
 * ringtones, share, control caching and open track info.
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
 * refreshList passes this activity to the PlaylistAdapter constructor three times, so one object
 * handles adapter item clicks and adapter context menus, and onCreate's setOnClickListener calls
 * route the play, pause, prev, next, shuffle and repeat buttons to onClick.
 */
public class Audio276244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstInstance = true;

    /**
     * Last text given to setTitle. It is saved under StatusText, restored in onCreate, and
     * compared with the no_track string to decide whether a stop or a stopped-state text change
     * should blank the title.
     */
    private String statusText;

    /**
     * Index handed to DefaultNames.getName to build share text when no track text is available; it
     * starts at -1.
     */
    int defaultNameIndex = -1;

    /**
     * Static, so one lookup object serves every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentLookup activityHelper = new MivorioActivity.ParentLookup();

    /**
     * Ringtone action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * type also serves as the permission request code, so onRequestPermissionsResult can tell the
     * action from the code alone; pendingIndex is the playlist position it applies to.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    private Toast toast = null;

    /**
     * Tint colors for the control bar; these initial literals hold only until applyToolbarTheme,
     * called at the end of onCreate, replaces both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected, while bindingService marks a bind request in
     * flight. Together they stop onStart and playTrack from binding twice, and onStop unbinds when
     * either is set and then clears both.
     */
    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    private boolean bindingService = false;

    /**
     * Gates for per-track context actions: onCreateItemContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the flag again before acting. All four start
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays, shown as an action with its
     * icon, or is removed.
     */
    private boolean shareInMenu = false;

    /**
     * Flipped on each blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * that thread; used to swap the track info dialogs after background work.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * cacheService is filled by cacheConnection and service by playerConnection; service is
     * cleared in onDestroy. Most actions check them for null and then either fall back to starting
     * the service by intent or do nothing.
     */
    private AudioCacheService cacheService;
    private AudioService service;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with the player state; onStop cancels it and
     * drops the reference.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and onServiceConnected may swap it for the service's own object when both are the
     * same playlist, so later edits then reach the service directly.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * This and the fields below hold the track info dialog state. They are written to the
     * saved-instance bundle and restored in onCreate so the dialog survives recreation; a non-null
     * trackInfoItem means a fetch is still pending.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Fetch in progress for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml; a live stream with this URL is shown without fetching. Volatile
     * so a write from another thread is seen here, and it is saved under LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * playlistExpandable means the list comes from the playlist manager instead of being built
     * directly. refreshPending asks for track 0 to start once the list and service are ready.
     * retainingInstance is set while a configuration-change instance is retained and cleared in
     * onPause.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * Refresh menu item whose action view is expanded while a load or expand runs. startProgress
     * remembers a request to show it that arrived before the menu existed; needRefreshAction
     * decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgress;
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is open; cleared by its OK button or by cancelling it, and
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Views cached on first lookup. onStop and playTrack null some of them so that the next
     * lookup, or the next title refresh, runs again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created in onCreate with a LinearLayoutManager. playTrack, onClick and the receivers read
     * recyclerView without a null check, so they depend on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared lookup with the tag "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void isDetailActivityPlaceholder() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Builds the "listening to" text for an item
    private String getNowPlayingText(AudioItem audioItem) {
        // The result wraps the text in the listening_to format string, or is empty. With a title,
        // any present artist, album and year are added in brackets, comma separated, in that
        // order; for a remote item the URI follows after a space. Example: title "Song", artist
        // "A", no album, year "1999", remote URI U gives "Song (A, 1999) U" inside listening_to.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used; with neither, the title stays empty.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }
        // An empty string skips getString, so callers can test length() == 0 and substitute a
        // default name, as both share paths do.
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    // Prompt for permission before setting ringtone/notification/alarm
    private void setWithPermission(int type, int index)
    {
        // Records the pending action first because the permission and dialog callbacks run later
        // and read pendingType and pendingIndex. When storage permission is already granted the
        // sound is set at once and the pending state cleared; otherwise a request is made,
        // preceded by a rationale dialog when the system asks for one.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // sees an explanation before the system dialog appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), matched by the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio276244.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                 break;
                            default:
                                // The negative button lands here too, because showConfirmDialog
                                // gives the same listener to both buttons; either way the pending
                                // action is dropped.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing by back or an outside touch also drops the pending action.
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system dialog appears at once and its answer arrives
                // in onRequestPermissionsResult with type as the code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing.
            switch (type) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            // Cleared after a direct set so no later permission callback repeats it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge in the
     * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000, which is one day in
     * milliseconds, and onCreate passes 0 while track info is pending or showing. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.action.LOAD", null, this, Audio276244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276244_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Copies the loaded stream metadata into the track info fields
    private void fillTrackInfo(AudioItem item, LoadResult loadResult)
    {
        // The song title and status block are filled only for a real result. The comparison with
        // LoadResult.empty() is by reference, so only that exact object, or null, selects the
        // plain branch, which keeps the item title and blanks the status text.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title from the stream goes under the item title after two line
            // separators; item "Radio" with song "Hit" gives Radio, two line breaks, then Hit.
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + loadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // One line each: online or offline, current with unique listeners, peak, maximum and
            // bitrate, all through localized format strings. Any non-zero online value counts as
            // online.
            trackInfoShoutcast = new StringBuilder()
                    .append(loadResult.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, loadResult.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, loadResult.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked in both branches, so onPrepareDialog hides those
        // three rows and only the title, status and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a finished fetch result. Clearing trackInfoTask and trackInfoItem first means
     * onSaveInstanceState no longer records a pending fetch. The dialog swap is posted to the
     * handler so it runs on the UI thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed, not just dismissed, so its next showDialog
                    // builds it again; then result dialog 2 is shown from the filled fields with
                    // its scroll reset to the top.
                    Audio276244.this.removeDialog(3);
                    fillTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio276244.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the inactive tint; SHUFFLE
     * keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the toast when one is given.
     * The local list is shuffled first; the service's list is reshuffled only when its order
     * differs from the local one, so a playlist object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        // Local copy of the field so every check below works on one reference.
        AudioService service = this.service;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (service != null) {
            Playlist servicePlaylist;

            servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        // Without a local list there is nothing to compare against, so the
                        // service's list is shuffled on its own.
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value on the very next
        // call, as the toggle in onClick expects.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so selecting a mode from the menu shows no toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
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
     * OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then refreshes the indicator and
     * stores the mode. The service is told even when no local playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Stored as the enum name; getRepeatMode reads it back with valueOf.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Both buttons report to okListener, which must branch on its which argument; dismissing by
     * back or an outside touch calls cancelListener instead. Callers use this shape to clear the
     * pending action in every non-positive path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown and play hidden only when playing is true and the service holds this screen's
     * playlist; in every other case play is shown. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean servicePlaying = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound cache service maps the URL to a path that exists on disk; false without
     * a cache service or with a null or empty URL.
     */
    private boolean cacheFileExists(String url)
    {
        return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null URL other than lastFailedUrl; while lastFailedUrl is null every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. It is started with request code 50, which onActivityResult watches to resume
     * the action once canWriteSettings is true.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // MANAGE_WRITE_SETTINGS opens the per-app screen for the package in the
                        // data URI; its result code is not used, and onActivityResult checks
                        // canWriteSettings again instead.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Brings the new playlist's index and state in line with the service's playlist
    private void syncServicePlaylist(Playlist p)
    {
        // Acts only with a bound service and a playlist. If the service has no playlist, p is
        // handed over directly; otherwise p's current index and playback state are first aligned
        // with what the service is playing.
        if (service != null && p != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers pass the playlist field itself, so this check and p concern the same
                // object. When the contents already match, p's index is left as it is.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A different playlist in the service ends the sync here, so the service keeps
                    // its own list and startPosition is not reset.
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if it points at the item
                    // the service is playing; otherwise that item is searched in p, first as an
                    // item and then by URI. Example: service index -1 and the current item found
                    // in p only by URI at position 4 gives p index 4.
                    if ((currentIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            currentIndex = p.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = p.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves p's current index
                    // unchanged.
                    if (p.isValidIndex(currentIndex)) {
                        p.setCurrentIndex(currentIndex);
                    }
                }

                // Sync up playbackState
                p.playbackState = service.getPlaybackState();
            }

            // The new list replaces the service's playlist, and startPosition is reset to 0.
            service.setPlaylist(p);
            service.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of one still on
     * screen instead of queueing another. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            Toast toast = this.toast;
            if (toast == null) {
                this.toast = toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int themeId)
    {
        // themeId -1 means no color was supplied: the active color becomes the contrast color of
        // the toolbar theme's primary color, and stays as it was if the theme attribute is
        // missing. Any other value is used directly as the color.
        if (themeId == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, attr));
            }
        } else {
            this.activeColor = themeId;
        }

        // Inactive starts equal to active and is recomputed from the primary color when the
        // toolbar theme attribute exists.
        this.inactiveColor = this.activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, attr), this.activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when their mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int themeId)
    {
        // A status bar color other than -1 also becomes the background of the music controls bar;
        // the control tints are then recomputed from themeId in every case.
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(themeId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and for the ringtone type a phone radio present. Each failure shows a long
     * toast; success hands the item, the playlist folder and the type to SetRingtoneService, whose
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int pos, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist p = this.playlist;

            if (p != null) {
                AudioItem audioItem = null;
                if (p.isValidIndex(pos)) {
                    audioItem = p.getItem(pos);
                }

                if (audioItem != null) {
                    // Live stream items are refused with the type name in the message, e.g. the
                    // ringtone string for TYPE_RINGTONE.
                    if (audioItem.source.isLiveStream()) {
                        final String type = getTypeName(ringtoneType);
                        Toast.makeText(Audio276244.this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio276244.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Audio276244.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio276244.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String type = getTypeName(ringtoneType);
            Toast.makeText(Audio276244.this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName()
    {
        // Returns "audio_event"; the lower-casing is applied to a constant, so the result never
        // varies.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType){
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looks up the label on first use and caches it; callers pass TimeFormatter.format output or
     * the literal "0:00".
     */
    private void setCurrentTime(String currentTime)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String totalTime)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Also stores the text in statusText, which survives recreation and is compared with no_track
     * when playback stops. Because refreshPlaybackControls sets the title only while titleView is
     * null, nulling titleView, as playTrack and onStop do, makes the next refresh take the title
     * from the service again.
     */
    private void setTitle(String title)
    {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds a playlist template with this screen's id, stored modes and owner class, hands it to
     * the manager through the static setPlaylist, then starts the manager with the resource array
     * ids to expand from. The manager is told to save after expanding and answers with
     * PLAYLIST_EXPANDED or ERROR; the refresh spinner shown at the end runs until one of those
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276244_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio276244/playlist_757573_662530_276244";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the manager can find the template when it handles the intent.
        Audio276244_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276244_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276244_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276244_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276244_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276244_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the listIndex saved by savePosition, 0 if none. With refreshPending set, playback starts
     * from track 0 when the service is stopped, or paused on some other playlist; the flag is
     * cleared either way once service and playlist exist.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276244));
            } else {
                PlaylistAdapter audioItemItemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (audioItemItemAdapter != null) {
                    audioItemItemAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int scrollPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (refreshPending && playlist != null && service != null) {
                boolean playingPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, then plays only if the adapter has an item at pos and the
     * service reference exists; without the service nothing starts. The service receives this
     * playlist, autoplay off, and a play action carrying the index. If the connection is not up, a
     * bind is started so onServiceConnected refreshes the controls; otherwise they are refreshed
     * now.
     */
    private void playTrack(int pos)
    {
        PlaylistAdapter adapter;
        AudioItem playingItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            playingItem = adapter.getItem(pos);
        }

        if (playingItem != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoPlay(false);

                Intent i = new Intent(service.getPlayAction(), null, this, service.getClass());
                i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", pos);
                startService(i);

                // Forces the next refreshPlaybackControls to set the title from the service for
                // the new track.
                titleView = null;

                if (!serviceBound) {
                    bindingService = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name wins, and SEQUENTIAL is used when the key is absent. The
     * fallbacks to the playlist and then the service apply only when nothing came from the
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (service != null) {
                    shuffleMode = service.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (service != null) {
                    repeatMode = service.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Play hands the local playlist to the service and starts at its current index, 0 without a
     * playlist, with PLAYER_TYPE 0. Pause and stop only forward an action to the service. Prev and
     * next go to the service when it holds this playlist; otherwise they only move the local index
     * and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;

                        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (service != null) {
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (service != null) {
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio276244.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio276244.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                // toast naming the new state.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; two taps from OFF give
                // ALL_TRACKS.
                case R.id.indicator_repeat:
                {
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
                break;
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setPlaylist before the SAVE intent
     * starts, so the manager writes this object to Audio276244_playlist.json; the answer is a
     * PLAYLIST_SAVED broadcast, which PlaylistManagerReceiver leaves without effect.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.action.SAVE", null, this, Audio276244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276244_playlist.json");
        Audio276244_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setShuffleIndicatorFromPrefs()
    {
        // Refreshes both indicators, shuffle and repeat, from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void refreshPlaybackControls()
    {
        // seekBar is looked up again on every call because onStop nulls it. The bar is enabled
        // only while the service holds this screen's playlist; with a track loaded it takes the
        // duration as maximum, the position (0 when -1) and the time labels, and while playing it
        // schedules a progressUpdater tick after 1000 ms.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // Only a reset titleView lets the service's now-playing text overwrite the
                    // title here.
                    if (titleView == null) {
                        setTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (service.isPlaying()) {
                        // Starts the one-second polling loop in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still holds this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (service != null)) {
                            if (isServicePlayingPlaylist()) {
                                service.seekTo(progress);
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

                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * onServiceConnected takes the service from the binder, marks it bound, refreshes the
     * controls, and starts the blink if this playlist is paused. It then reconciles playlists: if
     * the service holds a non-empty list that isSameAs the local one, the local field switches to
     * the service's object so both share one instance; if the service has none or an empty one, it
     * receives the local list. A pending refresh then starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackControls();

            if (isServicePlayingPlaylist() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            setShuffleIndicatorFromPrefs();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; service keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is asked to save to Audio276244_cache.dat; on disconnect the
     * flag and cacheSession are cleared while cacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestSave("Audio276244_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Audio276244_activity_title);
    }

    /**
     * Each tick toggles the current-time label, so the time blinks while paused. The paused paths
     * start it, the playing, preparing and stopped paths stop it, and onStop stops it and leaves
     * the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Polls the service position into the seek bar and time label and reposts itself after 1000 ms
     * while the service is playing, so the loop ends on pause or stop, or when seekBar is null
     * after onStop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when service and playlist exist and the service's playlist isSameAs this one, whether
     * it is playing, paused or stopped. Every AudioServiceReceiver broadcast is filtered through
     * it.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (service != null) && (playlist != null) && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Runtime write-settings permission exists from API 23 (Build.VERSION_CODES.M); earlier
     * versions report true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }


    /**
     * A device without a TelephonyManager is treated as having a radio; otherwise PHONE_TYPE_NONE
     * means no radio, which blocks the ringtone entry and action.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasRadio;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasRadio = true;
        } else {
            hasRadio = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasRadio;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If permission is now granted and both pending values are set, the action resumes through
        // setWithPermission, which next checks storage permission; if not granted, the action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the pending types used as request codes; a grant sets the matching
        // sound type for pendingIndex. The pending state is cleared afterwards whatever the code
        // or result, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onStart()
    {
        // Binds to AudioService unless a bind exists or is in flight, registers the three
        // receivers if they are absent, and refreshes the controls. onStop undoes each step, so
        // every start pairs with a stop.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        boolean needBind = !serviceBound && !bindingService;

        if (needBind) {
            bindingService = true;

            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, since onStop nulls each one after unregistering
        // it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // At this instance's first start service is still null, so the seek bar stays disabled
        // until onServiceConnected refreshes again.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio276244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds also when only a bind request is in flight, because bindService was already
        // called for it.
        if(serviceBound || bindingService){
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }

        if(audioReceiver != null){
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null){
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops blinking and leaves the time label visible so it is not left hidden on return.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping these cached views forces fresh lookups, and a fresh title from the service, on
        // the next refresh; a null seekBar also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and playback state each time the screen pauses, so
        // refreshList can restore the scroll later.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track info fetch and drops the service reference; unbinding already
        // happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        service = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is kept only when shareInMenu is set, and is then forced into the action bar with
        // its icon. The refresh item is kept only when needRefreshAction is set, and a spinner
        // requested before the menu existed (startProgress) is started now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, startProgress records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the deferred request in every case.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the stored shuffle mode, off for SEQUENTIAL and on
        // otherwise, and the one matching the repeat mode, with unknown modes checking off.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled records whether this method acted; when false, super decides.
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.goto_current_track:
                // Shows the no_current_track message whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position and re-expands the playlist through the
                // manager.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists; otherwise handled stays false
                // and super sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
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

            // Share text comes from the first source that yields text: the service's now-playing
            // text, skipped when it equals no_track, followed by the URI of a remote item; else
            // the local current item through getNowPlayingText; else listening_to with a default
            // name.
            case R.id.share: {
                String toSend = "";

                if (service != null && service.hasTrack()) {
                    String statusText = service.getNowPlayingText();

                    if(statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        toSend = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toSend = getNowPlayingText(playlist.getCurrentItem());
                }

                if (toSend.length() == 0) {
                    toSend = getString(R.string.listening_to, DefaultNames.getName(this, defaultNameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false after changing the mode, so super.onOptionsItemSelected also
                // receives the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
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
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // onCreateItemContextMenu encodes the playlist position as the item id and the action as
        // the group id. Known groups set handled to true even when a flag or check stops the
        // action; unknown groups go straight to super.
        final int index = item.getItemId();
        if (index != -1) {
            final int menuType = item.getGroupId();
            switch (menuType) {
                case 1: // set ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first and setWithPermission then checks
                        // storage, so one ringtone can take two prompts in a row.
                        if (canWriteSettings()) {
                            setWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // set notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // set alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            // A null item for the position shows an error toast instead of
                            // sharing.
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String toSend = getNowPlayingText(audioItem);

                                if (toSend.length() == 0) {
                                    toSend = getString(R.string.listening_to, DefaultNames.getName(this, defaultNameIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Stores the item and shows progress dialog 3; onPrepareDialog for
                            // that dialog starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped. With a bound cache
                        // service the download starts directly; otherwise an intent starts the
                        // cache service with AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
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

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as the cache action, but with autoplay off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // remove & abort
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    if (service != null && playlist != null) {

                        boolean pausingCurrent = false;
                        // Acts only when the item is the current one of the playlist the service
                        // holds; pausing any other row does nothing.
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            pausingCurrent = true;
                        }
                        if (pausingCurrent) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);

                            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (service != null && playlist != null) {

                        boolean stoppingCurrent = false;
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            stoppingCurrent = true;
                        }
                        if (stoppingCurrent) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);

                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Seek to the start
                    if (service != null && playlist != null) {

                        boolean refreshUI = false;
                        boolean seekingCurrent = false;
                        if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            seekingCurrent = true;
                        }

                        // For the playing item the service seeks to 0 and the cache progress
                        // resets; for other items only the stored cache progress is reset, which
                        // needs the cache service. The list is redrawn when either happened.
                        if (seekingCurrent) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refreshUI = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshUI = true;
                        }

                        if (refreshUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete this cache item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return super's answer directly, skipping handled = true.
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info from the fields; dialog 3 is an indeterminate progress dialog
        // shown while info is fetched. Both are managed dialogs, so onPrepareDialog runs before
        // each display.
        Dialog dialog = null;
        switch (id)
        {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                Audio276244.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio276244.this.showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // getting track info
                // Cancelling the progress dialog aborts a running fetch, clears the pending item
                // and removes the dialog so it is rebuilt next time.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            Audio276244.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each row group, heading, divider line and text, is shown with its value or hidden when
        // the value is null or empty; the title row instead falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved value after
                            // recreation.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts when dialog 3 is prepared, from whatever trackInfoItem holds at
            // that moment; a result or failure later removes this dialog.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from lastFailedUrl.
                    // Otherwise the dialog opens with an empty result.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // Network fetch for the stream; TrackInfoResultListener receives the
                        // result for this item.
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new TrackInfoResultListener(this, audioItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                    } else {
                        // LoadResult.empty() makes fillTrackInfo take its plain branch: item title
                        // only, no status block.
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoDialogListener(this, audioItem);

                    // Assets are opened as file descriptors; other items are passed to the local
                    // task by URI.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            // A non-empty playlist folder is prefixed, so folder "sounds" and URI
                            // "a.mp3" open "sounds/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // If the asset cannot be opened the pending fetch is dropped and the
                            // progress dialog is removed by a posted runnable, after this prepare
                            // call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio276244.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio276244.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position starts playback of that row.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a valid position; each entry's item id is the position
        // and its group id the action code decoded in onContextItemSelected. Track info is offered
        // only when the item exists.
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio, matching the check in
                // setRingtone.
                if (ringtoneAllowed && hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void savePosition()
    {
        // Stores the first fully visible row, 0 when none is fully visible, under listIndex in the
        // activity's own preferences, plus the playback state name and current index when a
        // playlist exists; playbackState must be non-null because name() is called on it.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When returning to an expandable playlist, an EXPANDED status starts another expansion
        // and a SAVED status a load with a one-day maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276244_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the music controls, wires the buttons, sets up the list, restores track info
        // and menu state from the bundle, then obtains the playlist. An expandable playlist
        // arrives later from the manager; otherwise it is built from the resource arrays and shown
        // at once. Control tints are computed last, after the views exist.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio276244_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();
            if (inflatedContent == null) {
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the list its bounds do not depend on adapter contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was pending when the activity went away.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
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
                setTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; the refresh menu path and the receivers do not set it, so only
        // code that sets it later triggers an automatic start.
        this.refreshPending = false;

        // While the manager is expanding, no new load starts; the EXPANDED broadcast delivers the
        // list later.
        if (!Audio276244_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio276244_track_types, R.array.Audio276244_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while track info is pending or showing, one day otherwise.
                startPlaylistLoad(needTrackInfo || showingTrackInfo ? 0 : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes, so the list shows before onStart.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio276244/playlist_757573_662530_276244";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio276244_track_files, R.array.Audio276244_track_titles, R.array.Audio276244_track_descriptions, R.array.Audio276244_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh create; after recreation the flags restored from the bundle are
                // kept.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,R.array.Audio276244_track_types, R.array.Audio276244_track_files);
            }
            // Shows the spinner at once if a save or expansion is already running.
            if (Audio276244_PlaylistManager.isSavingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colors from the toolbar theme.
        applyToolbarTheme(-1);

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the keys onCreate reads back. trackInfoItem is written only while a fetch is
        // pending, and the scroll offset only while dialog 2 is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reconciles cache entries on a background thread and redraws the list afterwards if anything
     * changed. Its activity field must be set before execute; onStop cancels it.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio276244 activity;

        @Override
        protected void onPostExecute(final Object result)
        {
            // doInBackground returns an autoboxed boolean, unboxed here.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    RecyclerView listView = activity.recyclerView;
                    if (listView != null) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        // Brings the cache entries of the playlist in line with the files and the player state
        @Override
        protected Object doInBackground(Object[] params)
        {
            // The playlist and cache service are read once at the start. With the player service
            // every item is walked, stopping early on cancel: stale complete flags are reset,
            // queued downloads start when auto-download is on, PLAYING or STREAMING marks leave
            // items that are not current, and the current item is marked from the service state.
            // Without the player service only complete flags are reconciled.
            boolean changed = false;

            Playlist playlist = activity.playlist;

            if (playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
                if (cacheService != null) {
                    final boolean removeWhenUnused = CachePreferences.isAutoDelete();
                    final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                    if (activity.service != null) {
                        boolean currentPlaylist = playlist.isSameAs(activity.service.getPlaylist());
                        // Outside the service's playlist, items are compared against
                        // AudioItem.empty() instead of the service's current item.
                        AudioItem currentItem = currentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                        final int size = playlist.size();
                        for (int i = 0; (i < size) && !isCancelled(); ++i) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                final String url = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                if (cacheService.hasItem(url)) {
                                    CacheItem cacheItem = cacheService.getItem(url);
                                    // A complete flag is cleared unless auto-delete is on and the
                                    // file exists on disk. Example: auto-delete off and a complete
                                    // entry clears the flag; auto-delete on with the file present
                                    // keeps it.
                                    if (cacheItem.complete && !(removeWhenUnused && activity.cacheFileExists(url))) {
                                        cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;

                                    // A queued entry is downloaded when auto-download is on,
                                    // skipping live streams and non-downloadable items; in that
                                    // case the PLAYING and STREAMING check below is skipped.
                                    if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                                            cacheService.download(item.uri, false, false);
                                        }
                                    } else {
                                        // A PLAYING or STREAMING mark on an item that is not
                                        // current is reset to STOPPED.
                                        if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                            if (!currentPlaylist || !isCurrentItem) {
                                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    }
                                }

                                // The current item's status follows the service: STREAMING or
                                // PLAYING while playing, chosen by isStreaming, and PAUSED while
                                // paused; a stopped service leaves it as it is.
                                if (currentPlaylist && isCurrentItem) {
                                    if (activity.service.isPlaying()) {
                                        if (activity.service.isStreaming()) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.service.isPaused()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // No player service, so only complete flags are checked, with the same
                        // rule as above.
                        final int size = playlist.size();
                        for (int i = 0; (i < size) && !isCancelled(); ++i) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                final String url = item.uri;
                                if (cacheService.hasItem(url) && cacheService.getItem(url).complete
                                        && !(removeWhenUnused && activity.cacheFileExists(url))) {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any entry was changed, which makes onPostExecute redraw the list.
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it with the service and redraw; LOADED also saves it and refreshes
     * the controls, EXPANDED stops the spinner. NOT_LOADED starts an expansion, SAVED has no
     * effect, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or already plays this one
                boolean servicePlaylistIsSamePlaylist = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSameAs(playlist));

                // The flag above was computed against the old local playlist, before savedPlaylist
                // replaces it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Static handoff from the manager; a null result leaves the current list
                // untouched.
                Playlist savedPlaylist = Audio276244_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    setShuffleIndicatorFromPrefs();

                    // Saved straight back after loading, so the stored file carries the modes just
                    // applied.
                    savePlaylist();

                    // For a service that had no playlist or the previous one, the service gets the
                    // new object and startPosition is reset to 0.
                    if (servicePlaylistIsSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    refreshPlaybackControls();
                    // Resumes the blinking time label if the service is paused on this playlist.
                    if ((service != null && isServicePlayingPlaylist()) &&
                            service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // This is only here if the playlist is expandable
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or already plays this one
                boolean servicePlaylistIsSamePlaylist = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSameAs(playlist));

                // Same steps as PLAYLIST_LOADED except that the list is not saved here, since the
                // manager was asked to save after expanding, and the spinner is hidden afterwards.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio276244_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    setShuffleIndicatorFromPrefs();

                    if (servicePlaylistIsSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // Hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // A status name that is not in PlaylistStatus is ignored. Only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status;
                    // Converts the STATUS extra to a PlaylistStatus name.
                    try {
                        status = PlaylistStatus.valueOf(statusText);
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
     * Both SetRingtoneService outcomes match an action but cause no change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so playback from
     * another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing: the title comes from the service, pause is shown, blinking
                        // stops and the time resets to 0:00 before playback begins.
                        case Preparing:
                            if (service != null) {
                                setTitle(service.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView!= null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped: seek bar and time reset, play is shown, blinking stops, and a
                        // title other than no_track is blanked.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinkTimer != null) && (currentTimeView!= null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitle("");
                            }
                            break;

                        case Playing: {
                            // Playing re-runs the full refresh, which restarts the progressUpdater
                            // ticks.
                            refreshPlaybackControls();

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null)) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position extra defaults to 0 when missing.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows no_track; while the service is stopped, new text
                    // is blanked unless the title already shows no_track, matching the Stopped
                    // case.
                    String newText = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    setTitle(newText);
                } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String error = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitle(error);
                    }
                }
            }
        }
    }
}
