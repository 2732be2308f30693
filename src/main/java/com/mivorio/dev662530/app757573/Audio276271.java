/*
 * Shows one bundled audio playlist in a scrolling list with transport buttons, a seek bar and
 * shuffle and repeat indicators, and plays it through a bound AudioService. The playlist either is
 * built at once from resource arrays in onCreate or comes back from Audio276271_PlaylistManager,
 * which is driven by LOAD, EXPAND and SAVE intents and answers with broadcasts that
 * PlaylistManagerReceiver handles. Each new playlist goes to the service through
 * syncServicePlaylist and to the list through refreshList. Playback changes come back through
 * AudioServiceReceiver broadcasts and a one-second progressUpdater loop. Context menu choices set
 * ringtones after a write-settings step and then a storage-permission step, share text, manage
 * cached downloads, or open a track info dialog that background tasks fill. Shuffle and repeat
 * modes are kept in a shared preferences file, and that file is read before any in-memory value.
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

import com.mivorio.dev662530.app757573.AudioService.PlaybackState;
import com.mivorio.dev662530.app757573.CacheItem.CacheState;
import com.mivorio.dev662530.app757573.Playlist.AdvanceReason;
import com.mivorio.dev662530.app757573.Playlist.PlaylistSource;
import com.mivorio.dev662530.app757573.Playlist.RepeatMode;
import com.mivorio.dev662530.app757573.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio276271 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one value is shared by every instance of this activity in the process.
	 */
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" style.
	 */
	private static MivorioActivity.ParentLookup parentActivityHelper = new MivorioActivity.ParentLookup();
	
	/**
	 * Passed to DefaultNames.getName to build fallback share text when a track yields no listening
	 * text; it starts at -1.
	 */
	int listeningFallbackId = -1;
	
    /**
     * Starting tint for the control icons and labels; applyColorTheme replaces it from the toolbar
     * theme or swatch, and the shuffle and repeat indicators use it for their active state.
     */
    private int textColor = -536870913;
    /**
     * Tint for the inactive state of the shuffle and repeat indicators; applyColorTheme starts it
     * from textColor and then sets it to ThemeUtils.getInactiveColor when a toolbar theme exists.
     */
    private int accentColor = -536870913;
  
    /**
     * True from the bindService call until onStop; onStart checks it together with serviceBound so
     * a bind that is still in progress is not started again.
     */
    private boolean serviceBinding;
    /**
     * Set by onServiceConnected and cleared on disconnect or onStop; playTrack binds only while it
     * is false, and onStop unbinds when either this or serviceBinding is set.
     */
    private boolean serviceBound;
    /**
     * This flag and the next three each gate one context menu entry in onCreateItemContextMenu and
     * again its handling in onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuAllowed;
    /**
     * True when the resource track lists need the playlist manager to expand them; it decides
     * saving in onStop and reloading in onRestart, and it survives recreation as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Flipped on each progressBlinker tick, so successive ticks alternate between showing and
     * hiding the current time label.
     */
    private boolean blinkVisible;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshItem was still null; onCreateOptionsMenu replays
     * it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * True while the track info dialog is open; OK or cancel clears it, and after recreation it
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * When true, track 0 is played once both a playlist and the service exist; onCreate sets it
     * false, and refreshList or onServiceConnected clears it after acting.
     */
    private boolean autoStartPending;
    /**
     * Set and cleared by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;

    /**
     * Permission flow kind carried across dialogs and system callbacks: 1 ringtone, 2
     * notification, 3 alarm, -1 none; it is also the request code handed to requestPermissions.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index the pending ringtone request applies to, or -1; onRequestPermissionsResult
     * and onActivityResult read it after the system returns.
     */
    private int pendingItemIndex = -1;

    /**
     * Created with the activity, so runnables posted to it run on the UI thread; showTrackInfo and
     * the asset failure path use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * List of tracks; created in onCreate, and playTrack and the receivers assume it is non-null.
     */
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Playlist shown by this activity; onServiceConnected may swap it for the service's own
     * instance when both are the same playlist, so both then share one current index.
     */
    private Playlist playlist;

    /**
     * Vertical scroll of the track info description, saved across recreation and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog, set by showTrackInfo or the fetch paths and restored
     * from saved state; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; context menu group 6 sets it before showing the waiting
     * dialog, onPrepareDialog consumes it, and it is saved as "GettingTrackInfo" so recreation can
     * resume.
     */
    AudioItem pendingTrackItem;
    
    /**
     * Running info fetch; the waiting dialog's cancel and onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write made on any thread is seen by the UI thread, which compares it in
     * isNewBadHtml; it is saved as "LastBad7Html".
     */
    volatile String lastFailedUrl;

   
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bound player service, set in onServiceConnected and nulled in onDestroy; most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Receivers exist only between onStart and onStop; onStop unregisters them and nulls the
     * fields so the next onStart registers fresh ones.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheStatusTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cached views; a null value makes the next setter look the view up again, and a null
     * titleText also makes updateSeekBar take the title from the service.
     */
    private SeekBar seekBar;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last toolbar background colour other than -1, used to paint the music controls.
     */
    private int toolbarColor;

    /**
     * Refresh item from the options menu, or null before the menu exists or when refresh is
     * removed; the spinner helpers check it.
     */
    private MenuItem refreshItem;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
 
    
    /**
     * Builds the listening text for one item. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)"; title "Song" with only album "B" gives "Song (B)"; no title
     * gives the uri alone. A null item, or one with empty title and uri, gives an empty string.
     */
    private String listeningText(AudioItem item) {
        // A remote item gets its uri after the bracketed details, for example "Song (A, 1999)"
        // then a space and the uri; without a title the uri alone is used, remote or not.
        AudioItem listeningItem = item;

        String songTitle = "";
        if (listeningItem != null) {
            String title = listeningItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                songTitle = title;

                String artist = listeningItem.artist;
                String album = listeningItem.album;
                String year = listeningItem.year;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // At least one detail opens the bracket; artist leads when present, otherwise
                // album, and year comes last, with ", " between parts.
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle = songTitle + " (";
                    if (hasArtist) {
                        songTitle += artist;
                        if (hasAlbum) {
                            songTitle += ", " + album;
                        }
                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            songTitle += album;
                            if (hasYear) {
                                songTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            songTitle += year;
                        }
                    }
                    songTitle += ")";
                }
                
                if (listeningItem.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                	songTitle += listeningItem.uri;
                }
            } else {
                String uri = listeningItem.uri;
                if (uri != null && uri.length() > 0) {
                    songTitle = listeningItem.uri; 
                }
            }
        }
        // The result is wrapped in the listening_to format string, which is why an empty songTitle
        // must give "" rather than a wrapped empty string.
        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }
  
    /**
     * First step of the ringtone flow once settings may be written: stores id and index, since the
     * system answer arrives later in onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void requestStoragePermission(final int id, final int index) {
        pendingPermissionCode = id;
        pendingItemIndex = index;  

        // Already granted: setRingtone runs at once and the pending state is cleared at the end.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale, so a confirm dialog comes first; OK requests the
            // permission, while Cancel, any other button or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // The request code is the stored id (1, 2 or 3), which
                                      // onRequestPermissionsResult maps back to a ringtone type.
                                      ActivityCompat.requestPermissions(
                                              Audio276271.this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              pendingPermissionCode);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingPermissionCode = -1;
                                      pendingItemIndex = -1;
                                      break;
                                  default:
                                      pendingPermissionCode = -1;
                                      pendingItemIndex = -1;
                                      break;
                              }
                          }
                        }, new DialogInterface.OnCancelListener() { 
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              pendingPermissionCode = -1;
                              pendingItemIndex = -1;
                          }});
            } else {
                // No rationale needed, so the system prompt opens directly with id as the request
                // code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  id);
            }
        } else {
            // Ids map 1 to ringtone, 2 to notification and 3 to alarm; any other id sets nothing
            // but still clears the pending state below.
            switch (id) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.LOAD", null, this, Audio276271_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276271_playlist.json");
        // Callers pass 0 while track info is being shown or fetched and 86400000 (one day in
        // milliseconds) otherwise; the limit is simply forwarded to the manager.
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

   
    /**
     * Clears the fetch fields at once so a later onSaveInstanceState does not save a finished
     * request, then posts the dialog work to handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed first so the info dialog replaces it.
                    removeDialog(DIALOG_WAITING);
                    // Without a result only the track title is shown and the stream section stays
                    // hidden, because an empty trackInfoShoutcast hides it in onPrepareDialog.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream song title follows two line breaks, for example "Station"
                        // becomes "Station", a blank line, then "Now Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = 
                            (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) 
                            + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) 
                            + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked so sections from an earlier track do not
                    // reappear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields above into the
                    // view.
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewBadHtml(item.uri);
                }});
        }
    }

    /**
     * SEQUENTIAL and any other mode use the shuffle icon in accentColor (the inactive look);
     * SHUFFLE keeps the current icon and tints it with textColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, then to the service playlist, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" where getShuffleMode reads it, and
     * shows the toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // After the activity list was shuffled, the service list is shuffled only when no
                // activity list exists or hasSameOrder reports the orders differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // shuffle playlist if it's different than this one
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // mode.
                editor.commit();
            }
        }

        // Options menu callers pass null, and showToast ignores null or empty text, so no toast
        // appears for them.
        showToast(toastMessage);
    }

    /**
     * OFF uses the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in textColor,
     * ALL_TRACKS the plain icon in textColor; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, refreshes the indicator and
     * stores the name under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); back or outside touches go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener)
           .create();

        dialog.show();
    }

    /**
     * Brings the play and pause buttons in line with the service, as the track info helpers need.
     */
    void updateControls() {
        // A missing service counts as not playing, so the play button shows.
        updateControls(audioService != null && audioService.isPlaying());
    }

    private void updateControls(boolean playing) {
        // Pause shows only while the service plays and its playlist is this activity's; playback
        // of another list leaves play visible.
        boolean showPause = playing && isPlaylistPlaying();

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
     * True for any non-null uri that differs from lastFailedUrl; a null uri gives false.
     * onPrepareDialog fetches live-stream info only when this is true.
     */
    private boolean isNewBadHtml(String uri) {
        // Reading lastFailedUrl is enough here because the field is volatile.
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Used when settings cannot be written yet: stores id and index, then on OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up.
     */
    private void requestSettingsPermission(final int id, final int index) {
        pendingPermissionCode = id;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                                // onActivityResult matches this 50 and continues with
                                // requestStoragePermission if the grant was given.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, any other button or dismissal drops the pending request.
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() { 
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }});
    }

    /**
     * Null or empty text shows nothing; the toast is created once with empty text and its text is
     * replaced on each later call.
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
     * A colorFromToolbar of -1 means no swatch colour: the text colour is then the contrast colour
     * of the toolbar theme's primary colour, and textColor stays as it was if no toolbar theme
     * exists.
     */
    private void applyColorTheme(int colorFromToolbar) {
        if (colorFromToolbar == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);            
            if (toolbarTheme != 0) {
                int themeValue = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                textColor = ThemeUtils.getContrastColor(themeValue);
            }
        } else {
            textColor = colorFromToolbar;
        }
        // accentColor starts equal to textColor and becomes the inactive variant only when a
        // toolbar theme is found.
        accentColor = textColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);            
        if (toolbarTheme != 0) {
            int themeValue = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            accentColor = ThemeUtils.getInactiveColor(themeValue, textColor);
        }

        // Buttons and time labels take textColor; the shuffle and repeat indicators take
        // accentColor, until updateShuffleIndicator or updateRepeatIndicator tints them per mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(textColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(textColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for TYPE_RINGTONE a telephony radio; the first failure shows a long toast
     * and stops.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	Playlist currentList = playlist;
        	if (currentList != null) {
        		// Get item
        		AudioItem selectedItem = null;
        		if (currentList.isValidIndex(itemIndex)) {
        			selectedItem = currentList.getItem(itemIndex);
        		}
        		if (selectedItem != null) {
        			// getTypeName puts the sound kind into the message; it throws for any type
        			// other than the three RingtoneManager types passed here.
        			if (selectedItem.source.isLiveStream() ) {
        				Toast.makeText(this, 
        						           getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), 
        						           Toast.LENGTH_LONG).show();
        			} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        				Toast.makeText(this, 
	                               R.string.unable_to_set_ringtone_on_wifi, 
	                               Toast.LENGTH_LONG).show();
        			} else {
		    			// Call service to deal with it
		    			Intent i = new Intent(this, SetRingtoneService.class);
		    			// The item, the playlist folder and the type go to SetRingtoneService,
		    			// whose answer broadcasts reach SetRingtoneReceiver.
		    			i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", selectedItem);
		    			i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
		    			i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    			startService(i);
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
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), 
                           Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the label up only when the cached reference is null, for example after onStop cleared
     * the views.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter, so the
     * adapter must show this same playlist; without a bound service nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
        	playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The playlist is handed over with startPosition 0 and autoplay off before the
                // play intent carries the chosen index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
                startService(i);

                // Nulling titleText makes the next updateSeekBar take the now-playing text from
                // the service.
                titleText = null;

                // Not yet bound: bind with the same intent, and onServiceConnected calls
                // updateSeekBar; already bound: refresh the seek bar now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        return typeName;
    }

    /**
     * Remembers the text in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Starts an expansion of the resource track lists: a new empty playlist with this screen's id,
     * modes and owner class is stored through the manager's static setter before the intent starts
     * the service.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276271_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276271/playlist_757573_662530_276271";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276271_PlaylistManager.setLoadedPlaylist(expander.build());
        // The manager gets the resource array ids for files, titles, descriptions and types plus
        // the file name; SAVE_AFTER_EXPANDING asks it to write the result, and PLAYLIST_EXPANDED
        // follows.
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276271_track_files);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276271_track_titles);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276271_track_descriptions);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276271_track_types);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276271_playlist.json");
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, hides it.
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as both click and context menu
     * listener; later calls only swap the playlist into it.
     */
    void refreshList() {
        if (listView != null) {
            if (listView.getAdapter() == null) {
                listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276271));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences savedSelection = getPreferences(Context.MODE_PRIVATE);
            if (savedSelection != null) {
                // Scrolls back to the first fully visible row that savePlaylistState stored, or
                // row 0 if none was saved.
                int topItem = savedSelection.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }
            // Auto start needs a playlist and a service; it plays track 0 only when the service is
            // stopped, or paused on a different playlist, and the flag is cleared either way so it
            // is tried once.
            if (autoStartPending && playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean autoStartAllowed = audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying);
                if (autoStartAllowed) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

	/**
	 * Preferences win over in-memory values; Enum.valueOf returns a constant or throws, so the
	 * fallbacks run only when getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
        // Get repeat mode from preferences
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        RepeatMode repeatMode = null;
        if (sharedPref != null) {
            repeatMode = RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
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
	 * Same order as getRepeatMode: the "PLAYLIST_MODE" preference first, defaulting to SEQUENTIAL,
	 * and in-memory modes only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
        // Get shuffle mode from preferences
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        ShuffleMode shuffleMode = null;
        if (sharedPref != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores list scroll, playback state and current track in this activity's own preferences
	 * (getPreferences), not the shared mode file; nothing is saved before layoutManager exists.
	 */
	private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service exists and its playlist isSameAs the activity's; buttons, seek
     * bar and broadcasts use it to act only for this screen's playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs Settings.System.canWrite; earlier versions
     * grant it with the install.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE, as on
     * devices without a voice radio, means none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            hasTelephony = true;
        } else {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * With the refresh item present its action view is expanded now; without it the request is
     * remembered so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the remembered request, even when no item exists to collapse.
     */
    void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar on every call; it is enabled only while the service plays this
     * activity's playlist, otherwise disabled with its progress left as it was.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the track duration in the same units as getPosition; a position or
                    // duration of -1 means unknown and shows as 0 and "0:00".
                    seekBar.setMax(audioService.getDuration());
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    // The one-second progressUpdater loop is started only while playing; when
                    // paused the bar stays still until the next state change.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Drags move playback only while this playlist is playing, but the time
                        // label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }});
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the playlist through the manager's static setter before the SAVE intent starts the
     * service; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.SAVE", null, this, Audio276271_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276271_playlist.json");
        Audio276271_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    // Hands a newly loaded playlist to the service, carrying over its current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service holds no playlist
        // the new one is simply handed over below.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.reset();
                // When the service list matches the activity's current list in content, no index
                // matching is needed and only the playback state is copied.
                if (!activePlaylist.contentEquals(playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before any handover.
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to keep the current track by matching items
                    int currentIndex = activePlaylist.getCurrentIndex();
                    // The service index is kept only while its item is still the playing item;
                    // otherwise the playing item is searched in the new list, first by item and
                    // then by uri, for example a track at index 3 found at 5 gives index 5.
                    if (currentIndex == -1 || (!AudioItem.isSameTrack(activePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state so its rows show the right
                // play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startPosition is reset on every playlist handover to the service, here and at each
            // other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    // Private Classes --------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_WAITING = 3;
    
    // Progress bar blinker -----

    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each BlinkTimer tick sets the time label to the state in blinkVisible and then flips
            // it; the service receiver starts the timer on Playing, Stopped and Preparing and
            // stops it on Paused.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});

    // Progress bar update timer ------

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends on its own when playback stops or pauses.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the bar as -1, but the label shows "0:00".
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

	// Service connections --------------------------------------------------------------------------------------
    
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is taken from the ServiceBinder's serviceReference; this code assumes
            // the binder is a ServiceBinder holding an AudioService.
            ServiceBinder mbinder = (ServiceBinder) binder;
            audioService = (AudioService) mbinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service means the time label should not blink, so the blinker is stopped.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts the activity's list without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share current index and state, and the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto start plays track 0 as soon as the service is known, whatever the
                // service state.
                if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences once the service, and possibly
            // its playlist, are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Loads the cache index from "Audio276271_cache.dat" as soon as the cache service is
            // bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio276271_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The session is dropped because it belongs to the lost connection.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Broadcast receivers -------------------------------------------------------------------------------------- 

    // Handler for broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles AudioService broadcasts registered in onStart; everything is ignored unless the
         * service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlaylistPlaying()) {
            	// Only care about playlist being played

            	if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
	                String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
	                intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
	                // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
	                if (stateName == null) {
	                    return;
	                }
	                // Preparing, Playing and Stopped start the blinker and show the time label;
	                // Paused stops it.
	                PlaybackState state;
	                try {
	                    state = PlaybackState.valueOf(stateName);
	                } catch (IllegalArgumentException e) {
	                    return;
	                }
	                switch (state) {
	                case Playing:
	                    // updateSeekBar here also starts the one-second progress loop because the
	                    // service now reports playing.
	                    updateSeekBar();
	                    updateControls(true);
	                    if (progressBlinker != null) {
	                        if (currentTimeText != null) {
	                            progressBlinker.start();
	                            currentTimeText.setVisibility(View.VISIBLE);
	                        }
	                    }
	                    break;
	                case Stopped:
	                    // On Stopped the bar and label go back to zero and the play button
	                    // returns.
	                    if (seekBar == null) {
	                        seekBar = (SeekBar)findViewById(R.id.seekbar);
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");

	                    updateControls(false);
	                    if (progressBlinker != null) {
	                        if (currentTimeText != null) {
	                            progressBlinker.start();
	                            currentTimeText.setVisibility(View.VISIBLE);
	                        }
	                    }
	                    // The title is cleared unless it already shows the no_track text, which is
	                    // kept.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	                    break;
	                case Preparing:
	                    if (audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    updateControls(true);
	                    if (progressBlinker != null) {
	                        if (currentTimeText != null) {
	                            progressBlinker.start();
	                            currentTimeText.setVisibility(View.VISIBLE);
	                        }
	                    }
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
	                    break;
	                case Paused:
	                    updateControls(false);
	                    if (progressBlinker != null) {
	                        progressBlinker.stop();
	                    }
	                    break;
	                }
	                // The list is redrawn after each state change so the row marks match the new
	                // state.
	                RecyclerView.Adapter adapter = listView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
	                if (seekBar != null) {
	                    // The position is applied only if the seek bar is already cached; a
	                    // missing SEEK_POSITION extra gives 0.
	                    int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
	                }
	            } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String status = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
	                // Empty or missing text becomes the no_track string; while the service is
	                // stopped any other text becomes "" unless no_track is already shown.
	                if (status != null && status.length() != 0) {
	                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
	                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                            // While stopped, clear the text unless "No track" is already shown
	                            status = "";
	                        }
	                    }
	                } else {
	                    status = getString(R.string.no_track);
	                }
	                setTrackTitle(status);
                } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title as it was.
                    String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles replies from the playlist manager; LOADED and EXPANDED install a new playlist,
         * NOT_LOADED starts an expansion, and ERROR may stop the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the activity's playlist is replaced: the service gets the new
                // list only if it exists and either has no playlist or holds the activity's old
                // one.
                boolean replacingServicePlaylist = true;
                if (audioService == null) {
                    replacingServicePlaylist = false;
                } else {
                	if (audioService.getPlaylist() != null) {
                		if (!audioService.getPlaylist().isSameAs(playlist)) {
                			replacingServicePlaylist = false;
                		}
                	}
                }
            	
                // Modes come from preferences and overwrite whatever the loaded file held.
                RepeatMode initialRepeatMode = getRepeatMode();
                ShuffleMode initialMode = getShuffleMode();
                Playlist newPlaylist = Audio276271_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialMode;
                    
                    // syncServicePlaylist may already hand the list to the service; refreshList,
                    // the indicators and a save follow, so the loaded list is written back with
                    // its current modes.
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    						
                    // audioService cannot be null here because replacingServicePlaylist was false
                    // without a service.
                    if (replacingServicePlaylist) {
	                    // UPDATE SERVICE
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
                    }
                    // After the swap the seek bar is brought up to date, and a paused service
                    // stops the blinker.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, except that no save happens here because the
                // expand intent asked the manager to save.
                boolean replacingServicePlaylist = true;
                if (audioService == null) {
                    replacingServicePlaylist = false;
                } else {
                	if (audioService.getPlaylist() != null) {
                		if (!audioService.getPlaylist().isSameAs(playlist)) {
                			replacingServicePlaylist = false;
                		}
                	}
                }

                RepeatMode initialRepeatMode = getRepeatMode();
                ShuffleMode initialMode = getShuffleMode();
                Playlist newPlaylist = Audio276271_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialMode;
                                    
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (replacingServicePlaylist) {
	                    // UPDATE SERVICE
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; among parsed statuses only ERROR_EXPANDING
                // needs action, hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A STATUS extra that is not a PlaylistStatus constant name is ignored.
                    PlaylistStatus messageStatus;
                    try {
                        messageStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (messageStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Just let service do it's thing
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
     * Background pass over the playlist that brings cache entries in line with stored files and
     * with the service's current track, then redraws the list on the UI thread if any entry
     * changed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
    	
    	/**
    	 * Activity whose playlist, services and list are read; it must be set before execute,
    	 * because doInBackground dereferences it straight away.
    	 */
    	Audio276271 activity;

        @Override
        protected void onPostExecute(Object result) {
        	// The result is the Boolean from doInBackground; a cancelled task or an unchanged
        	// cache skips the redraw.
        	Boolean changed = (Boolean)result;
        	if (!isCancelled() && changed.booleanValue()) {
            	if (activity.listView != null) {
            	    RecyclerView.Adapter adapter = activity.listView.getAdapter();
            	    if (adapter != null) {
            	        adapter.notifyDataSetChanged();
            	    }
            	}
        	}
        }

        @Override
        protected void onCancelled() {
        }

		@Override
		protected Object doInBackground(Object... params) {
			// Set whenever an entry is marked incomplete or has its state rewritten.
			boolean changed = false;
			
			// Without a playlist or a bound cache service the task returns false and nothing is
			// touched.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteWhenPlayed = CachePreferences.isAutoDelete();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With a player service the full reconcile runs; without one only file
				// completeness is checked in the else branch.
				if (activity.audioService != null) {
        			boolean playListIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist()); 
					// When another playlist is playing, currentItem is AudioItem.empty() instead
					// of the service's item; currentTrack is anyway combined with
					// playListIsCurrent below.
					AudioItem currentItem = null;
					if (playListIsCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int numItems = activity.playlist.size();
					
					for (int i = 0; i < numItems; i++) {
						// Cancellation is checked before each item, so cancel(true) from onStop
						// ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A complete entry stays complete only when deleteWhenPlayed is
								// set and its file exists at getFilePath; otherwise it is marked
								// incomplete.
								if (cacheItem.complete) {
									boolean cachedFileExists = false;
									if (deleteWhenPlayed) {
										// Check if file is there
										if ((activity.audioCacheService != null) && 
											(uri != null) && 
											(uri.length() > 0)) {
											File f = new File(activity.audioCacheService.getFilePath(uri));
											if (f.exists()) {
												cachedFileExists = true;
											}
										}
									}
									if (!cachedFileExists) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
								
								CacheState cacheStatus = cacheItem.state;
								// A queued entry downloads only with auto download on and for a
								// downloadable item that is not a live stream, using the same
								// arguments as the cache-only menu choice.
								if (autoDownload && cacheStatus == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
									    activity.audioCacheService.download(uri, false, false);
									}
								} else {   
									// Entries still marked PLAYING or STREAMING are set to STOPPED
									// unless they are the current track of this playlist.
									if (cacheStatus == CacheState.PLAYING || cacheStatus == CacheState.STREAMING) {
										if (!playListIsCurrent || !currentTrack) {
											// Show any track no longer playing as stopped
											activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}	
							
							// The current track's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// it unchanged.
							if (playListIsCurrent && currentTrack) {
								// Get cache status to reflect correct state of current track
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Tidy up if necessary
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cache = activity.audioCacheService.getItem(uri);
								if (cache.complete) {
									boolean cachedFileExists = false;
									if (deleteWhenPlayed) {
										// Check if file is there
										if ((activity.audioCacheService != null) && 
											(uri != null) && 
											(uri.length() > 0)) {
											File f = new File(activity.audioCacheService.getFilePath(uri));
											if (f.exists()) {
												cachedFileExists = true;
											}
										}
									}
									if (!cachedFileExists) {
										activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed for the Object result type that onPostExecute unboxes.
			return new Boolean(changed);
		}
    }
    
	// Click listeners -----------------------------------------------------------------------------------------
    
    @Override
    public final void onItemClick(int groupPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (groupPosition >= 0) {
            playTrack(groupPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id as the playlist position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Play, pause and stop go to the service as start intents; previous and next go to the service
     * only while it plays this playlist, otherwise they move the local index and redraw without
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 without a playlist.
                    i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // Without service playback only the highlighted index moves, so a later play
                    // starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and the repeat button cycles
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each change with a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Item id is the playlist position and group id the action; an id of -1, or an unknown group,
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need write-settings access, then storage
                // permission; each step continues the next through stored pending values.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Share uses the item's listening text, or the default name when that text is
                // empty; a missing item or playlist gives a toast and no intent.
                case 4:
                    Intent i = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String songTitle = listeningText(selectedItem);
                                if (songTitle.length() != 0) {
                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, songTitle);
                                }
                                if (i == null) {
                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, DefaultNames.getName(this, listeningFallbackId)));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    handled = true;
                    break;
                // Both branches only queue the item and show the waiting dialog; onPrepareDialog
                // chooses the fetch path by whether the item is a live stream.
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (!selectedItem.source.isLiveStream()) {
                                pendingTrackItem = selectedItem;
                                showDialog(DIALOG_WAITING);
                            } else {
                                pendingTrackItem = selectedItem;
                                showDialog(DIALOG_WAITING);
                            }
                        }
                    }
                    handled = true;
                    break;
                // With a bound cache service the download is requested directly with play enabled;
                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                case 11: // Play and cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent u = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                u.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", cacheItem.uri);                
                                u.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);                
                            	startService(u);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same path as group 11 but without playing when done.
                case 12: // Cache only
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent u = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                u.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", cacheItem.uri);                
                                u.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);                
                                startService(u); 
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14: // Play from context menu for uncached track
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // Play from context menu for cached track
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current index.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean canControl = true;
                        if (playlist != null) {
                            canControl = playlist.isSameAs(audioService.getPlaylist());
                            if (canControl) {
                            	canControl = playlist.isCurrentIndex(position);
                            }
                        }
                        if (canControl) {
	                        audioService.startPosition = 0;
	                        audioService.setAutoPlay(false);
	                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                        startService(i);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean canControl = true;
                        if (playlist != null) {
                            canControl = playlist.isSameAs(audioService.getPlaylist());
                            if (canControl) {
                            	canControl = playlist.isCurrentIndex(position);
                            }
                        }
                        if (canControl) {
	                        audioService.startPosition = 0;
	                        audioService.setAutoPlay(false);
	                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                        startService(i);
                        }
                    }
                    handled = true;
                    break;
                // On the current track playback seeks to 0 and the cached progress is reset; on
                // another track only the cached progress is reset, and only with a bound cache
                // service; the list redraws after either.
                case 18: // Restart
                	boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean canControl = true;
                        if (playlist != null) {
                            canControl = playlist.isSameAs(audioService.getPlaylist());
                            if (canControl) {
                            	canControl = playlist.isCurrentIndex(position);
                            }
                        }
                        if (canControl) {
                        	refresh = true;
	                        audioService.startPosition = 0;
	                        audioService.setAutoPlay(false);
	                        audioService.seekTo(0);

	                        if (audioCacheService != null) {
	                        	audioCacheService.setProgress(playlist.getUri(position), 0);
	                        }
                        } else {
                        	if (audioCacheService != null) {
	                        	audioCacheService.setProgress(playlist.getUri(position), 0);
	                        	refresh = true;
                        	}
                        }
                        if (refresh) {
	                        RecyclerView.Adapter adapter = listView.getAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
                        }            
                    }
                    handled = true;
                    break;
                // Deletes directly through a bound cache service, or by a DELETE intent otherwise.
                case 19: // Delete cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.uri);
                            } else {
                                Intent u = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                u.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", cacheItem.uri);                
                            	startService(u);                            	
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
	// Lifecycle triggers ----------------------------------------------------------------------------------------
    
    @Override
    protected void onStart() {
        // Binds the player service once per start and registers the three broadcast receivers;
        // onStop undoes all of it in reverse.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind is skipped while an earlier bind is still pending or bound; onServiceConnected
        // finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Null fields mean no registration is live, so each receiver is created and registered
        // only once per start.
        if (audioReceiver == null) {
            // Create receiver to get broadcasts from the service
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create receiver to get broadcasts from the set ringtone service
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Create receiver to get broadcasts from the playlist manager service
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Before the service connects this only disables the seek bar; onServiceConnected runs it
        // again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache task,
     * unbinds, unregisters receivers and drops cached views so they are looked up again after
     * restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio276271_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection never completed, and clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleText = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any running info fetch, drops the service reference and stops the blinker.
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
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * An expandable playlist is reloaded from the manager's last status: EXPANDED starts a new
     * expansion, SAVED loads the file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio276271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Calls through to the superclass only.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * A pending fetch item is saved so onCreate can resume it and reload the playlist with a
     * maximum age of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll offset is read from the live view only while the dialog is
        // showing; otherwise no offset is saved and 0 is restored.
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
	            View scrollView = trackInfoView.findViewById(R.id.scrollview);
	            if (scrollView != null) {
	            	trackInfoScrollY = scrollView.getScrollY();
	            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	            }
        	}
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh spinner, menu and expandability flags are saved so the menu and reload logic
        // match after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Dialog handlers --------------------------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; unknown ids go to the superclass.
        Dialog dialog = null;

        switch(id) {
            case DIALOG_WAITING:
                // Cancelable progress while the track info loads
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the waiting dialog stops the fetch and removes the dialog only when a
                // task exists; with no task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }});
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // A fresh view is inflated each time the dialog is created, and trackInfoView is
                // replaced with it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Copies the saved track info fields into the dialog, or for the waiting dialog starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of artist, album, year, stream and description shows its heading, divider and
            // text when its field is non-empty and hides all three otherwise; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line =  trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line =  trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line =  trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line =  trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY can take effect.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITING) {
            // With no pending item the waiting dialog is removed through a posted runnable instead
            // of being left on screen.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.source.isLiveStream()) {
                	final AudioItem item = pendingTrackItem;
                    // A live stream fetches metadata only when isNewBadHtml is true for its uri;
                    // otherwise the info dialog opens at once with an empty result.
                    boolean good = isNewBadHtml(item.uri);
                    if (good) {
                        pendingTrackItem = item;
							TrackInfoFetchTask actualTask = new TrackInfoFetchTask(new Audio276271MetadataListener(this, item));
							trackInfoTask = actualTask;  
							actualTask.execute(item.uri);
                    } else {
                    	showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                	final AudioItem item = pendingTrackItem;
                	pendingTrackItem = item;
					TrackInfoListener trackInfoTaskListener = new Audio276271TrackInfoListener(this, item);
	                // Asset items are opened through the asset manager, relative to the playlist
	                // folder when one is set, for example folder "music" and uri "a.mp3" give
	                // "music/a.mp3".
	                if (item.isAsset()) {
	                	AssetTrackInfoTask actualTask = new AssetTrackInfoTask(trackInfoTaskListener);
	                	trackInfoTask = actualTask;
	                    try {
	                    	String uri = item.uri;
	                    	if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
	                    		final String dir = playlist.folder;
	                    		uri = dir + '/' + uri;
	                    	}
	                    	AssetFileDescriptor fd = getAssets().openFd(uri);
							actualTask.execute(fd);
						} catch (IOException e) {
		                    e.printStackTrace();
							// Show generic info
		                    trackInfoTask = null;
						    pendingTrackItem = null;
						    if (handler != null) {
								final AudioItem bad = item;
						        handler.post(new Runnable() {
									private final String title = bad.title;

									@Override
									public void run() {
							            removeDialog(DIALOG_WAITING);
				
							            trackInfoTitle = title;
					                    trackInfoShoutcast = "";
										trackInfoArtist = "";
							            trackInfoAlbum = "";
							            trackInfoYear = "";
							            trackInfoDescription = null;
							            trackInfoScrollY = 0;
							            showingTrackInfo = true;
							            showDialog(DIALOG_TRACK_INFO);
					                    lastFailedUrl = null;
									}});
					        }
						}
	                } else {
						// Any other item is read by LocalTrackInfoTask using its uri as given.
						LocalTrackInfoTask actualTask = new LocalTrackInfoTask(trackInfoTaskListener);
						trackInfoTask = actualTask;
						actualTask.execute(item.uri);
	                }
                }
            } else if (handler != null) {
	        	handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAITING);
					}}
				);
			}
        }
    }
  
    // Menu options ----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items based on
        // the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean visible = false;
        if (shareMenuAllowed) {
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
        // With a refresh item present, a spinner requested before the menu existed is shown now;
        // without one refreshItem stays null so later requests are only remembered.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        visible = super.onCreateOptionsMenu(inflater, menu, visible);
        return visible;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int idToCheck = R.id.shuffle_mode_off;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    idToCheck = R.id.shuffle_mode_off;
                } else {
                    idToCheck = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = subMenu.findItem(idToCheck);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    idToCheck = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    idToCheck = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    idToCheck = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkItem = subMenu.findItem(idToCheck);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, mode, refresh, current-track and share items; anything not marked handled goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists.
                if (playlist!= null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!= null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!= null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position before expanding so refreshList can restore it when the
            // new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                {
                    String message = "";

                    // Share text prefers the service's now-playing text, unless it is the no_track
                    // string, plus the uri of a remote item; otherwise the playlist's current
                    // item; otherwise the default name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                        	if (currentItem.isRemote()) {
                        		if (message.length() > 0) {
                        			message += " ";
                        		}
                        		message += currentItem.uri;
                        	}
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            			message = listeningText(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                    	message = getString(R.string.listening_to, DefaultNames.getName(this, listeningFallbackId));
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(i);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Overrides -------------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Localised activity title used as the analytics screen name.
        return getString(R.string.Audio276271_activity_title);
    }

    /**
     * Fixed type string reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returning false leaves window colour handling to the superclass default.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent activities, from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Marks this screen as a list screen rather than a detail screen.
	 */
	@Override
	protected boolean isDetailActivity() {
	    return false;
	}

    /**
     * Delegates to the shared static helper with the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentActivityHelper.isReachable(this, "material");
    }

    /**
     * Tells the superclass to set up a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * No extra handling; the superclass handles back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission; a grant applies the stored index, and every
     * code, including ones passed to the superclass, clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;                
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;            
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions,  grantResults);
            	break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Request code 50 comes from requestSettingsPermission; with the grant the stored request
	 * moves on to the storage step, and without it the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 50) {
	        if (canWriteSettings()) {
	            if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingItemIndex);
	            }
	        } else {
	            pendingPermissionCode = -1;
	            pendingItemIndex = -1;
	        }
	    }
	    super.onActivityResult(requestCode,  resultCode,  data);
	}

    /**
     * A background colour of -1 leaves the controls' background unchanged; the foreground colour,
     * or -1, goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

	// Implementation --------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Main layout; the toolbar setup in the superclass uses it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires buttons, restores dialog and menu state, starts or builds
     * the playlist, then applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276271_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Shuffle onClick handler sets mode and colors images
            shuffleImage.setOnClickListener(this);
        }
        
        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // Repeat onClick handler sets mode and colors images
            repeatImage.setOnClickListener(this);
        }

        listView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip layout passes when only row contents change.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);


        boolean showedTrackInfo = false;
        // Saved state restores the track info fields, status text and menu flags; a restored
        // pendingTrackItem sets showedTrackInfo so the playlist loads with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A track info request was still pending
            if (pendingTrackItem != null) {
                showedTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoStartPending = false;

        // Only when the manager is idle: an expandable list is loaded from the saved file, while a
        // static list is built from the resource arrays and shown at once, its service handover
        // waiting for onServiceConnected.
        if (!Audio276271_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio276271_track_types, R.array.Audio276271_track_files);
   	        if (playlistExpandable) {
    	        needRefreshAction = true;
   		        loadPlaylist(showingTrackInfo || showedTrackInfo ? 0L : 86400000L);
            } else {
	        	// Not expandable, build the playlist from the static track lists
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276271/playlist_757573_662530_276271";
            	Playlist.PlaylistExpander expanded = expander.addTracks(this, 
                						                                       R.array.Audio276271_track_files,
	                                                                       R.array.Audio276271_track_titles,
	                                                                       R.array.Audio276271_track_descriptions,
	                                                                       R.array.Audio276271_track_types);
            	expanded.source = PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();                                                                   
                expanded.ownerClassName = getClass().getName();
            	playlist = expanded.build();
                refreshList();
            }
        } else {
            // Playlist manager is still loading
            if (savedInstanceState == null) {
               	playlistExpandable = Playlist.isExpandable(this, R.array.Audio276271_track_types, R.array.Audio276271_track_files);
            	needRefreshAction = playlistExpandable;
            }
            if (Audio276271_PlaylistManager.isExpanding(this)) {
            	showRefreshSpinner();
            }
        }

        // Make sure the volume buttons control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, container);


        // Records the current rotation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            int rotation = disp.getRotation();
            displayRotation = rotation;
        }

        // Applies theme-derived colours now; onToolbarSwatchReady may apply swatch colours later.
        applyColorTheme(-1);
	}

}
