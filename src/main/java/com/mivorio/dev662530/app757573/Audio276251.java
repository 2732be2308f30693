/*
 * Shows one playlist of audio tracks with transport controls, and drives a bound AudioService to
 * play them. The playlist is either built on the spot from four parallel resource arrays or, when
 * it is expandable, obtained from the Audio276251_PlaylistManager service, which loads a saved
 * copy or expands and saves one and reports back through broadcasts that PlaylistManagerReceiver
 * turns into a new playlist pushed to the service. Shuffle and repeat choices are written to
 * shared preferences and copied onto both the activity's playlist and the service's playlist.
 * Per-row context menus lead to a two-dialog track info flow, to ringtone, notification and alarm
 * setting behind write-settings and storage permission steps, to sharing, and to cache actions.
 * onStart binds the service and registers receivers; onStop saves, unbinds and unregisters them,
 * so every playback reaction here depends on that pairing.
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
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the transport buttons and indicators, and as the row click and
 * row context menu listener handed to PlaylistAdapter in refreshList.
 */
public class Audio276251 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one lookup helper is shared by every instance; isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ParentLookup activityHelper = new MivorioActivity.ParentLookup();
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view, onCreate restores it, onPrepareDialog posts a scrollTo with it, and
     * showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog for dialog 2,
     * where a null or empty value hides that section's heading, divider and text. All of them are
     * saved and restored across recreation, so a reopened dialog shows the same content without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog starts the fetch from it, and showTrackInfo clears it. It is saved as a
     * parcelable so a recreated activity can tell a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and it is cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewBadHtml and saved under the "LastBad7Html" key. Declared volatile, so a
     * write made on any thread is seen by the next read here.
     */
    volatile String lastFailedUrl;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and compared with the no_track string to decide whether a stopped state should
     * blank the title.
     */
    private String statusText;
    private int toolbarColor;

    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh item of the options menu, or null when onCreateOptionsMenu removed it.
     * showRefreshAction expands its action view to show loading, and hideRefreshAction collapses
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, the next refreshList or service connection plays the first track and clears the
     * flag; onCreate clears it on every creation.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Set true when a configuration-change instance is retained, and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found, and it survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. While it is true, a recreated
     * activity forces a fresh playlist load and onSaveInstanceState records the dialog's scroll
     * offset.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to DefaultNames.getName to build the fallback share text when no track text is
     * available.
     */
    int shareSourceId = -1;

    /**
     * Remembers a ringtone request across the permission dialogs. The request code 1, 2 or 3
     * stands for ringtone, notification or alarm, the same numbers as the context menu groups, and
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist row position chosen in the context menu, since
     * requestStoragePermission and requestWriteSettingsPermission store their second argument here
     * and setRingtone later reads it as the position.
     */
    private int pendingRingtoneType = -1;

    /**
     * Replaced in onStart by the preference value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colour for active controls and the active shuffle and repeat state; applyColorTheme replaces
     * it in onCreate and again when the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyColorTheme derives it from the
     * toolbar's primary colour and accentColor.
     */
    private int iconTint = -536870913;

    /**
     * Set by playbackConnection from the binder. onStop unbinds but keeps this reference, so it is
     * only cleared in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives, so onStart and
     * playTrackAt do not bind a second time, and onStop knows it must unbind even if the
     * connection never arrived.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set by cacheConnection. When it is null, the download and delete actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records; onStop cancels it.
     */
    private Audio276251.CacheStateTask cacheStateTask;

    /**
     * These flags decide which context menu entries are offered, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, the share item shows as an action in the toolbar; otherwise it is removed from
     * the menu.
     */
    private boolean shareInActionBar = false;

    /**
     * Visibility phase flipped by blinkTask on each tick while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made without a Looper binds to the thread constructing the activity, which for an
     * activity is the main thread, so runnables posted from fetch callbacks and error paths run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. For example, title "T", artist "A" and album "B" give "T
     * (A, B)", and a linked item then appends " " and its URI. With an empty title only the URI is
     * used and no link is appended. A non-empty result is wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem trackItem) {
        String title = "";
        if(trackItem != null) {
            title = trackItem.title;
            if(title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only if at least one of artist, album or year is present.
                // For example, with no artist, album "B" and year "Y", the result is "T (B, Y)".
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // A remote item's link is added after the parenthesised part, separated by one
                // space.
                if(trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + trackItem.uri;
                }
            } else {
                String uri = trackItem.uri;
                if(uri != null && uri.length() > 0) {
                    title = trackItem.uri;
                } else {
                    title = "";
                }
            }
        }
        return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
    }

    /**
     * First step before a ringtone is set. The code is stored in the pending fields; then, if
     * storage writing is already granted, the work runs at once; if the system wants a rationale,
     * a confirm dialog asks first; otherwise the permission request is sent directly. The grant
     * result comes back to onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio276251.this, permissions, pendingRequestCode);
                                break;

                            // Cancel and any other button abandon the request, so a later
                            // permission result finds nothing pending.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Already granted: the code maps to the RingtoneManager type as 1 for ringtone, 2 for
            // notification and 3 for alarm, and ringtoneType is passed on as the row position.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy, passing maxAgeMillisecs as an
     * extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist. onCreate passes 0 when track
     * info is involved and 24 hours otherwise.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.LOAD", null,
                this, Audio276251_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276251_playlist.json");
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Takes a fetched result, or LoadResult.empty() when nothing will be fetched, and shows it in
     * dialog 2. The task references are cleared at once, and the UI work is posted to handler so a
     * call from a background callback still touches views on the main thread. Inside, the progress
     * dialog 3 is removed, the fields read by onPrepareDialog are filled, and showDialog(2) makes
     * that happen.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult result) {
        metadataTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Treats both a null result and the LoadResult.empty() object, compared by
                    // reference, as having no stream data, so only the item's title and
                    // description are shown.
                    if (result != null && result != LoadResult.empty()) {
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song, joined with the platform line separator.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline +
                                    newline +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero online value selects the online status string; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        int statusStringId = result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String statusString = getString(statusStringId);
                        builder.append(statusString)
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        result.bitrate));

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so their sections are hidden when
                    // onPrepareDialog fills dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour; SEQUENTIAL and any other
     * value reload the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable defaultShuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(defaultShuffleIcon);
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preference, then shows message when it is non-empty; the menu items pass null for
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the
                // activity's freshly shuffled one, or when the activity has no playlist, so a
                // shared playlist is not shuffled twice.
                if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        // Stored under PLAYLIST_MODE as the enum name, where getShuffleMode reads it back. commit
        // writes synchronously, so a following getShuffleMode already sees the new value.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF reloads the plain repeat icon with the inactive tint, ONE_TRACK uses the repeat-one icon
     * in the accent colour, and ALL_TRACKS uses the plain icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    Drawable offRepeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(offRepeatIcon);
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    Drawable singleRepeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(singleRepeatIcon);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    Drawable allRepeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(allRepeatIcon);
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable defaultRepeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(defaultRepeatIcon);
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator,
     * stores the enum name under REPEAT_MODE for getRepeatMode, and shows message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is visible and play hidden only when playing is true and the service holds this
     * activity's playlist; in every other case play is shown. Both buttons are looked up lazily
     * and kept for reuse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, uri is non-empty, and a file exists at the path
     * the service gives for that uri.
     */
    private boolean isCacheFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when url is non-null and differs from lastFailedUrl. onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched or an empty result is shown straight away.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Used before the storage step on Android 6 and later when this app may not write system
     * settings. OK opens the system screen for this package with request code 50, and
     * onActivityResult picks up from there using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Pushes a newly loaded playlist into the service while keeping the service on the track it is
     * playing. If the service holds a different playlist that is not the same one as newPlaylist,
     * nothing is changed; otherwise the current index is carried over, the playback state copied,
     * and newPlaylist installed with the start position reset. With no service playlist at all,
     * newPlaylist is installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's content with the incoming playlist; equal content skips the index
                // search below.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an item and then by uri. For example, if the playing track moved from row
                    // 3 to row 5, index becomes 5, and an index that is not valid for the new list
                    // leaves its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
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
     * Works out the two control colours and applies them. A selectedColor of -1 derives the accent
     * as the contrast colour of the toolbar theme's primary colour; any other value is used as the
     * accent directly. The inactive tint equals the accent unless a toolbar theme resource is
     * found, in which case it is derived from that primary colour and the accent. Transport
     * buttons and time and title texts get the accent, and the shuffle and repeat indicators get
     * the inactive tint.
     */
    private void applyColorTheme(int selectedColor) {
        int themeResId;
        if(selectedColor == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeResId));
            }
        } else {
            accentColor = selectedColor;
        }
        iconTint = accentColor;

        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeResId), accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are dropped by the check at the
     * top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            boolean currentPlaylistActive = isPlayingCurrentPlaylist();
            if(currentPlaylistActive) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name is ignored.
                    if (stateName == null) {
                        return;
                    }
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops blinking with the time left visible, and resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes the seek bar from the service, which also schedules
                        // the per-second progress polling.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Any state change redraws every row so the adapter can show the new state;
                    // the recycler view is assumed set up, as onCreate does.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateSeekBarState sets from the service's duration.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. When the service is stopped,
                    // other text is blanked unless the title already shows the no-track string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    // An error message takes the title's place; a missing message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the activity's playlist
     * and push it to the service; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING hides
     * the spinner; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean atBeginning;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // holds no playlist or the same playlist as the old one, and then the service is
                // handed the new one directly below.
                atBeginning = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored preferences win over whatever modes the loaded copy carries.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio276251_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is saved back through the manager; the expansion
                    // path asks the manager to save instead via SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // atBeginning is only true with a bound service, so audioService is non-null
                    // here.
                    if(atBeginning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    // Resumes blinking when the service is paused on this playlist, matching what
                    // a Paused broadcast would do.
                    if(audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                atBeginning = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio276251_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(atBeginning) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden after every expansion result, including when no playlist
                // came back.
                hideRefreshAction();
            } else if("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // A status name that PlaylistStatus does not declare is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only a failed expansion changes the screen; other status names are accepted
                    // and ignored.
                    switch(status) {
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
     * Stores the text first so it is saved even while the title view cannot be found, then shows
     * it if it can.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts building the playlist from resources in the manager service. The manager's current
     * playlist is first replaced by an empty one carrying the id, source, modes and owner class;
     * the EXPAND intent then passes the four resource array ids, the file name, and a request to
     * save afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio276251_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is given to the playlist built from resources in onCreate.
        expander.id = "Audio276251/playlist_757573_662530_276251";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276251_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276251_track_files);
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276251_track_titles);
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276251_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276251_track_types);

        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
                "Audio276251_playlist.json");
        expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call, with this activity as context, row click listener
     * and context menu listener; later calls only hand it the current playlist. The list then
     * scrolls to the "listIndex" row saved by savePlaylistPosition, defaulting to 0. Returns at
     * once if the recycler view is not set up yet.
     */
    private void refreshList() {
        if(playlistRecycler == null) {
            return;
        }
        if(playlistRecycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio276251);
            playlistRecycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            // Scroll the view
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // A pending refresh plays the first track when the service is stopped, or when it is
        // paused on a different playlist; the flag is cleared either way so this runs once.
        if(refreshPending && playlist != null && audioService != null) {
            boolean gettingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !gettingSamePlaylist)) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Reads the mode from the enum name that setRepeatMode stores under REPEAT_MODE, with OFF when
     * nothing is stored; the later chain through the playlist and the service applies only if no
     * value came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev662530.app757573.AudioActivity",
                Context.MODE_PRIVATE);
        if(preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, for refreshList to
     * restore. When there is a playlist, its playback state name and current index are stored too;
     * nothing is saved when no layout manager exists.
     */
    private void savePlaylistPosition() {
        if(layoutManager == null) {
            return;
        }
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Central gate for the receiver, the buttons and the seek bar: true only when the service is
     * bound and its playlist is the same as this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * A missing telephony service counts as cellular; otherwise any phone type but NONE does. The
     * ringtone entry and plain ringtone setting require this.
     */
    private boolean isCellularDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view to show work in progress. Without the menu item yet,
     * the request is deferred through progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist. With a track, the maximum is the duration, and a position or duration of -1 shows
     * 0:00; for example, duration 200000 and position 65000 set progress 65000. While playing,
     * progressRunnable is posted to run after 1000 ms and keeps rescheduling itself. User drags
     * seek the service, while programmatic progress changes do not.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            boolean isPlayingCurrentPlaylist = (audioService != null && isPlayingCurrentPlaylist());

            if(isPlayingCurrentPlaylist) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title view reference is dropped by onStop and playTrackAt, and this
                    // refills the title from the service in that case.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot, then asks it to
     * write the file; the later PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.SAVE", null, this,
                Audio276251_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
                "Audio276251_playlist.json");
        Audio276251_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as a row no longer bound to the adapter, is ignored.
        if(position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu in which the group id selects the action and the item id carries the row
     * position; onContextItemSelected reads both back. An invalid position gives no menu items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Plain ringtones also require a phone-capable device, matching the check setRingtone
        // makes again later.
        if(ringtoneAllowed && isCellularDevice()) {
            contextMenu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if(notificationSoundAllowed) {
            contextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundAllowed) {
            contextMenu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            contextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Code 50 returns from the system write-settings screen. If writing is now allowed, the stored
     * request continues into the storage permission step with the stored row position; if not, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls and indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(audioService != null) {
                    // Play always hands the activity's playlist to the service first, then starts
                    // the play action at the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if(playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local playlist's cursor moves and the rows are redrawn,
                // without starting playback.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch(oldRepeatMode) {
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
     * Handles row menu choices, with the item id as the row position and the group id as the
     * action; an id of -1 or an unknown group goes to the parent class. Groups 1 to 3 set a sound
     * and 4 shares the item. 6 opens track info. 11 and 12 download with and without autoplay, 13
     * cancels a download and 19 deletes the cached copy. 14 and 15 play the row. 16, 17 and 18
     * pause, stop or rewind it, the first two only when the row is the service's current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        int startIndex = menuItem.getItemId();
        if(startIndex != -1) {
            result = true;
            int groupId = menuItem.getGroupId();
            Intent shareIntent;
            Intent cacheIntent;
            AudioItem selectedItem;

            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Where settings may already be written, the flow goes straight to the
                        // storage permission; otherwise the write-settings screen comes first and
                        // onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, startIndex);
                        } else {
                            requestWriteSettingsPermission(1, startIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, startIndex);
                        } else {
                            requestWriteSettingsPermission(2, startIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, startIndex);
                        } else {
                            requestWriteSettingsPermission(3, startIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(startIndex);
                            if (item != null) {
                                String metadata = buildTrackTitle(item);
                                // An item yielding no text falls back to the listening_to string
                                // with the default name.
                                if (metadata.length() == 0) {
                                    metadata = getString(R.string.listening_to,
                                            DefaultNames.getName(this, shareSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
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
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only sets the pending item and opens progress dialog 3; the fetch itself starts
                // in onPrepareDialog(3), so it also runs again when the dialog is shown after
                // recreation.
                case 6:
                    if(playlist != null) {
                        final AudioItem trackItem = playlist.getItem(startIndex);
                        if(trackItem != null) {
                            trackItem.source.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(startIndex);
                        // Live streams and items that are not downloadable are skipped; the bound
                        // cache service is called directly, otherwise a DOWNLOAD intent carries
                        // the uri and the autoplay flag.
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(startIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(startIndex);
                        if(item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(startIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(startIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if(audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(startIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if(audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(startIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Rewinding the service's current track also seeks the service to 0 and clears its
                // autoplay; for any other row only the cached progress is reset, which requires
                // the cache service. Rows are redrawn only when something changed.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean positionChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(startIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(startIndex), 0);
                            }
                            positionChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(startIndex), 0);
                                positionChanged = true;
                            }
                        }
                        if(positionChanged) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if(playlist != null) {
                        selectedItem = playlist.getItem(startIndex);
                        if(selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains the playlist. If the
     * manager is not already loading, an expandable playlist is loaded from its saved copy and a
     * fixed one is built from the resource arrays now. If a load is already running, as after
     * recreation, no second load starts and the spinner is shown when the manager is expanding.
     * Colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio276251_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id given in the music_controls layout
            // instead of taking a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if(inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        boolean interruptedGettingTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the activity was recreated during a fetch, which makes
            // the load below ignore the saved copy's age.
            interruptedGettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        boolean loadingAtStartup = Audio276251_PlaylistManager.isLoading(this);
        if(!loadingAtStartup) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio276251_track_types,
                    R.array.Audio276251_track_files);

            // An expandable playlist is loaded from its saved copy; a fresh load is forced
            // while track info is shown, otherwise the saved copy may be up to 24 hours old.
            if(playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, which fits an int before the
                // cast to long.
                long age = (interruptedGettingTrackInfo || showingTrackInfo ? 0 : (long)(24 * 60 * 60 * 1000));
                startPlaylistLoad(age);
            } else {
                // Build the playlist from the bundled resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276251/playlist_757573_662530_276251";
                expander = expander.addTracks(
                        this,
                        R.array.Audio276251_track_files,
                        R.array.Audio276251_track_titles,
                        R.array.Audio276251_track_descriptions,
                        R.array.Audio276251_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Expandability is worked out afresh only on a first start; after recreation the saved
            // values are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio276251_track_types,
                        R.array.Audio276251_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio276251_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    /**
     * Builds the managed dialogs once per id. Dialog 2 holds the track info layout, kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset; closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops a running fetch; it is removed rather than only dismissed, so each show
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays only when shareInActionBar is set, and the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is started here once
     * the refresh item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the pending item and service reference, so a late callback
     * finds nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Returns true only for items fully handled here; anything else, including the shuffle items,
     * is also passed to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the new playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String metadata = "";
                // With a loaded track, the share text is listening_to wrapped around the service's
                // now-playing text, unless that is empty or the no-track string, followed by the
                // link for a remote item. For example, text "X" and remote uri "u" give
                // listening_to("X") then " u".
                if(audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if(currentTitle != null &&
                            currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        metadata = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if (metadata.length() > 0) {
                            metadata = metadata + " ";
                        }
                        metadata = metadata + currentItem.uri;
                    }
                } else {
                    // Without a track in the service, the playlist's current item is described
                    // through buildTrackTitle; a current index of -1 leaves the text empty.
                    if(playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem current = playlist.getCurrentItem();
                            metadata = buildTrackTitle(current);
                        }
                    }
                }

                if(metadata.length() == 0) {
                    metadata = getString(R.string.listening_to, DefaultNames.getName(this, shareSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The visible row is saved each time the activity leaves the foreground, for refreshList to
     * restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, because the managed
     * dialog object is reused. Dialog 3 starts the fetch that fits pendingTrackItem, and each path
     * ends in showTrackInfo or in removing the progress dialog with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's views are laid out;
                        // scrolling earlier has no effect on content not measured yet.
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem trackItem = pendingTrackItem;
            if(trackItem != null) {
                // Live streams fetch network metadata from their uri only when isNewBadHtml
                // approves the uri; otherwise the dialog opens at once with an empty result.
                boolean isMetaTrack = trackItem.source.isLiveStream();
                if (isMetaTrack) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276251MetadataListener(this, trackItem));
                        metadataTask = fetchTask;
                        String[] sources = new String[1];
                        sources[0] = trackItem.uri;
                        fetchTask.execute(sources);
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener localTrackInfoListener = new Audio276251TrackInfoListener(this, trackItem);
                    // Asset items are read through an asset file descriptor, and other items are
                    // given to LocalTrackInfoTask by uri.
                    boolean local = trackItem.isAsset();
                    if(local) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(localTrackInfoListener);
                        metadataTask = assetTask;
                        try {
                            String path = trackItem.uri;
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            // The playlist's folder, when set, is put in front of the asset path.
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if(audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            AssetFileDescriptor[] afds = new AssetFileDescriptor[1];
                            afds[0] = afd;
                            assetTask.execute(afds);
                        }catch(IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.could_not_get_track_info);
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(localTrackInfoListener);
                        metadataTask = localTask;
                        String[] sources = new String[1];
                        sources[0] = trackItem.uri;
                        localTask.execute(sources);
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed and a toast tells the
                // user no details could be loaded.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.could_not_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemToCheck = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(itemToCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemToCheck;
                switch(repeatMode) {
                    case OFF:
                        itemToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(itemToCheck);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Grant results use the same codes as requestStoragePermission: 1 ringtone, 2 notification, 3
     * alarm. The stored row position is used, and pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, coming back to the foreground refreshes the ad and resumes from
     * the manager's stored status: EXPANDED expands again, SAVED loads the saved copy if it is
     * under 24 hours old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = (long)(24 * 60 * 60 * 1000);
                startPlaylistLoad(age);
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
     * Marks the activity as retaining an instance for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from its view only
     * while the info dialog is showing; otherwise the earlier value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276251_activity_title);
    }

    /**
     * Names a sound type for messages. Only the three RingtoneManager types used here are
     * accepted, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String title;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return title;
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the item at selectedPosition as the given sound type through SetRingtoneService,
     * passing the item, the playlist folder and the type. It needs mounted external storage,
     * refuses live streams, and refuses a plain ringtone on a device without telephony; each
     * refusal shows a toast. The outcome comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int selectedPosition, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(selectedPosition)) {
                    item = playlist.getItem(selectedPosition);
                }
                if(item != null) {
                    boolean metadata = item.source.isLiveStream();
                    if(metadata) {
                        String title = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, title),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean cellularDevice = isCellularDevice();
                        if(cellularDevice || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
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
            String title = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, title),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the playback service once, guarded by the two flags, and registers the three
     * receivers. Each receiver is created only while its field is null, and onStop nulls them
     * again, so every start registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the new connection arrives, using the reference kept from an earlier bind if
        // there is one; playbackConnection calls it again on connect.
        updateSeekBarState();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache task is cancelled, the service unbound, blinking stopped with the time left visible,
     * and the receivers unregistered. The cached title view and seek bar are dropped so they are
     * looked up again, and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio276251_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if(serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(blinkTask != null) {
            blinkTask.stop();
            if(currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The current-time view is looked up once and kept; onStop does not drop it.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes newPosition the current track and starts it in the service at that index, after
     * handing the service the activity's playlist. Nothing is sent without an adapter item at that
     * position or a service reference. The title view is dropped so updateSeekBarState refreshes
     * the title. If the service is not bound, the play intent is also used to bind, where flag 1
     * is the value of Context.BIND_AUTO_CREATE.
     */
    private void playTrackAt(int newPosition) {
        if(playlist != null) {
            playlist.setCurrentIndex(newPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(newPosition);
        }

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", newPosition);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceBindRequested = true;
                int flag = 1;
                bindService(intent, playbackConnection, flag);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Polls the service position once per second while it plays and stops rescheduling as soon as
     * it does not. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int progress = audioService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        String formattedProgress = TimeFormatter.format(progress);
                        setCurrentTimeText(formattedProgress);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        int delayMillisecs = 1000;
                        seekBar.postDelayed(progressRunnable, delayMillisecs);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so a paused time
     * blinks; callers that stop it set the view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if(blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * On connection, the service is taken from the binder's reference, the seek bar is refreshed
     * and blinking resumes if paused. An empty service gets the activity's playlist without
     * autoplay. If the service already holds the same playlist, the activity and adapter switch to
     * the service's instance so both share one current index and state. A pending refresh then
     * plays the first track, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if(playlist.isSameAs(servicePlaylist)) {
                        // Same playlist: keep the service's instance.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if(refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the cache service loads this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            String cacheFilename = "Audio276251_cache.dat";
            audioCacheService.loadCache(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reconciles cache records with playback off the main thread and redraws the list afterwards
     * if anything changed. Each cached, complete entry has its complete flag cleared unless the
     * isAutoDelete preference is on and the file exists. With auto-download, queued entries that
     * may be downloaded are downloaded. Entries marked playing or streaming that are not the
     * service's current item are set to stopped. The current item's status is set from the
     * service's state. Without a service, only the complete-flag pass runs.
     */
    final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {
        Audio276251 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;

            if(activity.playlist != null && activity.audioCacheService != null) {

                final boolean keepMp3Files = CachePreferences.isAutoDelete();
                final boolean downloadAll = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean currentIsTarget = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against a
                    // placeholder from AudioItem.empty() instead of the service's item.
                    AudioItem audioServiceCurrentItem = (currentIsTarget ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each item, so onStop's cancel(true) ends
                    // the pass early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTarget = item.isSameAs(audioServiceCurrentItem);
                            boolean isCached = activity.audioCacheService.isCached(uri);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean preserveFile = keepMp3Files && activity.isCacheFilePresent(uri);
                                    if (!preserveFile) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAll && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentIsTarget || !isCurrentTarget) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Only the service's current item in this playlist has its status set
                            // here: streaming or playing while it plays, paused while it is
                            // paused, and unchanged when stopped.
                            if (currentIsTarget && isCurrentTarget) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCached = activity.audioCacheService.isCached(uri);
                            if (isCached && activity.audioCacheService.getItem(uri).complete) {
                                boolean preserveFile = keepMp3Files && activity.isCacheFilePresent(uri);
                                if (!preserveFile) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // A cancelled task does not touch the list.
            if(isCancelled()) {
                return;
            }
            if(cacheChanged && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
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
    protected boolean isParentReachable() {
        // Passes "material" and this activity to the shared helper to decide whether the parent
        // screen can be reached.
        return activityHelper.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A titleTextColor of -1 leaves the controls' background unchanged; otherwise the controls
     * take that colour. controlBackground goes to applyColorTheme, where -1 means derive the
     * colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int controlBackground) {
        if(titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(controlBackground);
    }
}
