/*
 * Shows a fixed list of audio tracks defined by resource arrays and lets the user play them
 * through a bound AudioService, which is driven by start intents and reports back through
 * broadcasts handled by AudioServiceReceiver. The playlist is either built directly from the
 * arrays in onCreate or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio276284_PlaylistManager, whose result broadcasts PlaylistManagerReceiver turns into a new
 * playlist field synced with the service. onStart binds the service and registers the receivers
 * and onStop undoes both, so most service calls check audioService first. Shuffle and repeat modes
 * live in shared preferences and are pushed to the playlist, the service and the indicator buttons
 * together. Track details are fetched by background tasks behind dialog 3 and shown in dialog 2,
 * with the fetched fields kept in the instance-state bundle across recreation.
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

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the transport buttons and, through
 * refreshPlaylistView, as the row click and row context-menu listener of the PlaylistAdapter.
 */
public class Audio276284 extends MivorioActivity
  implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
{
  /**
   * Returned as the analytics type and, lowercased, as the prefix in getEventName, which gives
   * "audio_event".
   */
  private static final String ACTIVITY_TYPE_NAME = "Audio";

  /**
   * Static, so one lookup object is shared by every instance of this screen; isParentReachable is
   * its only caller here.
   */
  private static ParentLookup helper = new ParentLookup();
  private static boolean active = true;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private CacheSession cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private View trackInfoView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set by onToolbarSwatchReady when the swatch supplies a primary color other than -1, and used
   * as the background of the music controls bar.
   */
  private int toolbarColor;
  // this is set if in onActivityResult we need to save the settings first
  private int pendingType = -1;
  /**
   * Row position the pending set-as action applies to; it is written and cleared together with
   * pendingType, so the pair moves as one.
   */
  private int pendingIndex = -1;
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private Toast toast = null;
  /**
   * Passed to DefaultNames.getName to build the fallback share text when no track text is
   * available.
   */
  int defaultColor = -1;
  /**
   * Starting value only; applyColorTheme replaces it from the toolbar swatch accent or the theme's
   * contrast color, and tintColor is derived from it.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService cacheService;
  /**
   * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
   * bindService is called; onStop unbinds when either is set, so a bind that has not connected yet
   * is also released, and then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set and cleared by cacheConnection; cacheService stays null until that connection fires.
   */
  private boolean cacheBound;
  /**
   * True when the track arrays need expansion through the playlist manager service; it selects the
   * load, expand and save path in onCreate, onRestart and onStop, and is kept in the saved state
   * so a recreated screen keeps the same path.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshPlaylistView or service connection that can act on it starts track 0
   * and clears it; onCreate resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * These flags gate both which context-menu entries are added and what the handlers in
   * onContextItemSelected do, so an entry acts only when its flag is set both when the menu is
   * built and when the entry is picked.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * When true the share item stays in the options menu as an always-visible action; otherwise
   * onCreateOptionsMenu removes it.
   */
  private boolean shareInMenu = false;

  /**
   * The trackInfo fields hold the text of the track-info dialog: showTrackInfo or
   * TrackInfoResultListener fill them, onPrepareDialog copies them into the views, and
   * onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose details are being fetched; non-null means a fetch is running or about to start, and
   * onCreate treats a restored non-null value like an open info dialog when choosing the playlist
   * max age.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled.
   */
  boolean showingTrackInfo;
  /**
   * Background fetch behind dialog 3, kept so the dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last asset whose descriptor could not be opened; written inside posted runnables,
   * read by differsFromLastBad when a live stream is picked, and saved and restored with the
   * instance state.
   */
  volatile String lastFailedUrl;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Created without a looper argument, so it posts to the thread that constructs the activity; the
   * runnables posted from onPrepareDialog and showTrackInfo run there after the current call
   * returns.
   */
  private final Handler handler = new Handler();
  /**
   * Toggles the current-time view on each tick so the time flashes while paused;
   * AudioServiceReceiver, PlaylistManagerReceiver and playerConnection start it for the Paused
   * state, while Preparing, Stopped, Playing and onStop stop it and force the view back to
   * visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Shows or hides according to blinkVisible and then flips it; starting from false, the
        // first tick hides the view and the second shows it again.
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * True between onRetainCustomNonConfigurationInstance, which runs during a configuration change,
   * and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Last text passed to setTrackTitle; it is saved and reapplied on recreation, and the Stopped
   * handling compares it with the no_track string to decide whether to clear the title.
   */
  private String statusText;
  /**
   * Options-menu refresh item, present only while needRefresh keeps it in the menu; null means
   * showRefreshAction must defer its work through progressPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show refresh progress that arrived before the menu existed;
   * onCreateOptionsMenu replays it, and showRefreshAction or hideRefreshAction clear it.
   */
  private boolean progressPending;
  /**
   * Whether the refresh item stays in the options menu; set when the playlist is expandable and
   * carried in the saved state.
   */
  private boolean needRefresh;
  /**
   * Rotation of the default display captured in onCreate, -1 when no display is returned.
   */
  private int displayRotation = -1;
  private boolean blinkVisible = false;

