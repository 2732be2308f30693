/*
 * Drives an audio player screen: a playlist shown in a RecyclerView, playback through a bound
 * AudioService, and downloads through AudioCacheService, which is called directly when a reference
 * is set and started by intent otherwise. The playlist comes from Audio276241_PlaylistManager.
 * PlaylistManagerReceiver takes it from the manager's broadcasts, stores it in the playlist field
 * and hands it to the service. AudioServiceReceiver turns service state broadcasts into seek bar,
 * button, title and blink updates. Shuffle and repeat modes live in a SharedPreferences file and
 * are read back whenever needed. Receivers and the service binding are set up in onStart and
 * released in onStop.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio276241 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter.ItemClickListener {

    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static ParentLookup parentNavigationHelper = new ParentLookup();
    private static boolean defaultEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    /**
     * Passed to DefaultNames.getName to build the fallback "listening to" share text when the
     * chosen item or the service yields no text.
     */
    int defaultSourceId = -1;
    /**
     * -1 in both fields means no permission step is pending. pendingRequestCode holds context-menu
     * group 1, 2 or 3, and pendingItemIndex holds the playlist index of the chosen item.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Background colour of the music controls bar, set by onToolbarSwatchReady only when it
     * receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until audioConnection.onServiceConnected runs, and set to null again in onDestroy, so
     * every use in this class is guarded by a null check or by isPlayingOurPlaylist.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * When this is null, the download and delete actions fall back to starting AudioCacheService
     * with an intent. Cancelling a download and the cache sync task do nothing without it.
     */
    private AudioCacheService cacheService;
    private Toast statusToast = null;
    /**
     * (-1) ^ 0x20000000 evaluates to 0xDFFFFFFF: white with alpha 0xDF. Both tints keep this value
     * until applyToolbarColors replaces them.
     */
    private int activeTint = (-1) ^ 0x20000000;
    private int inactiveTint = (-1) ^ 0x20000000;
    /**
     * serviceBound is set once the connection is delivered, and serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Controls whether onCreateOptionsMenu keeps the toolbar share item or removes it.
     */
    private boolean shareAvailable = false;


    /**
     * Built directly from resource arrays in onCreate, or replaced by the manager's current
     * playlist in PlaylistManagerReceiver. onServiceConnected may also swap in the service's own
     * instance when isSameAs matches.
     */
    private Playlist playlist;
    /**
     * When true, the playlist is loaded or expanded through the playlist manager and saved in
     * onStop. The value survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is started either by refreshPlaylistView or by onServiceConnected,
     * whichever sees it first, and the flag is cleared there. onCreate resets it to false.
     */
    private boolean pendingPlayback;
    private CacheSession cacheSession;

    /**
     * Cancelled with interruption and set to null in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Records a spinner request made while refreshMenuItem did not exist yet. onCreateOptionsMenu
     * starts the spinner when it sees the flag.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean refreshPending;
    /**
     * Held so startRefreshSpinner and stopRefreshSpinner can expand and collapse its action view.
     * It is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * These view references are looked up lazily. onStop clears seekBar and trackTitleView, so
     * both are found again after a restart, and a null trackTitleView also makes updateSeekBar
     * reload the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The item whose info dialog 3 is fetching. onPrepareDialog(3) reads it to start the lookup,
     * and onSaveInstanceState parcels it so the lookup can resume after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewUrl compares a stream URL against this value. It is saved and restored under the key
     * "LastBad7Html" and is volatile so reads from other threads see the latest write.
     */
    volatile String lastFailedUrl;

    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is showing. Its OK button and its cancel listener clear it. When it is
     * restored as true, onCreate asks for a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The text for each section of dialog 2. They are kept as fields and saved in instance state
     * so the dialog can be rebuilt after recreation without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll offset of the dialog's scroll view. It is captured on save and applied
     * again in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and nulls the field, so every start registers it once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created on the thread that constructs the activity, so tasks finishing elsewhere can post
     * dialog work back to that thread's queue.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Listens for the service's state, position, now-playing text, track and error broadcasts
     * while the screen is started.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The display rotation recorded in onCreate. It stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * The preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev662530.app757573.AudioActivity";


    /**
     * The item id carries the playlist index and the group id selects the action. Groups 1 to 4
     * and 6 come from onCreateItemContextMenu. Each listed group returns true even when its guard
     * skips the work; other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        // An id of -1 carries no playlist index, so the platform handles it.
        if (menuItemId != -1) {
            boolean isCurrentTrack;
            int groupId = menuItem.getGroupId();
            // Groups 1, 2 and 3 start the sound-setting chain, using the group number as the
            // request code. Without write-settings access the user is first sent to the system
            // screen; with it, the chain goes straight to the storage-permission step.
            switch (groupId) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (hasWriteSettings()) {
                            requestStoragePermissionThenSet(1, menuItemId);
                            break;
                        } else {
                            requestWriteSettingsThenSet(1, menuItemId);
                            break;
                        }
                    }
                }
                // A disallowed type reaches this break after its block ends, so the selection is
                // still reported as handled.
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (hasWriteSettings()) {
                            requestStoragePermissionThenSet(2, menuItemId);
                            break;
                        } else {
                            requestWriteSettingsThenSet(2, menuItemId);
                            break;
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (hasWriteSettings()) {
                            requestStoragePermissionThenSet(3, menuItemId);
                            break;
                        } else {
                            requestWriteSettingsThenSet(3, menuItemId);
                            break;
                        }
                    }
                }
                break;
                // The share text is describeNowPlaying for the chosen item. When that text is
                // empty, it becomes listening_to with the DefaultNames text instead.
                case 4: //share URL
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(menuItemId);
                            if (item != null) {
                                String nowPlaying = describeNowPlaying(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, DefaultNames.getName(this, this.defaultSourceId));
                                }
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                startActivity(share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    break;
                // The item must be stored before showDialog(3), because onPrepareDialog(3) reads
                // gettingTrackInfoItem to choose and start the lookup task.
                case 6: { //get track info
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            this.gettingTrackInfoItem = item;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                }
                // Only downloadable items that are not live streams are cached. The third argument
                // of download mirrors the AUTOPLAY extra used on the intent path; here it is true,
                // so the file plays once downloaded.
                case 11:  //download file, play when downloaded
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                cache.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(cache);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // This is the same as group 11 but with autoplay false, so the file is only
                // stored.
                case 12:  //download file, do not play when downloaded
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent cache = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                            cache.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                            startService(cache);
                            break;
                        }
                    }
                    break;
                // Cancelling needs a connected cacheService; there is no intent fallback for it.
                case 13: //cancel download
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                        break;
                    }
                    break;
                // Groups 14 and 15 both start playback of the item at the index through
                // playTrackAt.
                case 14: {  //play now
                    playTrackAt(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause acts only when the service holds this screen's playlist and the index is
                // its current track. Otherwise the selection is handled without effect.
                // startPosition is reset and autoplay is cleared before the pause intent is sent.
                case 16:  //pause
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                // Stop follows the same guard as pause, but sends the service's stop action.
                case 17: { //stop
                    if (!(this.audioService == null || this.playlist == null)) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(stopIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Rewind clears the saved position. For the current track of our playlist it seeks
                // the service to 0 and resets cached progress. For any other track it resets
                // cached progress only when cacheService exists. The list is redrawn only when one
                // of these ran.
                case 18:  //stop, then rewind
                    boolean refresh = false;
                    if (!(this.audioService == null || this.playlist == null)) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            refresh = true;
                        }
                        if (refresh) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                            }
                            refresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                // With a cacheService the entry is deleted directly; otherwise a DELETE intent
                // carrying FROM_URI asks the service to do it.
                case 19: {  //delete file
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                                startService(cache);
                                break;
                            }

                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * This builds "name (artist, album, year)" from the non-empty parts only. For example, name N,
     * album B and year Y give "N (B, Y)", and with no extras the result is just "N". When showsUrl
     * is set, the URL follows after a space. With no name, the URL alone is used. A non-empty
     * result is wrapped in listening_to; an empty one is returned as it is.
     */
    private String describeNowPlaying(AudioItem item) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // For example, artist A with year Y and no album gives "N (A, Y)". Year alone
                // gives "N (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = name + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = name;
                }
                // The URI is appended only when item.isRemote() is true. The space is always added
                // here, because the name makes text non-empty.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An item without a name falls back to its URI. When the URI is also empty, the
                // empty string is returned without the listening_to wrapper.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Only request codes 1, 2 and 3 are handled here; other codes go to super. The first grant
     * result decides, so a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping
                // requestStoragePermissionThenSet uses. An empty result array sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including results passed to super, so no
        // stale index carries over to a later request.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Records the chosen code and index first, because the permission paths finish later in
     * onRequestPermissionsResult or in a dialog callback. When the permission is already held, the
     * sound is set at once and the pending values are cleared before returning.
     */
    private void requestStoragePermissionThenSet(int permissionRequestCode, int menuItemId) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingItemIndex = menuItemId;
        // Without the permission the user is asked, with a rationale first when the platform
        // suggests one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than the positive one, and a cancel, drops the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // This reads the stored pendingRequestCode rather than the
                                // argument, so the code recorded at entry reaches
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio276241.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio276241.this.pendingRequestCode);
                                return;
                            default:
                                Audio276241.this.pendingRequestCode = -1;
                                Audio276241.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio276241.this.pendingRequestCode = -1;
                                Audio276241.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio276241.this.pendingRequestCode = -1;
                        Audio276241.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // With no rationale suggested, the request goes out directly, and the pending values
            // stay set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return;
        }
        // Already granted. Codes 1 and 2 map to the same sound types, and code 3 maps to type 4.
        // Any other code sets nothing.
        switch (permissionRequestCode) {
            case 1:
                setAsSound(menuItemId, 1);
                break;
            case 2:
                setAsSound(menuItemId, 2);
                break;
            case 3:
                setAsSound(menuItemId, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access counts as held. From API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean hasWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shows a rationale dialog and stores the pending values. OK opens the write-settings screen
     * for this package with request code 50, and onActivityResult rechecks access and continues to
     * the storage step. Cancel, any other button and dismissal all drop the request.
     */
    private void requestWriteSettingsThenSet(int permissionRequestCode, int menuItemId) {
        this.pendingRequestCode = permissionRequestCode;
        this.pendingItemIndex = menuItemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The result of the settings screen returns through onActivityResult with
                    // requestCode 50.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intentWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intentWriteSettings.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        Audio276241.this.startActivityForResult(intentWriteSettings, 50);
                        return;
                    default:
                        Audio276241.this.pendingRequestCode = -1;
                        Audio276241.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio276241.this.pendingRequestCode = -1;
                        Audio276241.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio276241.this.pendingRequestCode = -1;
                Audio276241.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same listener receives both buttons and switches on the button id. The cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both install the manager's current
     * playlist, apply the stored modes, hand it to the service and redraw. LOADED also saves and
     * may resume blinking, while EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // playbackContinued is true when the service has no playlist, or holds one that
            // isSameAs the current field. It is worked out before the field is replaced, so the
            // comparison uses the old playlist.
            boolean playbackContinued;

            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    playbackContinued = false;
                } else if (audioService.getPlaylist() == null) {
                    playbackContinued = true;
                } else {
                    playbackContinued = audioService.getPlaylist().isSameAs(Audio276241.this.playlist);
                }
                // The modes are read from preferences before the swap, because the new playlist's
                // own modes are overwritten with these values.
                Playlist.RepeatMode repeatMode = Audio276241.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio276241.this.getShuffleMode();
                // The manager hands over the playlist through a static holder rather than through
                // the intent. A null result leaves the screen unchanged.
                Playlist newPlaylist = Audio276241_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio276241.this.playlist = newPlaylist;
                    Audio276241.this.playlist.repeatMode = repeatMode;
                    Audio276241.this.playlist.shuffleMode = shuffleMode;
                    Audio276241.this.attachPlaylistToService(Audio276241.this.playlist);
                    Audio276241.this.refreshPlaylistView();
                    Audio276241.this.updateShuffleIndicator(Audio276241.this.getShuffleMode());
                    Audio276241.this.updateRepeatIndicator(Audio276241.this.getRepeatMode());
                    // After a load, the playlist is written back through savePlaylist, which also
                    // makes it the manager's current playlist.
                    Audio276241.this.savePlaylist();
                    if (playbackContinued) {
                        audioService.setPlaylist(Audio276241.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // When the service is paused on this playlist, the current-time label starts
                    // blinking to show the paused state after the reload.
                    Audio276241.this.updateSeekBar();
                    if (audioService != null &&
                            Audio276241.this.isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio276241.this.blinkTimer != null) {
                            Audio276241.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // A playlist that could not be loaded is expanded again from the resource arrays,
            // which also starts the refresh spinner.
            if ("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio276241.this.requestPlaylistExpand();
                return;
            }
            // Handled like LOADED, except that nothing is saved here; requestPlaylistExpand asks
            // the manager to save after expanding.
            if ("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    playbackContinued = false;
                } else if (audioService.getPlaylist() == null) {
                    playbackContinued = true;
                } else {
                    playbackContinued = audioService.getPlaylist().isSameAs(Audio276241.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Audio276241.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio276241.this.getShuffleMode();
                Playlist newPlaylist = Audio276241_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio276241.this.playlist = newPlaylist;
                    Audio276241.this.playlist.repeatMode = repeatMode;
                    Audio276241.this.playlist.shuffleMode = shuffleMode;
                    Audio276241.this.attachPlaylistToService(Audio276241.this.playlist);
                    Audio276241.this.refreshPlaylistView();
                    Audio276241.this.updateShuffleIndicator(Audio276241.this.getShuffleMode());
                    Audio276241.this.updateRepeatIndicator(Audio276241.this.getRepeatMode());
                    if (playbackContinued) {
                        audioService.setPlaylist(Audio276241.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio276241.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This is reached only for the ERROR action. A status name outside PlaylistStatus
                // is ignored, and only ERROR_EXPANDING is acted on, by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio276241.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the playing track's position when the service holds an equivalent playlist.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // Callers assign this.playlist = newPlaylist before calling, so this compares the
                // service's playlist with the new one. Equal contents keep newPlaylist's own
                // index. Different contents continue only if isSameAs matches; otherwise the
                // method returns before the service receives the playlist.
                if (!oldPlaylist.contentEquals(this.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is reused only while it still points at the service's current
                    // item. Otherwise the playing item is looked up in newPlaylist, first as an
                    // item and then by URI. For example, if it is found at position 5, index 5
                    // becomes current.
                    int indexInPlayback = oldPlaylist.getCurrentIndex();
                    if (indexInPlayback == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(indexInPlayback), this.audioService.getCurrentItem())) {
                        AudioItem currentlyPlaying = this.audioService.getCurrentItem();
                        if (currentlyPlaying != null) {
                            indexInPlayback = newPlaylist.indexOf(currentlyPlaying);
                            if (indexInPlayback == -1) {
                                indexInPlayback = newPlaylist.indexOfUri(currentlyPlaying.uri);
                            }
                        } else {
                            indexInPlayback = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(indexInPlayback)) {
                        newPlaylist.setCurrentIndex(indexInPlayback);
                    }
                }
                // The service's playback state is copied whenever the service held a playlist,
                // whichever branch ran above.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // A null newPlaylist or a missing service skips this step entirely.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the
     * indicator, stores the name under PLAYLIST_MODE with a synchronous commit, and shows
     * statusMessage when it is non-empty. The menu callers pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode toMode, String statusMessage) {
        Playlist newPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = toMode;
            // Switching to SHUFFLE reshuffles the local list. Switching back to SEQUENTIAL only
            // changes the mode field.
            if (toMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            newPlaylist = this.audioService.getPlaylist();
        } else {
            newPlaylist = null;
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = toMode;
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // reports a different order, so a list already in the local order is not shuffled a
            // second time.
            if (toMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !newPlaylist.hasSameOrder(this.playlist))) {
                newPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(toMode);
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", toMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. Every other mode resets the
     * drawable and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the local playlist's field is set
     * directly. The name is committed under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode toMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(toMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = toMode;
        }
        updateRepeatIndicator(toMode);
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", toMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * A single Toast is created lazily and reused, so quick mode changes replace its text instead
     * of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS get the active tint, and
     * OFF or any other mode gets the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastFailedUrl. In onPrepareDialog(3),
     * false means the stream info is shown without fetching metadata.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            if (!url.equals(this.lastFailedUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the lookup fields at once, then posts the UI work to uiHandler. That work removes
     * progress dialog 3, fills the info fields, sets showingTrackInfo, and shows dialog 2, whose
     * onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio276241.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // metadata is compared with LoadResult.empty() by reference. Without
                    // metadata, only the item name is shown and the stream section stays empty.
                    if (metadata == null || metadata == LoadResult.empty()) {
                        Audio276241.this.trackInfoTitle = item.title;
                        Audio276241.this.trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream song title is added below the item title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio276241.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            Audio276241.this.trackInfoTitle = item.title;
                        }
                        // The stream section lists, one per line: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate. The lines are joined with the platform line separator.
                        Audio276241.this.trackInfoShoutcast = Audio276241.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                Audio276241.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                Audio276241.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                Audio276241.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                Audio276241.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    Audio276241.this.trackInfoArtist = "";
                    Audio276241.this.trackInfoAlbum = "";
                    Audio276241.this.trackInfoYear = "";
                    Audio276241.this.trackInfoDescription = item.description;
                    Audio276241.this.trackInfoScrollY = 0;
                    Audio276241.this.showingTrackInfo = true;
                    Audio276241.this.showDialog(2);
                    Audio276241.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * An accentColor of -1 asks for a derived colour: the active tint becomes the contrast colour
     * of the toolbar theme's primary colour. The inactive tint is derived from that primary colour
     * and the active tint. If the theme attribute is missing, the inactive tint equals the active
     * one, and with -1 the active tint keeps its previous value.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.activeTint = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, styleId));
            }
        } else {
            this.activeTint = accentColor;
        }
        this.inactiveTint = this.activeTint;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, styleId), this.activeTint);
        }
        // Playback controls, the title and the time labels get the active tint. Shuffle and repeat
        // get the inactive tint here, and their indicator methods re-tint them when a mode is on.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeTint);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.activeTint);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeTint);
        }
    }

    /**
     * The checks run in order: storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and a ringtone also needs a phone radio. Only then does
     * SetRingtoneService start with the item, the folder and the type. soundType must be 1, 2 or
     * 4, because getSoundTypeName throws for anything else on the error paths.
     */
    private void setAsSound(int menuItemId, int soundType) {
        AudioItem item = null;
        // Without mounted external storage, nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(menuItemId)) {
                    item = this.playlist.getItem(menuItemId);
                }
                if (item != null) {
                    // Live streams cannot be set, and a ringtone (type 1) also needs a phone
                    // radio.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up once and cached. onStop does not clear this reference.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service. activity
     * must be set before execute, because doInBackground uses it without a check. It returns
     * whether any entry changed, and onPostExecute uses that to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio276241 activity;

        CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            // Both a playlist and a cacheService are needed. Otherwise the result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean autoDelete = CachePreferences.isAutoDelete();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and matches is false for every row.
                    boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentPlayingItem;
                    if (matches) {
                        currentPlayingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentPlayingItem = AudioItem.empty();
                    }
                    int countItems = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does with
                    // cancel(true).
                    for (int i = 0; i < countItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentPlayingItem);
                            if (this.activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(audioUrl);
                                // A complete entry is marked incomplete unless auto-delete is on
                                // and the cached file exists. For example, with auto-delete off,
                                // the flag is cleared even though the file is present.
                                if (cacheItem.complete && !(autoDelete && Audio276241.isCachedFile(this.activity, audioUrl))) {
                                    this.activity.cacheService.setComplete(audioUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries that are downloadable and
                                // not live start downloading without autoplay. Otherwise, a
                                // PLAYING or STREAMING entry that is not the current item is set
                                // to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!matches || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the state as it is. Each write counts as a
                            // change, even when the state is unchanged.
                            if (matches && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the complete-flag check runs.
                    int countItems = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < countItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (this.activity.cacheService.hasItem(audioUrl) && this.activity.cacheService.getItem(audioUrl).complete
                                    && !(autoDelete && Audio276241.isCachedFile(this.activity, audioUrl))) {
                                this.activity.cacheService.setComplete(audioUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // RecyclerView exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Type 3 does not exist: request code 3
     * maps to type 4.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the shown title so it survives recreation under "StatusText". The Stopped
     * and NOW_PLAYING_TEXT handling compares it with the no_track text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local cursor, then asks the service to play that index. The local index moves even
     * when no item or service is available, in which case nothing else happens.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist, so nothing plays before
        // refreshPlaylistView has installed an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next updateSeekBar reload the now-playing text from
            // the service.
            this.trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind. Otherwise
            // the seek bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // serviceBinding stops onStart from binding a second time before
                // onServiceConnected runs.
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Puts an empty playlist carrying the id, modes and owner class into the manager's static
     * holder. It then asks the manager to expand it from four parallel resource arrays and to save
     * the result to Audio276241_playlist.json. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276241_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio276241/playlist_757573_662530_276241";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio276241_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276241_track_files);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276241_track_titles);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276241_track_descriptions);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276241_track_types);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276241_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * With a menu item present, the spinner shows at once by expanding the item's action view.
     * Without one, refreshAnimating records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
            return;
        }
        this.refreshAnimating = true;
    }

    /**
     * Collapses the action view when the item exists, and always clears any deferred request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The answer comes from the shared static helper, with "material" as the key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio276241.parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Steps in order: inflate the controls stub, wire the click listeners, set up the
     * RecyclerView, restore saved fields, then choose where the playlist comes from. It ends by
     * applying theme tints and showing the ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set when a saved lookup item exists, meaning a track-info lookup was running when state
        // was saved.
        boolean lookupPending = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276241_activity_title);
        // The stub is replaced by the music_controls layout. A null result from inflation hides
        // the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        // recyclerView is assumed present from here on: playTrackAt, onClick and the receivers use
        // it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                lookupPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Spinner, refresh-item and expandability flags are restored so the menu can be
            // rebuilt the same way.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlayback = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a fixed one is built directly from the resource arrays.
        if (!Audio276241_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276241_track_types, R.array.Audio276241_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // The maximum age is 0 when a track-info dialog or lookup was active. Otherwise it
                // is 86400000 ms, which is 24 hours.
                loadPlaylist(this.showingTrackInfo || lookupPending ? 0 : 86400000L);
            } else {
                // A fixed playlist needs no manager round trip, so the view is filled right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio276241/playlist_757573_662530_276241";
                builder = builder.addTracks(this, R.array.Audio276241_track_files, R.array.Audio276241_track_titles, R.array.Audio276241_track_descriptions, R.array.Audio276241_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, the expandable flag is worked out again only on
            // a fresh start; after recreation the restored value is kept. The playlist itself
            // arrives later by broadcast.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276241_track_types, R.array.Audio276241_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            if (Audio276241_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies real
        // colours.
        applyToolbarColors(-1);
    }

    /**
     * The list position and playback state are saved at every pause, so refreshPlaylistView can
     * restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        this.configRetained = false;
    }

    /**
     * A missing TelephonyManager is treated as having service.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
            }
        }
        return true;
    }

    /**
     * The seek bar is looked up again on every call. It is disabled unless the service is playing
     * this screen's playlist. Otherwise its range, position, time labels, listener and play/pause
     * buttons are refreshed.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                int time;
                this.seekBar.setMax(this.audioService.getDuration());
                // A null title view, after playTrackAt or onStop, means the title is reloaded from
                // the service's now-playing text.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                time = this.audioService.getPosition();
                // A position of -1 shows as 0 and "0:00". For example, 75000 ms is passed to
                // TimeFormatter.format.
                if (time != -1) {
                    this.seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                time = this.audioService.getDuration();
                if (time != -1) {
                    setTotalTime(TimeFormatter.format(time));
                } else {
                    setTotalTime("0:00");
                }
                // The once-a-second progress updates start only while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on every call. Only drags by the user seek the service,
            // and only while our playlist is playing; the time label still follows the thumb.
            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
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
            };
            this.seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Updates the bar and the time label from the service position, then posts itself again after
     * 1000 ms while the service is playing. It stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Play hands the playlist to the service and plays its current index, or 0 when there is no
     * playlist. Prev and next go to the service when it plays our playlist, and otherwise only
     * move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                String message = "";
                Playlist.RepeatMode mode = getRepeatMode();
                // Each step also picks the toast text that setRepeatMode shows.
                switch (mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, message);
            }
        }
    }

    /**
     * Returns the stored PLAYLIST_MODE, or SEQUENTIAL when nothing is stored. The stored name must
     * match a ShuffleMode constant, because valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the stored REPEAT_MODE, or OFF when nothing is stored. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * getPreferences is this activity's own private file, separate from SETTINGS_NAME.
     * listIndex is read back by refreshPlaylistView, and -1 (no row fully visible) is stored as 0.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * A titleColor of -1 leaves the controls background unchanged. The accent colour is passed on,
     * and -1 there means the tints are derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout myButtons = (LinearLayout) findViewById(R.id.music_controls);
            if (myButtons != null) {
                myButtons.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Asks the manager to load Audio276241_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.action.LOAD", null, this, Audio276241_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276241_playlist.json");
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Request code 50 returns from the write-settings screen. resultCode is not used; access is
     * checked again directly. With access and both pending values set, the storage step follows.
     * Without access, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (hasWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
                    requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds to AudioService unless already bound or binding, registers the three receivers, and
     * refreshes the seek bar. The seek bar may still be disabled at this point, because
     * onServiceConnected calls updateSeekBar again once the service arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this.audioServiceReceiver, audioIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerAppReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. The scroll
     * position saved by savePlaybackPosition is then restored, and a pending playback request is
     * served.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio276241));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlayback && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist. A paused service holding this playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                this.pendingPlayback = false;
            }
        }
    }

    /**
     * The keys written here match those read in onCreate. The dialog's scroll offset is captured
     * only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * task, unbinds, unregisters the receivers, stops blinking, drops the cached views and stops
     * the spinner, so the next onStart starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio276241_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected starts the blink again after the next onStart binds.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The manager reads the playlist from its static holder, so the holder is set before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276241.PlaylistManager.action.SAVE", null, this, Audio276241_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276241_playlist.json");
        Audio276241_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True only when a cacheService exists, the URL is non-empty, and a file exists at the path
     * the cache service gives for that URL.
     */
    private static boolean isCachedFile(Audio276241 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. A
     * STATE_CHANGED with a valid state updates the controls and then redraws the list. Other
     * actions update the position, the title text, or show the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or is not a PlaybackState name is ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Preparing and Playing show the pause button and stop blinking. Stopped
                    // resets the bar and shows play. Paused shows play and starts the blinking
                    // time label.
                    switch (playbackState) {
                        case Preparing:
                            if (Audio276241.this.audioService != null) {
                                Audio276241.this.setTrackTitle(Audio276241.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (!(Audio276241.this.blinkTimer == null || Audio276241.this.currentTimeView == null)) {
                                Audio276241.this.blinkTimer.stop();
                                Audio276241.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio276241.this.seekBar != null) {
                                Audio276241.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio276241.this.seekBar == null) {
                                Audio276241.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Audio276241.this.seekBar != null) {
                                Audio276241.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (!(Audio276241.this.blinkTimer == null || Audio276241.this.currentTimeView == null)) {
                                Audio276241.this.blinkTimer.stop();
                                Audio276241.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On Stopped the title is cleared, unless it is null or already shows
                            // the no_track text.
                            if (Audio276241.this.statusText != null && !Audio276241.this.statusText.equals(getString(R.string.no_track))) {
                                Audio276241.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio276241.this.updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (!(Audio276241.this.blinkTimer == null || Audio276241.this.currentTimeView == null)) {
                                Audio276241.this.blinkTimer.stop();
                                Audio276241.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (Audio276241.this.blinkTimer != null) {
                                Audio276241.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int seekPos;
                    if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio276241.this.seekBar != null) {
                            seekPos = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                            Audio276241.this.seekBar.setProgress(seekPos);
                            setCurrentTime(TimeFormatter.format(seekPos));
                        }
                    } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes the no_track string. Non-empty text is blanked while
                        // the service is stopped and the title shows something other than
                        // no_track. For example, a stopped service with title "Song" receiving
                        // "Song" shows "".
                        String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (!(audioService == null || Audio276241.this.audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || Audio276241.this.statusText == null || Audio276241.this.statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                        setTrackTitle(text);
                    } else if (!"com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)
                            && "com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                        // A missing error message leaves the title unchanged.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * The share item is removed unless shareAvailable is set.
     * The refresh item is kept only when refreshPending is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAvailable) {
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
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshMenuItem is set.
            if (this.refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu items matching the stored shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int repeatMenuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatMenuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled ids fall through to super. The shuffle items leave handled false, so super also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: //go to current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistView can return to it
            // afterwards.
            case R.id.refresh: //refresh
                savePlaybackPosition();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items act only when a playlist exists. Otherwise they are passed to
            // super.
            case R.id.repeat_mode_off: //repeat mode off
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single: //repeat mode single
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all: //repeat mode all
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_on: //shuffle mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off: //shuffle mode off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // With a service track, the share text uses the service's now-playing text (unless it
            // is no_track) and adds the URI for remote items. Without one, describeNowPlaying of
            // the local current item is used. When both are empty, the DefaultNames fallback
            // follows.
            case R.id.share: //share toolbar menu item
                String nowPlaying;
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    nowPlaying = "";
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                    }
                } else {
                    nowPlaying = this.audioService.getNowPlayingText();
                    String result = "";
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        result = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.isRemote())) {
                        if (result.length() > 0) {
                            result = result + " ";
                        }
                        result = result + currentItem.uri;
                    }
                    nowPlaying = result;
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, DefaultNames.getName(this, this.defaultSourceId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop: //stop menu item
                if (!(this.audioService == null)) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed. EXPANDED status triggers a new expansion, SAVED
     * triggers a load with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276241_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running lookup and drops the service reference, which onServiceConnected sets
     * again on the next binding.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info in trackInfoView. OK and cancel both clear showingTrackInfo so it
     * is not restored. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio276241.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio276241.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // removeDialog makes the platform create dialog 3 again on its next showDialog, so
                // a later lookup starts from a new dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio276241.this.trackInfoTask != null) {
                            Audio276241.this.trackInfoTask.cancel(true);
                            Audio276241.this.trackInfoTask = null;
                            Audio276241.this.gettingTrackInfoItem = null;
                            Audio276241.this.removeDialog(3);
                        }
                    }
                });
                result = progress;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. For dialog 3, the lookup
     * that matches the item type is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is hidden when its text is null or empty, and shown otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title.setText(getString(R.string.track_has_no_title));
                    } else {
                        title.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied through post on the scroll view, after the text
                    // above has been set. It is restored only when a description is shown.
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            public void run() {
                                scroller.scrollTo(0, Audio276241.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // For live streams, metadata is fetched only for a URL different from
                // lastFailedUrl. The same URL shows the info at once without metadata.
                if (item.source.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276241MetadataListener(this, item));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio276241TrackInfoListener(this, item);
                    // Asset tracks are opened as a file descriptor under the playlist folder. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String itemUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // info is shown without metadata, on the handler's thread.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    public void run() {
                                        Audio276241.this.removeDialog(3);
                                        Audio276241.this.showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read by URI with the local task.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        this.trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    public void run() {
                        Audio276241.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Entries are added only for a valid index. The group ids match onContextItemSelected and the
     * item id is the index. Track info needs a non-null item, and ringtone also needs a phone
     * radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasCellularService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored. Any other tap plays the tapped track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds our playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean canPauseOurPlaylist;
        if (isPlaying && isPlayingOurPlaylist()) {
            canPauseOurPlaylist = true;
        } else {
            canPauseOurPlaylist = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (canPauseOurPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (canPauseOurPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this screen's. Most controls
     * use this to decide whether to act on the service.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * On connect, the service is taken from the binder's serviceReference; this requires the
     * binder to be a ServiceBinder. If the service holds a non-empty playlist that isSameAs ours,
     * its instance is adopted. If it holds none or an empty one, ours is handed over. A different
     * non-empty playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iService) {
            audioService = (AudioService) ((ServiceBinder) iService).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A playback request made before the connection is served now.
                if (pendingPlayback) {
                    playTrackAt(0);
                    pendingPlayback = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, cacheService is set and asked to save to Audio276241_cache.dat. Disconnect
     * clears the bound flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iService) {
            cacheService = (AudioCacheService) ((ServiceBinder) iService).serviceReference.get();
            cacheBound = true;
            cacheService.requestSave("Audio276241_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * The visibility to apply on the next blink tick. It flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Each run toggles the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * label's space, so the controls do not shift. Nothing happens while the label reference is
     * null.
     */
    private final Runnable onBlinkTimeout = new Runnable() {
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
    };

    /**
     * Started when playback pauses on our playlist. Other states and onStop stop it, and the label
     * is then forced visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(onBlinkTimeout);

}
