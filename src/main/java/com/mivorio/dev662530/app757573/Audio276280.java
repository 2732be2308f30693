/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService for
 * playback and follows that service's broadcasts to keep the title, seek bar, play/pause buttons
 * and blinking time in step. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved through Audio276280_PlaylistManager, whose broadcasts replace the playlist
 * field and hand it to the service through syncWithServicePlaylist. Context menu actions set a
 * track as ringtone, notification or alarm sound after a write-settings then storage permission
 * chain kept in pendingRequestCode and pendingRequestArg, share it, or show a track info dialog
 * filled by background tasks. onStart binds the service and registers the receivers and onStop
 * undoes both, so playback updates only reach the screen between those two calls.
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

/**
 * The activity is its own click listener for every transport button and the adapter's item click
 * and context menu listener, so all user input funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio276280 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;
    /**
     * One lookup object is shared by every instance of the activity because it is static;
     * isParentReachable queries it with the key "material".
     */
    private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

    /**
     * Builds the share text for an item. Title "Song" with artist "Band" and album "Live" gives
     * "Song (Band, Live)", and a sharable URI is appended after a space. Without a title the URI
     * alone is used, with no extras. A null item gives an empty string. Only a non-empty text is
     * wrapped in R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                // Add extra information about the current playing track.
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part joins whichever of artist, album and year are present
                // with ", " in that order, so title "Song" with only year "1999" gives "Song
                // (1999)" and title "Song" with album "Live" and year "1999" gives "Song (Live,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artistName;
                        // Album and year are appended after the artist here; the else-if branches
                        // below handle a missing artist so the bracket never starts with a comma.
                        if (hasAlbum) {
                            text += ", " + albumName;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += albumName;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended only in the titled branch, and only for remote items, so a
                // local file with a title never exposes its path in the shared text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String fileUri = item.uri;
                if ((fileUri != null) && (fileUri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }
    /**
     * These codes serve both as permission request codes and as the selector for the
     * RingtoneManager type in ensureStoragePermissionThenSetRingtone and
     * onRequestPermissionsResult, so they must stay distinct from each other, from
     * WRITE_SETTINGS_REQUEST (50) and from PENDING_REQUEST_INVALID (-1).
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Second step of the ringtone chain, reached after write-settings access is confirmed. When
     * storage access is already granted it runs setRingtoneFromTrack at once; otherwise it asks
     * for it, directly or after a rationale dialog, and the answer later comes back through
     * onRequestPermissionsResult, which reads the stored argument rather than this call's
     * parameters.
     */
    private void ensureStoragePermissionThenSetRingtone(final int requestCode, final int arg)
    {
        // Stored before any dialog or request because the permission answer arrives asynchronously
        // and onRequestPermissionsResult only has these fields to know which track and which sound
        // type were chosen.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {  // Ask the user for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The question has previously been asked and then denied, so explain why we need it before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The OK button repeats the request with the stored code; cancel, neutral
                        // and any other button value share the default branch, which clears both
                        // pending values to -1 so a later result cannot act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio276280.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // The permission has never been asked before, so just ask it now.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted, so go ahead and request the target setting
            switch (requestCode) {
                // A request code outside the three known values matches no case, so nothing is set
                // and only the pending pair is cleared below.
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromTrack(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromTrack(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromTrack(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because in the granted path no asynchronous answer will follow that
            // could use the stored pair.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio276280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static lookup with this activity and the key "material"; the boolean
     * is returned unchanged to the base class.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string array resource, so the list can change without
     * touching this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The same click listener is attached to OK and Cancel, so callers switch on the button value;
     * dismissing with back or an outside touch goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener clickCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(clickCancelListener).create().show();
    }


    /**
     * Set true only just before the track info dialog is shown and reset by its OK and cancel
     * listeners; onPrepareDialog fills the dialog only while it is true and the value is kept
     * across recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its rows and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description, saved while the dialog shows and applied after
     * layout when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content; they are written by showTrackInfo, saved and
     * restored under matching keys, and any null or empty one hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; it must be set before DIALOG_PREPARING_TRACK is shown,
     * and it is saved so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background task for the info dialog, kept so the preparing dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile, so a write from one thread is seen by reads on another; it is compared
     * against a live stream URL before a new metadata request is made.
     */
    volatile String lastFailedUrl;

    /**
     * Gives true for any non-null URL that differs from lastFailedUrl, including when lastFailedUrl is
     * null. A null URL always gives false. A live stream whose URL equals lastFailedUrl gets no new
     * request and is shown with empty metadata.
     */
    private boolean isHtmlChanged(String url)
    {
        if (url == null) {
            return false;
        }
        return (! url.equals(lastFailedUrl));
    }

    /**
     * Shows the info dialog for an item, given fetched metadata, null or LoadResult.empty().
     * Pending state is cleared at once, while the dialog work is posted to the handler, which was
     * created with the activity and so runs on its thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run()
            {
                // The preparing dialog is removed first so the two dialogs never show together,
                // and removeDialog also discards it so the next request builds a fresh one.
                removeDialog(DIALOG_PREPARING_TRACK);

                // Compared by reference, so only null or the exact instance from
                // LoadResult.empty() takes this branch.
                if ((metadata == null) || (metadata == LoadResult.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    // With metadata, the title gains the stream's song after a blank line: item
                    // "Radio" with song "Tune" gives "Radio", two line separators, then "Tune".
                    String eol = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;  // Shoutcast metadata may not always have a title.
                    }
                    // The status summary has five lines in a fixed order: online or offline,
                    // current with unique listeners, peak, maximum and bitrate; online is any
                    // non-zero value.
                    String shoutcastPlayerStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast =
                            shoutcastPlayerStatus + eol +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Artist, album and year are always blanked on this path, so their rows are hidden
                // and only title, status summary and description can appear.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Scroll is reset for the new content, and showingTrackInfo must be true before
                // showDialog because onPrepareDialog skips filling the view otherwise.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isHtmlChanged(item.uri);
            }
        });
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the optional message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set the shuffle mode on both the UI playlist and the audio service playlist.
        if (playlist != null) {
            // The screen's playlist is reordered at once so the visible list and the index used by
            // playTrackAt match the new mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no screen playlist or
                // hasSameOrder reports a different order, which avoids a second shuffle when both
                // already match.
                if ((playlist == null) || (! svcPlaylist.hasSameOrder(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The stored preference is what getShuffleMode reads back, so it decides the mode used by
        // later playlist loads and by the menu check marks; commit writes it synchronously.
        SharedPreferences uiPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (uiPrefs != null) {
            SharedPreferences.Editor editor = uiPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so stay silent, while indicator button clicks pass a text
        // that is toasted.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * reset the shuffle icon and use the dimmer secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)Audio276280.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color and ALL_TRACKS the plain icon in the primary color, so the icon plus tint tell
     * the three modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
            ImageView repeatButton = (ImageView)Audio276280.this.findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

    /**
     * Applies a repeat mode to the service first, then to the screen's playlist, redraws the
     * indicator, stores the mode under PREF_REPEAT_MODE and optionally toasts the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set the repeat mode on both the UI playlist and the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences uiPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (uiPrefs != null) {
            SharedPreferences.Editor editor = uiPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pause button shows only when the player reports playing and is playing this screen's
     * playlist; in every other case the play button shows, so the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isCurrentPlaylistPlaying());
        // Both buttons are looked up once and cached; a missing view is looked up again on the
        // next call.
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
     * Builds the lowercase type name joined with "event", which gives "audio_event".
     */
    private static String analyticsEventName()
    {
        final String tag = "Audio".toLowerCase();
        final String opTag = "event";
        String eventName = tag + "_" + opTag;
        return eventName;
    }
    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String ringtoneTypeName(int type)
    {
        String name;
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
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Final step of the ringtone chain. Checks run in order and each failure shows a toast and
     * returns: external storage must be mounted, a playlist must exist, the position must hold an
     * item, the item must not be a live stream, and a ringtone needs telephony. The work is then
     * handed to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType)
    {
        // Get information about the selected item.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // When isValidIndex rejects the position, for example the -1 left after pending values
        // were cleared, item stays null and the selected-item error is shown.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without telephony can still set notification and alarm sounds; only the ringtone
        // type is refused.
        if ((! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Do the actual work in a Service so we survive a rotation.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The playlist folder travels with the item because asset tracks are stored relative to
        // it; the playlist is known to be non-null here after the checks above.
        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        this.startService(intent);
    }


    /**
     * Background pass that reconciles cache entries with current preferences and playback state.
     * The activity field must be set before execute because doInBackground dereferences it at
     * once; the Boolean result tells onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio276280 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // skips the redraw.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return new Boolean(false);
            }

            boolean changed = false;
            boolean fullCachingAllowed = false;
            boolean autoDownloadAllowed = false;
            // Both preference flags are read once per run, so a change made during a run only
            // takes effect on the next one.
            fullCachingAllowed = CachePreferences.isAutoDelete();
            autoDownloadAllowed = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                // Take a snapshot of playing state and current track (while playing) to handle changes during execution.
                Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                // When another playlist is playing, playingTrack is AudioItem.empty(), which gives
                // isSameAs a non-null argument for every item below.
                boolean playingCurrentPlaylist = activity.playlist.isSameAs(audioServicePlaylist);
                AudioItem playingTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = activity.playlist.size();
                // The count is taken once and cancellation is checked on each pass, so cancel from
                // onStop stops the walk between items.
                for (int trackIndex = 0; (trackIndex < itemCount) && (! isCancelled()); trackIndex++) {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(playingTrack);
                    CacheItem cached = null;
                    if (activity.audioCacheService.hasItem(uri)) {
                        cached = activity.audioCacheService.getItem(uri);
                        // A complete entry keeps that flag only when fullCachingAllowed is set and
                        // isCachedFile finds the file; otherwise the flag is cleared and the
                        // change is recorded.
                        if (cached.complete) {
                            boolean cacheAllowed = fullCachingAllowed && isCachedFile(activity, uri);
                            if (! cacheAllowed) {
                                // This item is flagged permanent but is no longer allowed to be.
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                        CacheItem.CacheState state = cached.state;
                        // Queued entries start a download without autoplay when auto download is
                        // on and the item is downloadable and not a live stream; because of the
                        // else-if, a queued entry is never checked for a stale playing status.
                        if (autoDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && (! item.source.isLiveStream())) {
                                activity.audioCacheService.download(item.uri, false, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            // Make sure we do not still show a track as playing when it is not.
                            if ((! playingCurrentPlaylist) || (! isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Force the currently playing track into caching UI state.
                    if (playingCurrentPlaylist && isCurrentTrack) {
                        // A playing current track gets STREAMING or PLAYING depending on
                        // isStreaming, a paused one gets PAUSED, and any other player state leaves
                        // the entry as set above.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            } else {
                // With no audio service only the permanence check runs, since there is no playback
                // state to compare against.
                int itemCount = activity.playlist.size();
                for (int trackIndex = 0; (trackIndex < itemCount) && (! isCancelled()); trackIndex++) {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem cached = activity.audioCacheService.getItem(uri);
                        if (cached.complete) {
                            boolean cacheAllowed = fullCachingAllowed && isCachedFile(activity, uri);
                            if (! cacheAllowed) {
                                // This item is flagged permanent but is no longer allowed to be.
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if the task was not cancelled, some entry changed and the
            // view still exists.
            if (! isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * gives false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private int primaryColor = 0xDFFFFFFF;  // default while we don't know a better one
    /**
     * Field initializers run in declaration order, so this copies the default primary color
     * declared just above.
     */
    private int secondaryColor = primaryColor;
    /**
     * Derives the primary and secondary control colors and tints the player controls. -1 means no
     * color was given, so the toolbar theme's primary color is turned into a contrasting one;
     * because -1 is the marker, an explicit opaque white (0xFFFFFFFF equals -1) is also treated as
     * no color.
     */
    private void applyColorTheme(int colorWithoutOverride)
    {
        if (colorWithoutOverride == -1) {
            // No color was given, so take the primary color of the toolbar theme if there is one.
            int givenThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (givenThemeId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, givenThemeId));
            }
        } else {
            primaryColor = colorWithoutOverride;
        }
        // Without a toolbar theme the secondary color equals the primary, so the shuffle and
        // repeat indicators then look the same in every mode.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeId), primaryColor);
        }

        // Primary color goes to play, pause, previous, next, title and both time labels; secondary
        // goes to the shuffle and repeat indicators, which updateShuffleIndicator and
        // updateRepeatIndicator later retint by mode.
        final ImageView animatedPlayButton = (ImageView) findViewById(R.id.play);
        if (animatedPlayButton != null) {
            animatedPlayButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView animatedPauseButton = (ImageView) findViewById(R.id.pause);
        if (animatedPauseButton != null) {
            animatedPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Last swatch color received, used as the background of the music controls bar.
     */
    private int swatchColor;
    /**
     * A swatch of -1 leaves the background untouched, while the color theme is applied on every
     * call.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int colorWithoutOverride)
    {
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(colorWithoutOverride);
    }


    /**
     * Marks that no ringtone request is waiting; both pending fields hold it whenever a chain ends
     * or is abandoned.
     */
    static final int PENDING_REQUEST_INVALID = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int WRITE_SETTINGS_REQUEST = 50;
    private int pendingRequestCode = PENDING_REQUEST_INVALID;
    private int pendingRequestArg = PENDING_REQUEST_INVALID;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Managed dialog ids; they share the number space of showDialog only, so the overlap with
     * permission codes does no harm.
     */
    private static final int DIALOG_PREPARING_TRACK = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Preference file holding the shuffle and repeat modes, separate from the activity's own
     * preferences used for the list position.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev662530.app757573.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Builds the indeterminate dialog shown while track details are fetched. Cancelling it stops
     * the pending task and clears the pending item, and removeDialog discards it so the next
     * request builds a fresh one; with no pending task a cancel only closes it.
     */
    private ProgressDialog createPreparingDialog(Context context)
    {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingTrackItem = null;
                    removeDialog(DIALOG_PREPARING_TRACK);
                }
            }
        });
        return dialog;
    }

    /**
     * One Toast is reused, so rapid indicator taps replace the text instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * Handles the return from the system write-settings screen. The result code is ignored and
     * access is checked again; if granted and a request is waiting, the chain moves on to the
     * storage permission step, otherwise the pending pair is cleared. Every result is also passed
     * to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != PENDING_REQUEST_INVALID) && (pendingRequestArg != PENDING_REQUEST_INVALID)) {
                        ensureStoragePermissionThenSetRingtone(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = PENDING_REQUEST_INVALID;
                    pendingRequestArg = PENDING_REQUEST_INVALID;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so the check passes; from 23 on
     * the system decides through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    /**
     * First step of the ringtone chain when settings cannot be written. The pair is stored, a
     * confirmation is shown, and OK opens the system write-settings screen for this package; the
     * answer arrives in onActivityResult under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int arg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PENDING_REQUEST_INVALID;
                                pendingRequestArg = PENDING_REQUEST_INVALID;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = PENDING_REQUEST_INVALID;
                        pendingRequestArg = PENDING_REQUEST_INVALID;
                    }
                });
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called, while
     * onPrepareDialog runs before every show, so content is filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its rows and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, so a later recreation does not
                    // treat the dialog as still open.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PREPARING_TRACK:
                dialog = createPreparingDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Fills the info dialog from the trackInfo fields, or starts the background fetch when the
     * preparing dialog appears. For the info dialog, each optional section has a heading, a
     * divider line and a text that are shown or hidden together, and a missing view is simply
     * skipped.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Populate the fields of the Dialog with the contents of the current track.
            // Fields that are empty will not be shown.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title row is always shown.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // See if there is an artist name.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                // See if there is an album name.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                // See if there is a year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                // See if there is shoutcast info.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                // See if there is a description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only section that restores a scroll position, because it
                // is the one that can be long.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out.
                            scrollView.post(new Runnable() {
                                // trackInfoScrollY comes from the saved state, so after rotation
                                // the description reopens where the user left it.
                                public void run()
                                {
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
        } else if (id == DIALOG_PREPARING_TRACK) {
            // The item was set by the context menu or restored from the saved state before the
            // dialog was shown.
            final AudioItem item = pendingTrackItem;
            // Without an item there is nothing to fetch; removal is posted rather than done inline
            // so it runs after the current show call has returned.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(DIALOG_PREPARING_TRACK);
                        }
                    });
                }
                return;
            }
            if (item.source.isLiveStream()) {
                // Skip the request if the last response from this URL was not usable.
                if (isHtmlChanged(item.uri)) {
                    pendingTrackItem = item;
                    // The listener is given this activity and the item, and the task is kept in
                    // pendingTask so the preparing dialog's cancel can stop it.
                    TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276280MetadataListener(this, item));
                    pendingTask = fetchTask;
                    fetchTask.execute(item.uri);
                } else {
                    showTrackInfo(item, LoadResult.empty());
                }
            } else {
                pendingTrackItem = item;
                // The tag listener clears the pending state and swaps the preparing dialog for the
                // info dialog.
                TrackInfoListener listener = new Audio276280TrackInfoListener(this, item);
                // Assets are opened through AssetManager.openFd, prefixed by the playlist folder
                // when there is one: folder "music" with uri "a.mp3" gives "music/a.mp3", and a
                // null or empty folder uses the uri as it is.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String assetFileName = item.uri;
                        String folderName = (playlist != null) ? playlist.folder : null;
                        boolean hasFolder = (folderName != null) && (! "".equals(folderName));
                        if (hasFolder) {
                            assetFileName = folderName + "/" + assetFileName;
                        }
                        assetTask.execute(getAssets().openFd(assetFileName));
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run()
                                {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other non-live item is read by LocalTrackInfoTask from its uri.
                    LocalTrackInfoTask fileTask = new LocalTrackInfoTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(item.uri);
                }
            }
        }
    }


    /**
     * The group id selects the action and the item id carries the playlist position, as set up in
     * onCreateItemContextMenu. Every known group marks the item handled even when its action was
     * not allowed, so only unknown groups or a position of -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem)
    {
        boolean handled = false;
        int groupId = contextItem.getGroupId();
        int position = contextItem.getItemId();
        if (position != -1) {
            switch (groupId) {
                case GROUP_RINGTONE:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        // The chain runs write-settings access first, then storage permission,
                        // then SetRingtoneService; each step stores the same code and position so
                        // the next step can resume after its asynchronous answer.
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetRingtone(RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_NOTIFICATION:
                    // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetRingtone(NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ALARM:
                    // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetRingtone(ALARM_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_SHARE:
                    // share
                    {
                        // Share text comes from formatNowPlaying; when that is empty it falls back
                        // to the listening_to text with the default name for sourceId, which is -1
                        // unless changed.
                        Intent intent = null;
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String text = formatNowPlaying(item);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, DefaultNames.getName(this, sourceId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_TRACK:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.source.isLiveStream();
                            // The item must be stored before showDialog, because onPrepareDialog
                            // closes the preparing dialog when no pending item is found.
                            pendingTrackItem = item;
                            showDialog(DIALOG_PREPARING_TRACK);
                        }
                    }
                    handled = true;
                    break;
                // Downloads the track with autoplay, through the bound cache service when there is
                // one or else by starting AudioCacheService with ACTION_DOWNLOAD; the third
                // download argument matches the EXTRA_AUTOPLAY value of the fallback intent. Live
                // streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable()) {
                            boolean isLiveStream = item.source.isLiveStream();
                            if (! isLiveStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as the case above but with autoplay off in both the direct call and the
                // fallback intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable()) {
                            boolean isLiveStream = item.source.isLiveStream();
                            if (! isLiveStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancelling needs the bound cache service; unlike download and delete
                        // there is no intent fallback.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                // Both ids start playback of the chosen position through playTrackAt.
                case 14:
                    playTrackAt(position);
                    handled = true;
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    handled = true;
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the selected track if it is the current one
                    if (audioService != null) {
                        // Pause is sent only when the service holds this playlist and the chosen
                        // position is the current one; start position and autoplay are reset
                        // before the pause intent is sent.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop the selected track if it is the current one
                    if (audioService != null) {
                        // Stop follows the same rule as pause: only the current track of this
                        // playlist can be stopped from the menu.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Rewind the current track, or just reset the cached position
                    {
                        // For the current track of this playlist the player seeks to 0 and the
                        // cached progress is reset; for any other track only the cached progress
                        // is reset, and only when the cache service is bound. Without an audio
                        // service or playlist nothing happens.
                        boolean changed = false;
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Delete cache
                    if ((playlist != null)) {
                        // Deletion uses the bound cache service when present, otherwise starts
                        // AudioCacheService with ACTION_DELETE and the item uri.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (! handled) {
            handled = super.onContextItemSelected(contextItem);
        }
        return handled;
    }


    /**
     * Intent action and extra names sent to AudioCacheService when it is not bound.
     */
    static final String ACTION_DOWNLOAD = "com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD";
    static final String EXTRA_FROM_URI = "com.mivorio.dev662530.app757573.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev662530.app757573.extra.AUTOPLAY";
    static final String ACTION_DELETE = "com.mivorio.dev662530.app757573.AudioCache.action.DELETE";

    /**
     * Static and given the activity so the background cache task can call it. A missing cache
     * service and a null or empty token give false; otherwise the answer is whether a file exists
     * at the path the cache service reports for the token.
     */
    private static boolean isCachedFile(Audio276280 activity, String token)
    {
        if ((activity.audioCacheService == null) || (token == null) || (token.length() <= 0)) {
            return false;
        }
        String fileName = activity.audioCacheService.getFilePath(token);
        File cachedFile = new File(fileName);
        return cachedFile.exists();
    }

    /**
     * Hook used by the base class to set the layout, here audio_main.
     */
    @Override
    protected void setContentView()
    {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class has set the content view by now, so views can be looked up below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276280_activity_title);

        // The controls stub is inflated from music_controls; an inflated id of -1, View.NO_ID,
        // leaves the inflated root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play and pause are cached in fields for updatePlayPauseButtons; every transport and mode
        // button goes to onClick.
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
        ImageButton shuffleButton = (ImageButton)Audio276280.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)Audio276280.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is used without a null check here and in later handlers, so audio_main
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was in progress when the state was saved.
        boolean restorePendingTask = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restorePendingTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text when this Activity is recreated.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh starts false on every creation, so no automatic playback begins unless it
        // is set later.
        pendingRefresh = false;

        // When the playlist manager is already loading or expanding, no new request is made; on a
        // fresh start the expandable flag is recomputed, and the refresh animation is started only
        // while it expands.
        if (Audio276280_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio276280_track_types, R.array.Audio276280_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio276280_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276280_track_types, R.array.Audio276280_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist manager broadcasts when the playlist has been loaded.
                long maxAgeMilliSec = 86400000L;    // 24 hours
                // While the info dialog is open or a fetch is pending, a max age of 0 is passed
                // instead of 24 hours.
                if (showingTrackInfo || restorePendingTask) {
                    maxAgeMilliSec = 0;
                }
                loadPlaylist(maxAgeMilliSec);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with the stored shuffle and repeat modes, and shown without any service round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_PATH;
                expander = expander.addTracks(this, R.array.Audio276280_track_files, R.array.Audio276280_track_titles, R.array.Audio276280_track_descriptions, R.array.Audio276280_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        int streamType = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(streamType);

        LinearLayout adGroupsLayout = (LinearLayout) Audio276280.this.findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adGroupsLayout);

        // The display rotation is recorded at creation into the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take its color from the toolbar theme.
        int colorOverride = -1;
        applyColorTheme(colorOverride);
    }

    /**
     * Refreshes the seek bar and time label, then posts itself again after 1000 ms while the
     * player is playing, so the loop ends on its own once playback stops. A position of -1 shows
     * "0:00", and the SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else  {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;

    /**
     * Created during construction, so posted work runs on the activity's thread; dialog changes go
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Whether the refresh menu item is kept; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation and clears it.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Whether the playlist comes from the playlist manager rather than only from resource arrays;
     * controls loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    /**
     * Set when the instance is retained over a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The share item is forced into the toolbar with its icon when shareMenuVisible is set and
     * removed otherwise; the refresh item is kept only when needRefreshAction is set, and a
     * deferred animation is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can start it. For example, onCreate calling this before the menu is
     * built sets progressWhenReady, and the first menu creation then starts the animation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start is not replayed after the
     * work has finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * Shuffle selections leave handled false, so the base class also sees them; repeat selections
     * need a playlist to count as handled, and goto_current_track always shows the
     * no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                {
                    String text = "";
                    // When the service has a track, its now-playing text is used unless empty or
                    // equal to the no_track text, and a remote item's uri is appended after a
                    // space; otherwise the current playlist item is formatted, and an empty result
                    // falls back to the default name.
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    } else {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            text = formatNowPlaying(playlist.getCurrentItem());
                        }
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, DefaultNames.getName(this, sourceId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                }
                handled = true;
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the radio entries are checked from the stored modes, so they
     * follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    // The current playlist for display.
    private Playlist playlist;

    /**
     * Key in the activity's own preferences for the first fully visible row.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    // The track list.
    protected RecyclerView recyclerView;
    /**
     * Shared with savePlaylistState and refreshPlaylistView to save and restore the scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Id given to every playlist this screen builds, so isSameAs comparisons can match the
     * manager's and the service's copies.
     */
    private static final String PLAYLIST_PATH = "Audio276280/playlist_757573_662530_276280";
    private static final String PLAYLIST_FILE_NAME = "Audio276280_playlist.json";
    private static final String CACHE_FILE_NAME = "Audio276280_cache.dat";

    /**
     * Extra names read by Audio276280_PlaylistManager from the intents built here.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";

    /**
     * Load the current playlist.
     */
    private void loadPlaylist(long maxAgeInMilliSecs)
    {
        // The manager reads PLAYLIST_FILE_NAME if it is no older than the given age and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the latter by
        // expanding the playlist.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio276280_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Starts a fresh expansion in the playlist manager service and shows the refresh animation
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio276280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager is seeded with an empty playlist carrying id, source, modes and owner before
        // the service starts, so the expanded tracks land in a playlist this screen can match.
        Audio276280_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio276280_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio276280_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio276280_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio276280_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save the file itself.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * On connect the service reference is taken from the binder, the seek bar is refreshed, and
     * blinking restarts if this playlist is paused. The playlists are then reconciled: a non-empty
     * service playlist that matches this one replaces the screen's copy so both share one object
     * and index, while an empty or missing one receives the screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Start the blinker if we reconnect and the player is in pause state.
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Manage player-state changes made during this config change.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Adopt the playlist currently being played.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh waiting for the service starts playback from the first track now that
                // the service is available.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Initialize shuffle and repeat indicators from saved values.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Reads the stored repeat mode with OFF as default. Enum valueOf never returns null and throws
     * IllegalArgumentException for an unknown name, so the fallbacks below run only when the
     * preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences uiPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (uiPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(uiPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences uiPrefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (uiPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(uiPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Redraws both indicators from the stored modes, used after connecting and after a new
     * playlist arrives.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind twice before
     * the connection arrives; onStop clears both flags.
     */
    private boolean bindRequested = false;
    private static final String INTENT_ACTION_START = "com.mivorio.dev662530.app757573.audio.action.START";
    private static final String INTENT_EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app757573.extra.PLAYER_TYPE";

    /**
     * Saves the first fully visible row, or 0 when there is none such as in an empty list, along
     * with the playlist's playback state name and current index, in the activity's own
     * preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == RecyclerView.NO_POSITION) {
                topVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, topVisibleIndex);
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
     * Gates for the context menu entries and their handlers; an entry is added and acted on only
     * when its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean shareAllowed = false;

    /**
     * Makes the position current, then, if the adapter has an item there and the service exists,
     * hands the playlist to the service and sends a play intent with the index. Clearing
     * trackTitleView makes updateSeekBar set the title again, and an unbound service is bound with
     * the same intent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(INTENT_EXTRA_TRACK_INDEX, position);
            startService(intent);
            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Brings the audio service in line with a newly loaded playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the playlist field before calling, so contentEquals compares the service
        // playlist with the new one. If the contents differ and the service's playlist is not the
        // same playlist, the service keeps it; otherwise the current track's index is found in the
        // new playlist before it is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (! servicePlaylist.contentEquals(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is kept if it still points at the playing track;
                    // otherwise the track is searched by item, then by uri. Example: index 2 no
                    // longer holds track X, X sits at 5 in the new playlist, so 5 becomes current;
                    // if X is absent or nothing plays, the index is -1 and left unset.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the player's state so its rows show the right playing or
                // paused status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, read back in onContextItemSelected. An invalid
     * position adds nothing; a null item gets the generic header and no track info entry, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audio = playlist.getItem(position);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(GROUP_TRACK, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu group ids.
     */
    static final int GROUP_TRACK = 6;
    /**
     * Group ids matched in onContextItemSelected; they must stay distinct from each other and from
     * the numeric cases 11 to 19 handled there.
     */
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;

    /**
     * Last text shown as the track title, saved and restored so the title survives recreation.
     */
    private String statusText;

    /**
     * The text is always remembered in statusText even when the view is missing, so it can be
     * saved and shown later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts the bar and current time back to zero when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. It is enabled
     * only when the service plays this playlist: maximum, position, title and duration are set,
     * the progress loop is started while playing, and user drags seek. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when no title view is cached, which is the case after
                    // playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else  {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" instead of a formatted time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    } else  {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Programmatic setProgress calls report fromUser false, so only a user drag
                    // seeks; the label follows the drag even when this playlist is not the one
                    // playing.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String progressText = TimeFormatter.format(progress);
                            setCurrentTimeText(progressText);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the service's playing flag, which updatePlayPauseButtons
                // combines with the playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSession cacheSession;
    /**
     * Passed to DefaultNames.getName for the fallback share text; -1 unless set elsewhere.
     */
    int sourceId = -1;

    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist, with player type 0. Previous and next go through the service when it plays this
     * playlist, otherwise they only move the screen's index and redraw. Shuffle toggles and repeat
     * cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(INTENT_EXTRA_TRACK_INDEX, currentTrackIndex);
                    intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a non-null service, so audioService
                // can be used here without a check.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change toasting
                // its message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static final String INTENT_EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app757573.extra.TRACK_INDEX";


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being kept across a configuration change; the flag is cleared in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A grant runs setRingtoneFromTrack with the stored position and the type matching the code.
     * An empty result array, given when the request is interrupted, counts as a denial, and the
     * pending pair is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = PENDING_REQUEST_INVALID;
        pendingRequestArg = PENDING_REQUEST_INVALID;
    }

    /**
     * Keys written here are read back in onCreate. The description's scroll offset is read from
     * the live view only while the info dialog shows; otherwise no offset is stored and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The default play mode is read again on each start into playerType.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The service is bound once per start cycle; onStop clears both flags so the next start
        // binds again.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(INTENT_ACTION_START, null, this, AudioService.class);
            intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none is held, so repeated onStart
        // calls without onStop do not register twice; onStop unregisters and nulls all three.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(INTENT_ACTION_STATE_CHANGED);
            filter.addAction(INTENT_ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(INTENT_ACTION_POSITION_CHANGED);
            filter.addAction(INTENT_ACTION_TRACK_CHANGED);
            filter.addAction(INTENT_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the seek bar with the reference currently held, which is null until the
        // connection arrives.
        updateSeekBar();
    }

    /**
     * When the playlist comes from the manager, ads are refreshed and the playlist resynchronised
     * by the manager's status: EXPANDED starts a fresh expansion, SAVED reloads the file with a 24
     * hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the playlist file unless the manager is already saving or expanding, cancels the cache
     * task, stops blinking with the time left visible, unbinds, unregisters every receiver, drops
     * the cached views and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && ! Audio276280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // bindRequested also triggers unbinding, so a bind issued before the connection arrived is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info fetch and drops the service reference once the activity
        // is destroyed.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The adapter is created once with this activity as its three listeners; later calls only swap
     * the playlist. The saved row is then scrolled to, and a waiting refresh starts playback from
     * the top if the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276280));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll back to the saved list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int topPosition = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topPosition);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (! isCurrentPlaylistPlaying))) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped;
     * callers check the playback state separately.
     */
    boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Starts the paused-time blink; stopBlinking undoes it and makes the time visible again.
     */
    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Visibility is restored only when the time view is cached; otherwise the timer keeps
        // running.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Broadcast actions and extras the receivers below listen for and read.
     */
    private static final String INTENT_ACTION_STATE_CHANGED = "com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED";
    private static final String INTENT_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String INTENT_ACTION_POSITION_CHANGED = "com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED";
    private static final String INTENT_ACTION_TRACK_CHANGED = "com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED";
    private static final String INTENT_ACTION_ERROR = "com.mivorio.dev662530.app757573.broadcast.ERROR";
    private static final String INTENT_EXTRA_STATE = "com.mivorio.dev662530.app757573.extra.STATE";
    private static final String INTENT_EXTRA_SEEK_POSITION = "com.mivorio.dev662530.app757573.extra.SEEK_POSITION";
    private static final String INTENT_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT";

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Every broadcast is ignored unless this activity's playlist is the one loaded in the player.
     * A state extra that is missing or not a PlaybackState name is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Preparing shows the pause button and zeroes progress; Playing refreshes the bar, which
         * restarts the progress loop; Paused shows play and starts blinking; Stopped resets the
         * bar and blanks the title unless it already shows no_track. After any handled state the
         * list is redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if (INTENT_ACTION_STATE_CHANGED.equals(action)) {
                    // Playback state changed.
                    final String state = intent.getStringExtra(INTENT_EXTRA_STATE);
                    // The player type extra is read into a local with 0 as its default.
                    final int playerType = intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                    if (state == null) {
                        return;
                    }
                    final AudioService.PlaybackState playerState;
                    try {
                        playerState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playerState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                String stoppedText = getString(R.string.no_track);
                                if (! statusText.equals(stoppedText)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (INTENT_ACTION_POSITION_CHANGED.equals(action)) {
                    // The playing track's position changed.
                    if (seekBar != null) {
                        // A missing position extra moves the bar and label to 0.
                        final int position = intent.getIntExtra(INTENT_EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        final String durationText = TimeFormatter.format(position);
                        setCurrentTimeText(durationText);
                    }
                } else if (INTENT_ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // An empty or missing text shows no_track; while the player is stopped, a
                    // non-empty text is replaced by an empty title unless the title already shows
                    // no_track.
                    String title = intent.getStringExtra(INTENT_EXTRA_NOW_PLAYING_TEXT);
                    if ((title != null) && (title.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if (INTENT_ACTION_TRACK_CHANGED.equals(action)) {
                    // Nothing to do here.
                } else if (INTENT_ACTION_ERROR.equals(action)) {
                    // Error messages replace the title so the user sees why playback failed.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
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
     * Broadcast actions and extras shared with SetRingtoneService; the extras carry the item, its
     * folder and the RingtoneManager type.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE";

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
                // Nothing is done on success.
            } else if (RINGTONE_ERROR.equals(action)) {
                // Errors are not reported here.
            }
        }
    }


    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE";

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.SAVE";

    private static final String PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.ERROR";

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * LOADED and EXPANDED replace the playlist with the manager's copy, apply the stored modes,
     * sync with the service, redraw and, when the service was on this playlist or had none, hand
     * it the new one. LOADED also saves the file and refreshes playback controls, NOT_LOADED
     * starts an expansion, and EXPANDED or ERROR_EXPANDING end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new playlist instead of the one the service
                // was playing.
                boolean isCurrentPlaylistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistSource = Audio276280_PlaylistManager.getCurrentPlaylist();
                if (playlistSource != null) {
                    playlist = playlistSource;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or too old playlist file leads to a fresh expansion from the resource
                // arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean isCurrentPlaylistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistSource = Audio276280_PlaylistManager.getCurrentPlaylist();
                if (playlistSource != null) {
                    playlist = playlistSource;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isCurrentPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED.equals(action)) {
                // Nothing to do after saving.
            } else if (PLAYLIST_ERROR.equals(action)) {
                final String typeName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (typeName != null) {
                    // A status extra that is not a PlaylistStatus name is ignored. Only
                    // ERROR_EXPANDING is acted on, to end the refresh animation.
                    final PlaylistStatus type;
                    try {
                        type = PlaylistStatus.valueOf(typeName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (type) {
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


    /**
     * The playlist is handed to the manager through its static setter before the save is started,
     * and the PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio276280_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        Audio276280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Toggles the time label each time the timer fires; blinkVisible starts false, so the
        // first tick hides the time, the second shows it, and so on.
        public void run()
        {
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
    private boolean blinkVisible = false;


    /**
     * On connect the cache service loads CACHE_FILE_NAME; on disconnect the bound flag and the
     * cache session are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache(CACHE_FILE_NAME);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * Cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask currentTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
}