  /**
   * Polls the service once a second while playing: it copies the position into the seek bar and
   * time label and reposts itself with a 1000 ms delay only while isPlaying is true, so the chain
   * ends on pause or stop, and it also ends once onStop sets seekBar to null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, so the label shows 0:00 instead of a
          // formatted time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };


  /** Called when the activity is first created. */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    // Base onCreate runs before any of the view lookups below.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio276284_activity_title);
    // The music controls are inflated from a stub; an inflated id of -1 (View.NO_ID) lets the
    // inflated root keep its own id from the music_controls layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are cached in fields so updatePlayPauseButtons reuses them; the null checks let
    // the screen work with a layout that lacks some controls.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    // Unlike the buttons, the recycler is used without a null check. setHasFixedSize tells
    // RecyclerView that item changes do not resize the list view itself.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    // handle any info that we need to retain
    boolean gettingTrackInfo = false;
    // When restoring, gettingTrackInfo becomes true if the info dialog was showing or a fetch was
    // pending; it later forces a max age of 0 when loading the saved playlist.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
      {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status text is reapplied so the title survives recreation even before the
      // service reconnects.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      // progressPending and needRefresh come back so onCreateOptionsMenu can rebuild the refresh
      // item and its progress as they were.
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // now update UI based on current state of info
    pendingRefresh = false;
    // see if any other input has caused us to start loading
    // the playlist as we did need it
    if (Audio276284_PlaylistManager.isLoading(this))
    {
      // When the manager is already working no new request is sent; a fresh launch computes
      // expandability here, while a recreated screen keeps the value restored from the bundle.
      if (savedInstanceState == null)
      {
        // not expanding it so see if it can be
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio276284_track_types,
          R.array.Audio276284_track_files);
        needRefresh = playlistExpandable;
      }
      // Only an expansion in flight shows the refresh progress; a load in flight does not.
      if (Audio276284_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }
    else
    {
      // not loading
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio276284_track_types,
        R.array.Audio276284_track_files);
      // Expandable: the saved playlist file is requested and the list appears when PLAYLIST_LOADED
      // arrives; a PLAYLIST_NOT_LOADED answer makes the receiver start expansion instead.
      if (playlistExpandable)
      {
        needRefresh = true;
        // don't let a saved playlist expire while track info is shown
        long maxAge = 0L;
        // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, the limit used when no track info is
        // involved.
        if (!showingTrackInfo && !gettingTrackInfo)
        {
          maxAge = 24L * 60L * 60L * 1000L; // 24 hours
        }
        loadPlaylist(maxAge);
      }
      else
      {
        // Not expandable: the playlist is built synchronously from the four resource arrays, with
        // the same id the manager path uses, and is shown at once without any service round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276284/playlist_757573_662530_276284";
        Playlist.PlaylistExpander builder = expander.addTracks(this,
          R.array.Audio276284_track_files,
          R.array.Audio276284_track_titles,
          R.array.Audio276284_track_descriptions,
          R.array.Audio276284_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // just in case they were loaded from saved playlist previously
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        // Creates the adapter on this first call and restores the saved scroll position.
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showAd(this, contentAdLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 means no swatch accent yet, so applyColorTheme falls back to the theme's contrast color;
    // onToolbarSwatchReady repeats this with the real accent when it is called.
    applyColorTheme(-1);

  }


  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // The two flags stop a second bind when onStart runs again before the first bind has connected
    // or been released.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE creates the
      // service if needed, and playerConnection receives it.
      Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null,
        this, AudioService.class);
      intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
      this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, so every onStart and onStop pair registers it once.
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        this.registerAppReceiver(audioServiceReceiver, intentFilter);
      }
    }
    // register ringtone receiver
    if (setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        this.registerAppReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
		// register playlistmanager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        this.registerAppReceiver(playlistManagerReceiver, playlistFilter);
      }
		}
		// With no service reference yet, updateProgress disables the seek bar; onServiceConnected
		// calls it again once the binding completes.
		updateProgress();
  }


  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return from the stopped state an expandable playlist is refreshed by the manager's
    // status: EXPANDED re-runs expansion and SAVED reloads the file with the 24-hour limit; other
    // statuses leave the current list alone.
    if (playlistExpandable)
    {
      AdManager.refresh();
      final PlaylistStatus status = Audio276284_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }


  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Scroll position and playback index are written to preferences on every pause, so
    // refreshPlaylistView can restore them later.
    savePosition();
    retainingInstance = false;

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being torn down for a configuration change; onPause clears the
    // flag again.
    retainingInstance = true;
     return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public void onSaveInstanceState(final Bundle state)
  {
    super.onSaveInstanceState(state);
    // The pending item is written only while a fetch is running; otherwise the key is absent and
    // onCreate reads null.
    if (pendingTrackInfoItem != null)
    {
      state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    state.putString("LastBad7Html", lastFailedUrl);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing with its view; otherwise
    // TrackInfoScrollY is not written and onCreate restores its default of 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null)
      {
        trackInfoScrollY = scroller.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressPending);
    state.putBoolean("NeedRefreshAction", needRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving, so a save in flight is
    // not doubled.
    if (playlistExpandable)
    {
      if (!Audio276284_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
    }
    // A running cache sync is cancelled so it does not touch views after the screen stops.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The blink is stopped and the time label forced visible so it is not left hidden when the
    // screen comes back.
    if (blinker != null)
    {
      blinker.stop();
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    if (serviceBound || bindRequested)
    {
      this.unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      this.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      this.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
		if (playlistManagerReceiver != null)
		{
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    // just in case app goes away before next time
    trackTitleView = null;
    seekBar = null;
    // Collapses any refresh progress and clears progressPending, so a pending request does not
    // carry over into the next start.
    hideRefreshAction();
  }

  /**
   * The playlist is handed over through a static setter before the intent starts the manager,
   * which writes it to Audio276284_playlist.json; the PLAYLIST_SAVED answer is received but leads
   * to no action here.
   */
  private void savePlaylist()
  {
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.SAVE", null,
			this, Audio276284_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
      "Audio276284_playlist.json");
		Audio276284_PlaylistManager.setCurrentPlaylist(playlist);
    this.startService(intent);
  }

  /**
   * Asks the manager to read Audio276284_playlist.json with an age limit in milliseconds from the
   * caller, 86,400,000 on a normal start and 0 while track info is involved; the answer arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.LOAD", null,
      this, Audio276284_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
      "Audio276284_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    this.startService(intent);
  }

  /**
   * A playlist shell carrying only id, source, modes and owner goes into the manager's static
   * slot, the four array resource ids travel in the intent, and SAVE_AFTER_EXPANDING asks for the
   * result to be written to the same file. The refresh progress stays up until PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio276284_PlaylistManager.class);
    Playlist.PlaylistExpander builder = (new Playlist.PlaylistExpander(this));
    builder.id = "Audio276284/playlist_757573_662530_276284";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    // restore previous state so we don't potentially shuffle
    // it twice
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio276284_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio276284_track_files);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio276284_track_titles);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio276284_track_descriptions);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio276284_track_types);
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
      "Audio276284_playlist.json");
    intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    showRefreshAction();
  }

  private void savePosition()
  {
    if (layoutManager != null)
    {
      // Example: a single row taller than the screen is never completely visible, so the call
      // returns NO_POSITION (-1) and row 0 is stored instead; commit below writes synchronously to
      // this activity's private preferences.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      // if nothing completely visible then still save first item
      if (pos == RecyclerView.NO_POSITION)
      {
        pos = 0;
      }
      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null)
      {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", pos);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Returns true if we intend to use the same playlist as is in the audio service
   */
  private boolean isPlayingPlaylist()
  {
    // Also false when either side is missing, so callers that gate service commands on this need
    // no separate null check of audioService.
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.isSameAs(servicePlaylist))
      {
        return true;
      }
    }
    return false;
  }

  // hands the given playlist to the audio service, keeping the service's current track
  private void syncServicePlaylist(final Playlist newPlaylist)
  {
    // When the service has no playlist it simply receives the new one. Otherwise, if the content
    // already equals ours only the playback state is copied; if it differs and is not the same
    // playlist as the new one, the method returns without touching the service. Callers pass the
    // playlist field itself.
    if (audioService != null && newPlaylist != null)
    {
      Playlist activePlaylist = audioService.getPlaylist();
      if (activePlaylist != null)
      {
        Playlist.reset();
        if (!activePlaylist.contentEquals(playlist))
        {
          if (!activePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // The service's index is kept when its item is the service's current item; otherwise
          // that item is searched in the new list, first as an item, then by uri. Example: service
          // index 3 but its current track is row 5 of the new list gives 5; -1 leaves the new
          // list's own index.
          int currentTrack = activePlaylist.getCurrentIndex();
          if (currentTrack == -1 ||
            !AudioItem.isSameTrack(activePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              currentTrack = newPlaylist.indexOf(serviceItem);
              if (currentTrack == -1)
              {
                // try lookup by uri
                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else
            {
              currentTrack = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrack))
          {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The new list takes the service's playback state whenever the service already had a
        // playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      // startPosition is reset to 0 every time a playlist is handed to the service; the same pair of
      // steps appears wherever setPlaylist is called.
      audioService.startPosition = 0;
    }
  }


  @Override
  public void onClick(final View v)
  {
    if (v != null)
    {
      int id = v.getId();
      // Play hands our playlist to the service unconditionally and starts it at our current index,
      // 0 when there is no playlist, replacing whatever list the service held.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is playing our playlist the command goes to it; otherwise only the
        // local selection moves and the list redraws, and nothing starts playing.
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // SEQUENTIAL switches to SHUFFLE, and any mode other than SEQUENTIAL switches back to
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // sync up preference, view, service and playlist
        Playlist.RepeatMode mode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with its own toast.
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          }
          break;

          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
          break;

          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          }
          break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Applies the mode to our playlist, the service's playlist, the indicator and the preference, in
   * that order; the preference is what getShuffleMode reads back first.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    // sync up playlist, service, view, and preference
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // Choosing SHUFFLE reorders at once; choosing SEQUENTIAL only changes the mode field here.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null ?
      audioService.getPlaylist() : null);
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service list is reshuffled only when hasSameOrder reports a different order from
        // ours, or when there is no local playlist at all.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences audioPreferences =
      getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
    if (audioPreferences != null)
    {
      SharedPreferences.Editor editor = audioPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu callers pass null so the change is silent; the indicator buttons pass the toast text.
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * Repeat mode goes to the service, our playlist, the indicator and the preference; unlike
   * shuffle, no reordering is involved.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    // sync up service, playlist, view, and preference
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences audioPreferences =
      getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
    if (audioPreferences != null)
    {
      SharedPreferences.Editor editor = audioPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * Reads REPEAT_MODE, OFF when absent; Enum.valueOf either returns a constant or throws
   * IllegalArgumentException, so the fallback chain below runs only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences audioPreferences =
      getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
    if (audioPreferences != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(
        audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default; a stored name
   * that is not a ShuffleMode constant throws from valueOf.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences audioPreferences =
      getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
    if (audioPreferences != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(
        audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * SHUFFLE keeps the current drawable and paints it in the accent color; SEQUENTIAL and any other
   * mode reset the shuffle drawable with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    final ImageButton shuffleButton =
      (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (shuffleMode)
      {

        case SEQUENTIAL:
        {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SHUFFLE:
        {
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default:
        {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable but
   * in the accent color, which is what tells it apart from OFF with its inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    final ImageView repeatButton =
      (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ONE_TRACK:
        {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ALL_TRACKS:
        {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default:
        {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }

  /**
   * The first call creates the adapter with this activity as its three listeners and the row
   * layout; later calls only swap the playlist into the existing adapter.
   */
  private void refreshPlaylistView()
  {
    if (playlistView != null)
    {
      if (playlistView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio276284);
        playlistView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      final SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
      if (pref != null)
      {
        // The scroll target is listIndex written by savePosition, 0 on first use.
        int index = pref.getInt("listIndex", 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(index);
        }
      }
      // If the playlist or the service is still missing the flag stays set, and onServiceConnected
      // acts on it instead.
      if (pendingRefresh && playlist != null && audioService != null)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // only apply the new one if stopped, or paused on another playlist
        if (audioService.isStopped() ||
          audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
        pendingRefresh = false;
      }

    }
  }

  @Override
  public void onItemClick(final int index)
  {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (index >= 0)
    {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry carries the row position as its item id and the action as its group id (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int index)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(index) == true)
      {
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
          menu.setHeaderTitle(item.title);
          // Track info is offered only for a real item; a null item gets the generic header and no
          // info entry.
          menu.add(6, index, 0,
            R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry also requires a phone radio, the same check setAsRingtone repeats.
        if (ringtoneAllowed && isPhoneAvailable())
        {
          menu.add(1, index, 0,
            R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
          menu.add(2, index, 0,
            R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
          menu.add(3, index, 0,
            R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
          menu.add(4, index, 0,
            R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    boolean result = false;
    // The item id is the row position set when the menu was built; NO_POSITION goes straight to
    // super.
    int position = menuItem.getItemId();
    if (position != RecyclerView.NO_POSITION)
    {
      int groupId = menuItem.getGroupId();
      switch(groupId)
      {
        // For groups 1 to 3 the system write-settings permission is obtained first, then storage
        // permission; the group number travels on as pendingType and as the permission request
        // code. These cases report the item handled even when their flag is off.
        case 1: // set ringtone
        {
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(1, position);
            }
            else
            {
              requestWriteSettingsPermission(1, position);
            }
          }
        }
        result = true;
        break;

        case 2: // set notification sound
        {
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(2, position);
            }
            else
            {
              requestWriteSettingsPermission(2, position);
            }
          }
        }
        result = true;
        break;

        case 3: // set alarm sound
        {
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionAndSet(3, position);
            }
            else
            {
              requestWriteSettingsPermission(3, position);
            }

          }
        }
        result = true;
        break;

        case 4: // share
        {
          if (shareAllowed)
          {
            // Share builds plain text from the row's track via getNowPlayingText; an empty result
            // falls back to listening_to with the default name.
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem audioTrack = playlist.getItem(position);
              if (audioTrack != null)
              {
                String title = getNowPlayingText(audioTrack);
                if (title.length() == 0)
                {
                  title = getString(R.string.listening_to,
                    DefaultNames.getName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
        }
        result = true;
        break;

        // Only records the item and opens progress dialog 3; onPrepareDialog for that dialog
        // starts the actual fetch.
        case 6: // track info
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              boolean shoutcast = item.source.isLiveStream();
              pendingTrackInfoItem = item;
              showDialog(3);
            }
          }
        }
        result = true;
        break;

        // cache actions
        case 11: // download and play
        {
          // Download and play: a bound cache service is called directly, otherwise the cache
          // service is started with a DOWNLOAD intent carrying the uri and AUTOPLAY true; live
          // streams and non-downloadable items are skipped.
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              if (item.isDownloadable() && !item.source.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.download(item.uri, false, true);
                }
                else
                {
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
        }
        result = true;
        break;

        case 12: // download
        {
          // Same routes as download and play, but with autoplay false in both.
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              if (item.isDownloadable() && !item.source.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.download(item.uri, false, false);
                }
                else
                {
                  Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", item.uri);
                  intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
        }
        result = true;
        break;

        case 13: // cancel download
        {
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        result = true;
        break;

        case 14: // play track
        {
          // Groups 14 and 15 both play the row through playTrack.
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
        }
        result = true;
        break;

        case 15: // play now
        {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
        }
        result = true;
        break;

        case 16: // pause
        {
          // Pause and stop act only on the row that is current in the playlist the service is
          // playing; other rows are left alone, and auto play is turned off before the command is
          // sent.
          if (audioService != null && playlist != null)
          {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (samePlaylist)
            {
              if (playlist.isCurrentIndex(position))
              {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                  new Intent(audioService.getPauseAction(),
                    null,
                    this, audioService.getClass());
                this.startService(intent);
              }
            }
          }
        }
        result = true;
        break;

        case 17: // stop
        {
          if (audioService != null && playlist != null)
          {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (samePlaylist)
            {
              if (playlist.isCurrentIndex(position))
              {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                  new Intent(audioService.getStopAction(),
                    null,
                    this, audioService.getClass());
                this.startService(intent);
              }
            }
          }
        }
        result = true;
        break;

        case 18: // reset
        {
          if (audioService != null && playlist != null)
          {
            boolean needButtonRefresh;
            // Reset on the row the service is playing seeks to 0 and clears its cache progress;
            // any other row only has its cache progress cleared, which needs the cache service.
            // The list redraws only when something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              // cache entry must be reset as well
              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              needButtonRefresh = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(position), 0);
              needButtonRefresh = true;
            }
            else
            {
              needButtonRefresh = false;
            }
            if (needButtonRefresh)
            {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        result = true;
        break;

        case 19: // delete from cache
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteItem(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        result = true;
        break;

        default:
          // Unknown groups return super's result directly rather than through result.
          return super.onContextItemSelected(menuItem);
      }
    }
    else
    {
      result = super.onContextItemSelected(menuItem);
    }
    return result;
  }


  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
    // return the grant is rechecked rather than read from resultCode; with it the pending action
    // continues to the storage step, without it the pending pair is cleared.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingType != -1 && pendingIndex != -1)
        {
          requestStoragePermissionAndSet(pendingType, pendingIndex);
        }
      }
      else
      {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
      final String[] permissions,
      final int[] grantResults)
  {
    // The request code is the pending type: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
    // TYPE_ALARM, and an empty grantResults array counts as a denial. Example: notification sound
    // on row 4 gives pendingType 2, pendingIndex 4, request code 2, and on grant setAsRingtone(4,
    // TYPE_NOTIFICATION).
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2:
      {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3:
      {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;

    }
    // The pending pair is cleared after every result, granted or not, including codes passed to
    // super.
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
    // With shareInMenu the share item is forced to always show in the action bar with the share
    // icon; otherwise it is taken out of the menu.
    if (shareInMenu)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
		}
		else
		{
			menu.removeItem(R.id.share);
		}
    // The refresh item exists only when needRefresh; a progress request made before the menu was
    // built is replayed here through showRefreshAction.
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    // Before each display the submenu item matching the stored mode is checked; unknown repeat
    // values map to the off item.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId;
        switch (getRepeatMode())
        {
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
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }


  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // Refresh saves the scroll position first, then re-expands the playlist from its
        // resources.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
      }
      result = true;
      break;

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      result = true;
      break;

      case R.id.shuffle_mode_off:
      {
        // The shuffle entries leave result false, so the call also reaches super.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;

      // Repeat entries act only when a playlist exists; without one result stays false and super
      // handles the item.
      case R.id.repeat_mode_off:
      {
        // sync up service, playlist, view, and preference
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
      }
      break;

      case R.id.repeat_mode_single:
      {
        // sync up service, playlist, view, and preference
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
      }
      break;

      case R.id.repeat_mode_all:
      {
        // sync up service, playlist, view, and preference
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
      }
      break;

      case R.id.goto_current_track:
      {
        // Shows the no-current-track toast in every case.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      result = true;
      break;

      case R.id.share:
      {
        String nowPlayingText = "";
        // Share prefers the service's now-playing text unless it is empty or the no_track
        // placeholder, and appends the uri of a remote item; example: text T on remote uri U gives
        // listening_to(T), a space, then U. Without a service track, the playlist's current item
        // goes through getNowPlayingText, which already wraps its result.
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem ai = audioService.getCurrentItem();
          if (ai != null && ai.isRemote())
          {
            if (nowPlayingText.length() > 0)
            {
              nowPlayingText += " ";
            }
            nowPlayingText += ai.uri;
          }
        }
        else if (playlist != null)
        {
          // see if we can use track listed as playing in playlist
          if (playlist.getCurrentIndex() != -1)
          {
            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.listening_to,
            DefaultNames.getName(this, defaultColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
      }
      result = true;
      break;


      default:
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      // Fills the info view from the trackInfo fields; each section's heading, divider and text
      // are all shown when its field is non-empty and all hidden otherwise.
      case 2: // TRACK_INFO_DIALOG
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tv;
          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null)
          {
            // An empty or null title shows the track_has_no_title string.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              tv.setText(trackInfoTitle);
            }
            else
            {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroller != null)
              {
                // The scroll is posted so it runs after the view has laid out the new text;
                // ScrollView clamps scrollTo to the content height, so scrolling earlier could
                // stop short.
                scroller.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
      break;

      // Each time dialog 3 is shown a new fetch starts here. Live streams are queried for metadata
      // unless their uri equals lastFailedUrl, in which case the empty result is shown without a
      // request.
      case 3: // GETTING_TRACK_INFO_DIALOG
      {
        final AudioItem item = pendingTrackInfoItem;
        if (item != null)
        {
          final boolean shoutcast = item.source.isLiveStream();
          if (shoutcast)
          {
            if (differsFromLastBad(item.uri))
            {
              pendingTrackInfoItem = item;
              AudioLoader.Listener loadDelegate = new AudioLoaderListener(this, item);
              TrackInfoFetchTask trackInfoFetchTask =
                new TrackInfoFetchTask(loadDelegate);
              trackInfoTask = trackInfoFetchTask;
              trackInfoFetchTask.execute(item.uri);
            }
            else
            {
              showTrackInfo(item, LoadResult.empty());
            }
          }
          else
          {
            // local track
            pendingTrackInfoItem = item;
            TrackInfoListener loadDelegate = new TrackInfoResultListener(this, item);
            // An asset is opened as a file descriptor, with the playlist folder prefixed when it
            // is set; example: folder "music" and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset())
            {
              AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(loadDelegate);
              trackInfoTask = assetTrackInfoTask;
              try
              {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                {
                  // add folder to path
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                assetTrackInfoTask.execute(assetFileDescriptor);
              }
              catch (final IOException e)
              {
                // On failure the fetch state is dropped, and the remembered uri, the dialog
                // removal and the toast are posted so they run after this prepare call has
                // returned.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null)
                {
                  final AudioItem faultItem = item;
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      lastFailedUrl = faultItem.uri;
                      removeDialog(3);
                      Toast.makeText(Audio276284.this,
                        "Unable to obtain track info.",
                        Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else
            {
              // Other local tracks hand the uri straight to LocalTrackInfoTask.
              LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(loadDelegate);
              trackInfoTask = localTrackInfoTask;
              localTrackInfoTask.execute(item.uri);
            }

          }
        }
        else
        {
          // No pending item: the dialog is removed from a posted runnable, and lastFailedUrl is
          // cleared.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                lastFailedUrl = null;
                removeDialog(3);
                Toast.makeText(Audio276284.this,
                  "Error obtaining track info: check to make sure a valid track should be playing currently.",
                  Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
      break;
    }

  }


  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;

    switch (id)
    {
      // The info view is inflated for each created dialog and kept in trackInfoView so
      // onPrepareDialog and onSaveInstanceState can reach its children; OK and cancel both clear
      // showingTrackInfo.
      case 2: // TRACK_INFO_DIALOG
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      break;

      case 3: // GETTING_TRACK_INFO_DIALOG
      {
        // Cancelling aborts the running fetch and removes the dialog, so the next showDialog(3)
        // creates it again and starts a new fetch; with no task set, cancel only dismisses it.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        result = dialog;
      }
      break;


      default:
      {
        result = super.onCreateDialog(id);
      }
      break;
    }

    return result;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Any running fetch is cancelled and the item and service references are dropped.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }


  /**
   * Maps RingtoneManager types to labels used in toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(final int type)
  {
    String result = null;

    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
      {
        result = getString(R.string.alarm_sound);
      }
      break;

      case RingtoneManager.TYPE_NOTIFICATION:
      {
        result = getString(R.string.notification_sound);
      }
      break;

      case RingtoneManager.TYPE_RINGTONE:
      {
        result = getString(R.string.ringtone);
      }
      break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return result;
  }

  /**
   * The same click listener serves both buttons and tells them apart by its which argument; the
   * cancel listener covers back presses and outside touches.
   */
  private void showConfirmDialog(final String message,
    final DialogInterface.OnClickListener clickListener,
    final DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener).create().show();
  }

  private void requestWriteSettingsPermission(final int type, final int position)
  {
    // Recorded first so onActivityResult can resume the action after the settings screen returns.
    pendingType = type;
    pendingIndex = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Opens the system screen for this package with request code 50, the code
              // onActivityResult watches for.
              intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
              startActivityForResult(intent, 50);
            }
            break;

            // The negative button and any other value discard the pending action.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
            {
              pendingType = -1;
              pendingIndex = -1;
            }
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(final DialogInterface dialog)
        {
          pendingType = -1;
          pendingIndex = -1;
        }
      });

  }

  private boolean canWriteSettings()
  {
    boolean result = true;
    // Before API 23 (M) writing settings is an install-time permission, so true is returned
    // without a check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Make sure we have permission to write to external storage
   * before allowing a set operation to occur
   */
  private void requestStoragePermissionAndSet(final int type, final int position)
  {
    // Recorded so onRequestPermissionsResult knows which row and type to set.
    pendingType = type;
    pendingIndex = position;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale( this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user asynchronously; after the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(final DialogInterface dialog, final int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Uses pendingType, set from type above, as the request code.
                ActivityCompat.requestPermissions(Audio276284.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingType);
              }
              break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingType = -1;
                pendingIndex = -1;
              }
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(final DialogInterface dialog)
          {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }

    }
    else
    {
      // Permission already held: the set runs immediately and the pending pair is cleared.
      switch (type)
      {
        case 1:
        {
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case 2:
        {
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case 3:
        {
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        }
        break;

        default:
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * for ringtones a phone radio, with a toast for each failure. When all pass, SetRingtoneService
   * receives the item, the playlist folder and the type, and reports through the broadcasts
   * SetRingtoneReceiver listens for.
   */
  private void setAsRingtone(final int position, final int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = (playlist.isValidIndex(position) ?
          playlist.getItem(position) : null);
        if (item != null)
        {
          if (item.source.isLiveStream())
          {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getTypeName(type)),
              Toast.LENGTH_LONG).show();
          }
          else
          {
            if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
              this.startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }


  /**
   * The local index is set first, then the item is read from the adapter at the same index; with
   * no adapter item nothing is sent. The service gets our playlist, start position 0 and auto play
   * off, then a PLAY intent carrying the index.
   */
  private void playTrack(final int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(index) : null);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Nulling the cached title view makes the next updateProgress push the service's
        // now-playing text into the title.
        trackTitleView = null;
        // If the service is not bound yet the play intent doubles as the bind intent and
        // onServiceConnected refreshes the display; otherwise the display is refreshed now.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateProgress();
        }
      }
    }
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
   * items, and wraps any non-empty result in listening_to. Example: title T, artist A, no album,
   * year Y gives listening_to("T (A, Y)"); no item gives "".
   */
  private String getNowPlayingText(final AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.isRemote())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        // With no title, the uri is used, or "" if there is none. Only a non-empty result is
        // wrapped in listening_to.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
        else
        {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }


  /**
   * False for a null uri, so a live stream without a uri shows the empty result instead of
   * fetching.
   */
  private boolean differsFromLastBad(final String uri)
  {
    return (uri != null && !uri.equals(lastFailedUrl));
  }

  /**
   * Requires the bound cache service and a non-empty uri, then checks whether a file exists at the
   * cache path.
   */
  private boolean hasCachedFile(final String uri)
  {
    return cacheService != null && uri != null && uri.length() > 0
      && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Looks the view up on first use and reuses it afterwards; the total-time setter below works the
   * same way.
   */
  private void setCurrentTimeText(final String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(final String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * One Toast is reused, so quick successive messages replace its text instead of queueing
   * separate toasts.
   */
  private void showToast(final String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showRefreshAction()
  {
    // Expands the refresh item's action view as the progress indicator; without the item the
    // request is stored in progressPending.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else
    {
      // show it once the menu item exists
      progressPending = true;
    }
  }

  /**
   * progressPending is cleared whether or not the item exists, so a deferred request is dropped
   * too.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void updatePlayPauseButtons(final boolean playing)
  {
    // Pause is shown only when playing and the service is playing our playlist; after this one of
    // the two buttons is visible and the other gone.
    boolean showPause = playing && isPlayingPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Fetch state is cleared at once so a new request can start, while the dialog swap and field
   * updates are posted to the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final LoadResult loadResult)
  {
    // reset pending state here so we can get more info
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          String newline = System.getProperty("line.separator");
          // A null or empty result shows only the item title and no stream section.
          if (loadResult == null || loadResult == LoadResult.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            trackInfoTitle = item.title;
            // The song title follows a blank line: "T" + separator + separator + "S".
            if (loadResult.getSongTitle().length() > 0)
            {
              trackInfoTitle += newline + newline + loadResult.getSongTitle();
            }
            trackInfoShoutcast = "";
            // The stream section lists online or offline status, then current and unique
            // listeners, peak, max and bitrate, each followed by a line separator except the last.
            trackInfoShoutcast +=
              (loadResult.online != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)) + newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
              newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, loadResult.bitrate);
          }
          // Stream results carry no artist, album or year, so onPrepareDialog hides those
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);   // TRACK_INFO_DIALOG
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Static nested listener holding an explicit owner reference; it fills the info fields from a
   * TrackInfo or blanks them when null, clears the fetch state and shows dialog 2.
   */
  static final class TrackInfoResultListener implements TrackInfoListener {
      final Audio276284 owner;
      final AudioItem item;
      TrackInfoResultListener(final Audio276284 owner, final AudioItem item) {
          this.owner = owner;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
          owner.removeDialog(3);
          owner.pendingTrackInfoItem = null;
          owner.trackInfoTitle = item.title;
          if (null != trackInfo) {
              owner.trackInfoArtist = trackInfo.artist;
              owner.trackInfoAlbum = trackInfo.album;
              owner.trackInfoYear = trackInfo.year;
          } else {
              owner.trackInfoArtist = "";
              owner.trackInfoAlbum = "";
              owner.trackInfoYear = "";
          }
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;

          owner.trackInfoTask = null;
          owner.showDialog(2);
      }
  }

  /**
   * Returns true unless the device reports that it has no phone radio
   */
  private boolean isPhoneAvailable()
  {
    // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as no
    // radio.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static String getEventName()
  {
    // Gives "audio_event".
    return ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
  }

  /**
   * Synchronizes the cache state of the playlist's items with the player
   * and refreshes the list when anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute; doInBackground reads the activity's playlist and services from
     * the worker thread.
     */
    Audio276284 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean doRefresh;
      if (activity.playlist != null && activity.cacheService != null)
      {
        // Both cache preferences are read once at the start of each run.
        boolean autoDelete = CachePreferences.isAutoDelete();
        boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          // When the service is playing another playlist, AudioItem.empty() is compared against
          // every row instead of the service's item.
          if (playingThisPlaylist)
          {
            currentItem = activity.audioService.getCurrentItem();
          }
          else
          {
            currentItem = AudioItem.empty();

          }
          int playlistSize = activity.playlist.size();
          doRefresh = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; i < playlistSize && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem;
                cacheItem = activity.cacheService.getItem(uri);
                // a completed entry whose file is gone is no longer complete
                if (cacheItem.complete && !(autoDelete && activity.hasCachedFile(uri)))
                {
                  activity.cacheService.setComplete(uri, false);
                  doRefresh = true;
                }
                CacheItem.CacheState status =
                  cacheItem.state;
                // With auto download on, a QUEUED entry for a downloadable, non-live item is
                // handed to the cache service, which updates and broadcasts asynchronously.
                if (autoQueue && status == CacheItem.CacheState.QUEUED)
                {
                  // queue this item-- updates cache asynchronously and
                  // will broadcast change for it to update UI
                  if (item.isDownloadable() && !item.source.isLiveStream())
                  {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING ||
                  status == CacheItem.CacheState.STREAMING) &&
                  (!playingThisPlaylist || !isCurrent))
                {
                  // A row still marked PLAYING or STREAMING that is not the service's current
                  // track is set to STOPPED.
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  doRefresh = true;
                }
              }
              // The current row's cache state follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (playingThisPlaylist && isCurrent)
              {
                // also synchronize info about paused/playing here
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    doRefresh = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    doRefresh = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  doRefresh = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the completion check runs.
          int playlistSize = activity.playlist.size();
          doRefresh = false;
          for (int i = 0; i < playlistSize && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)
                && activity.cacheService.getItem(uri).complete
                && !(autoDelete && activity.hasCachedFile(uri)))
              {
                activity.cacheService.setComplete(uri, false);
                doRefresh = true;
              }
            }
          }
        }
      }
      else
      {
        doRefresh = false;
      }
      // True means at least one cache entry changed during this run.
      return new Boolean(doRefresh);
    }

    @Override
    protected final void onCancelled()
    {

    }

    @Override
    protected final void onPostExecute(final Object result)
    {
      final boolean doRefresh = (Boolean) result;
      // The list redraws only when something changed and the task was not cancelled.
      if (!isCancelled())
      {
        if (doRefresh)
        {
          if (activity.playlistView != null)
          {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the five service broadcasts listed there and unregistered in onStop;
   * TRACK_CHANGED arrives but leads to no change.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is dropped unless the service is playing this screen's playlist, which
      // also covers a missing service.
      if (!isPlayingPlaylist())
      {
        // ignore events for a playlist other than ours
        return;
      }
      if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
        intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE extra is ignored.
        if (stateName == null)
        {
          return;
        }
        AudioService.PlaybackState playbackState;
        try
        {
          playbackState = AudioService.PlaybackState.valueOf(stateName);
        }
        catch (IllegalArgumentException e)
        {
          return;
        }
        switch (playbackState)
        {
          // Preparing shows the service's title, switches to the pause button, stops the blink and
          // rewinds the seek bar to 0.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null)
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

          }
          break;

          case Stopped:
          {
            // The seek bar is looked up again when the field is null, as it is after onStop.
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null)
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared unless it already shows the no_track placeholder.
            if (statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
          }
          break;

          case Playing:
          {
            // Playing restarts the one-second progress polling through updateProgress.
            updateProgress();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null)
            {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          break;

          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
              blinker.start();
            }
          }
          break;

          default:
            break;
        }
        // Every parsed state redraws the list so the rows show the new state.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action))
      {
        // Ignored until updateProgress has found the seek bar.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder; a non-empty text while stopped becomes
        // empty unless the title already shows the placeholder, matching the Stopped handling.
        if (nowPlaying == null || nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
        {
          // a stopped player keeps the title cleared
          if (statusText != null &&
            !statusText.equals(getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action))
      {
        // ERROR shows the service's message in the title line.
        String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receiver for handling ringtone set broadcasts
   *
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    /**
     * Registered for the two SetRingtoneService results; neither branch changes anything on
     * screen.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Receiver for handling playlist manager intents
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
			String action = intent.getAction();
      // The replace decision is taken before the field is swapped, so it compares the service's
      // list with the old playlist; it stays true only when a service exists and has no playlist
      // or the same one, which is why the calls inside the later branch need no null check.
      if ("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean replaceServicePlaylist = true;
        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          replaceServicePlaylist = false;
        }
        // load up with these values in case not preserved in playlist
        // during save or load
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio276284_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
					// The loaded playlist replaces ours, takes the preference modes, is synced
					// into the service and shown, and is saved again so the file matches.
					playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // make sure new version is saved
          savePlaylist();
				  if (replaceServicePlaylist)
				  {
					  audioService.setPlaylist(playlist);
					  audioService.startPosition = 0;
				  }
          updateProgress();
          // Restarts the blink when the service is paused on this playlist.
          if (audioService != null && isPlayingPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null)
            {
              blinker.start();
            }
          }
        }
      }
			else if ("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// set up the playlist from its sources if it couldn't be loaded
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
        // Handled like a load but without the extra save, since the expand request already asked
        // for one, and without the blink; the refresh progress is hidden even when no playlist
        // came back.
        boolean replaceServicePlaylist = true;
        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          replaceServicePlaylist = false;
        }
        // load up with these values in case not preserved in playlist
        // during save or load
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio276284_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
					playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
				  if (replaceServicePlaylist)
				  {
					  audioService.setPlaylist(playlist);
					  audioService.startPosition = 0;
				  }
        }
        hideRefreshAction();
      }
			else if ("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
      else if ("com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // A STATUS extra that is not a PlaylistStatus constant name is ignored.
          PlaylistStatus errorState;
          try
          {
            errorState = PlaylistStatus.valueOf(status);
          }
          catch (IllegalArgumentException e)
          {
            return;
          }
          // Only ERROR_EXPANDING leads to action: it ends the refresh progress.
          switch (errorState)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshAction();
            }
            break;

            default:
            {
            }
            break;
          }
        }
      }
		}
		
	}

  /**
   * Receiver for handling cache service intents
   *
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
  }

  /**
   * statusText is recorded even when the view is missing, so saved state and the Stopped checks
   * see the latest text.
   */
  private void setTrackTitle(final String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  private void updateProgress()
  {
    // The seek bar is looked up on every call, which also restores the field after onStop nulled
    // it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The bar is enabled only while the service is playing our playlist and disabled otherwise.
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // Max is the service's duration, so positions from getPosition and POSITION_CHANGED map
          // directly onto the bar.
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the cached view is null, as after
          // playTrack or onStop.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // A duration of -1 shows 0:00 as the total.
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // clear any position left over from a previous track
          seekBar.setProgress(0);
        }
        // Replaced on each call; only user drags seek, and only while the service still plays our
        // playlist, though the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStopTrackingTouch(final SeekBar seekBar)
          {

          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(final SeekBar seekBar,
            final int progress,
            final boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isPlayingPlaylist())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Returns the title for this class
   * that shows up in the ActionBar
   * as well as being the name we report in
   * analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    // The same string is set as the toolbar title in onCreate.
    return getString(R.string.Audio276284_activity_title);
  }

  @Override
   protected String getActivityTypeForAnalytics()
  {
    return ACTIVITY_TYPE_NAME;
  }


  @Override
  protected void onToolbarSwatchReady(int primary, int accent)
  {
    // A primary of -1 means no color; the accent is passed through, where -1 selects the theme
    // fallback.
    if (primary != -1)
    {
      toolbarColor = primary;
      LinearLayout musicControls
        = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(accent);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    // audio_main holds the recycler, the controls stub and the other views looked up in this
    // class.
    setContentView(R.layout.audio_main);
  }

  private void applyColorTheme(int accent)
  {
    // With accent -1 and no toolbar_theme attribute, accentColor keeps its previous value.
    if (accent == -1)
    {
      // see if we have a theme defined that should override
      // a default color
      int toolbarTheme = ThemeUtils.getAttrResourceId(Audio276284.this,
        R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        // use color from theme
        int themeId = ThemeUtils.getPrimaryColor(Audio276284.this,
          toolbarTheme);
        accentColor = ThemeUtils.getContrastColor(themeId);
      }
    }
    else
    {
      accentColor = accent;
    }
    // make adjustments for colored themes
    tintColor = accentColor;
    // With a toolbar theme the inactive tint comes from the theme primary and the accent; without
    // one it equals the accent. Transport buttons, title and times use accentColor, the shuffle
    // and repeat indicators tintColor, until the indicator updates recolor active modes.
    int toolbarTheme = ThemeUtils.getAttrResourceId(Audio276284.this,
      R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      // if embedded theme found, then adjust tint based on
      // its style
      int themeId = ThemeUtils.getPrimaryColor(Audio276284.this,
        toolbarTheme);
      tintColor = ThemeUtils.getInactiveColor(themeId, accentColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
    {
      title.setTextColor(accentColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null)
    {
      time.setTextColor(accentColor);
    }
    // also apply to prev and next buttons
    ImageView view = (ImageView) findViewById(R.id.prev);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(accentColor);
    }
  }

  /**
   * Connection to the audio service, used to sync the player
   * with this activity's playlist.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(final ComponentName name,
      final IBinder service)
    {
      // The binder is cast to ServiceBinder and the service read from its reference; the bound
      // flag, the progress display and the blink follow from it.
      audioService = ((ServiceBinder<AudioService>) service).serviceReference.get();
      serviceBound = true;
      updateProgress();
      if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (blinker != null)
        {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        // if null or empty, not running so we can just use our own
        if (serviceList == null || serviceList.size() == 0)
        {
          // An idle service takes our playlist, starting fresh with startPosition 0 and auto play off.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else
        {
          // If the service already holds the same playlist, the activity adopts the service's
          // instance and points the adapter at it, so index changes by either side show in both; a
          // different playlist in the service is left running.
          if (playlist.isSameAs(serviceList))
          {
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter =
              (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        // A refresh request that waited for the service plays track 0 now.
        if (pendingRefresh)
        {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());

    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };


  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(final ComponentName name,
      final IBinder service)
    {
      cacheService = ((ServiceBinder<AudioCacheService>) service).serviceReference.get();
      cacheBound = true;
      // Asks the cache service to save to Audio276284_cache.dat right after connecting.
      cacheService.requestSave("Audio276284_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
      cacheBound = false;
      // cacheSession is cleared together with the bound flag.
      cacheSession = null;
    }
  };

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Returns the full class names of the activities
   * that count as parents of this one.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared ParentLookup with the "material" argument.
    return helper.isReachable(this, "material");
  }


  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

}
