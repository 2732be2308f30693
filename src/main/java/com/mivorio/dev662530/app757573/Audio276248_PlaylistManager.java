/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it. Intents are handled one at a time on the service's worker
 * thread, where onHandleIntent picks the LOAD, EXPAND or SAVE branch by action. Every step records
 * a PlaylistStatus through updateStatus in both a field and shared preferences, and reports its
 * outcome by broadcast. The static current playlist is the state shared between the branches: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it, so one of LOAD or setCurrentPlaylist must
 * come first. A CANCEL intent is acted on in onStartCommand, before the work queue, so it can
 * reach a loader or expander still running.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//==========================================================================================
// Class PlaylistManager 
// 
// A service class to load, expand and save Playlist instances.
//==========================================================================================

public class Audio276248_PlaylistManager extends IntentService {

    //----------------------------
    //--- Private static fields
    //----------------------------

    private static Playlist currentPlaylist;

    //---------------------------
    //--- Private non-static fields
    //---------------------------

    private volatile PlaylistStatus             status     = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean                    cancelled  = false;
    /**
     * Holds the loader most recently created by loadPlaylist or savePlaylist, so that
     * onStartCommand and onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader    loader     = null;
    /**
     * Created by the EXPAND branch and kept after expansion finishes, so onStartCommand and
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistExpander  expander   = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio276248_PlaylistManager() {
        super("Audio276248_PlaylistManager");
    }

    //----------------------------
    //--- Package static methods
    //----------------------------

    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance and outlives a destroyed service while the
        // process lives; null until a LOAD, EXPAND or setCurrentPlaylist stores a playlist.
        return currentPlaylist;
    }

    //---------------------------
    //--- Private methods
    //---------------------------

    private Playlist loadPlaylist(String name, long maxPlaylistAgeMilliSecs) {

        Playlist playlist = null;

        // A new loader per call replaces the field, so a later cancel acts on this load and not on
        // an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before the load, and the loader's timestamp is compared
                // against it below.
                long now = System.currentTimeMillis();
                loader.load(Audio276248_PlaylistManager.this, name);

                // If the open is cancelled or fails, the playlist stays null. A cancelled open
                // leaves the status at what the caller set, LOADING. A failed open records
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: a file stamped 90,000,000 ms ago with the default maximum of
                    // 86,400,000 gives STALE, and the playlist is not read; a stamp 1,000 ms ago
                    // gives FRESH.
                    long age = now - loader.timestamp;

                    // A maximum of zero or less turns the age check off. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    if ((maxPlaylistAgeMilliSecs > 0) &&
                            ( (age < 0) || (age > maxPlaylistAgeMilliSecs) )) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Age is OK
                        playlist = loader.read(Audio276248_PlaylistManager.this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the one below it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null after a stale, missing, failed or cancelled load; the caller tells these cases
        // apart through the status field.
        return playlist;
    }

    //---------------------------
    //--- Package methods
    //---------------------------

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the same preferences file and key that updateStatus writes, so any context in the
        // app can check progress without a bound service; UNKNOWN when nothing has been recorded.
        PlaylistStatus recordedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;
        preferences = context.getSharedPreferences(
                "com.mivorio.dev662530.app757573.Audio276248.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // Enum valueOf throws IllegalArgumentException if the stored string matches no
                // constant.
                recordedStatus = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return recordedStatus;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    //---------------------------
    // Private methods
    //---------------------------

    private void savePlaylist(Playlist playlist, String name) {

        // Gathers invalid input and I/O failure so that both end in the single error path at the
        // bottom.
        boolean errorWhileSaving = false;

        // A null playlist or a null or empty name records ERROR_SAVING directly, without SAVING
        // first.
        if ((playlist == null) || (name == null) || (name.equals(""))) {
            errorWhileSaving = true;
        } else {

            // Recording SAVING before the loader exists stops onDestroy from cancelling this save.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(Audio276248_PlaylistManager.this, name);
                    // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
                    // throwing.
                    updateStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();

                    saved.setAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", name);
                    sendBroadcast(saved);

                } catch (IOException e) {
                    e.printStackTrace();
                    errorWhileSaving = true;
                }
            }
        }
        if (errorWhileSaving) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies the status field, so the error broadcast carries ERROR_SAVING.
            broadcastError(name, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {

        // The field is set first because broadcastError reads it right after many calls to this
        // method.
        status = newStatus;
        SharedPreferences preferences;

        preferences = getSharedPreferences(
                "com.mivorio.dev662530.app757573.Audio276248.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in other code sees the new value once
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, because its current name becomes the STATUS extra;
     * the filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent error = new Intent();

        error.setAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            error.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID",
                    playlistID);
        }
        sendBroadcast(error);
    }

    //---------------------------
    // Package methods
    //---------------------------

    static boolean isExpanding(ContextWrapper context) {
        // The helpers below read the persisted status, not the instance field, so they need no
        // running service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus recordedStatus = readStatus(context);
        return ( (recordedStatus == PlaylistStatus.LOADING)  ||
                (recordedStatus == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus recordedStatus = readStatus(context);
        return ( (recordedStatus == PlaylistStatus.SAVING)  ||
                (recordedStatus == PlaylistStatus.EXPANDING) );
    }

    //-------------------------------------------
    // Class Service
    //-------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled.

        if ((status != PlaylistStatus.SAVING) && (loader != null))   {
            // The loader is cancelled by setting its state directly, while the expander goes
            // through its own cancel method.
            if ( (loader.isPending()) || (loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if ((expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent triggeringIntent) {

        Intent resultIntent;
        String       action;
        String       fileName;
        String       playlistToExpandID;
        int          playlistToExpandTrackFilesResID;
        int          playlistToExpandTrackTitlesResID;
        int          playlistToExpandTrackDescriptResID;
        int          playlistToExpandTrackTypesResID;
        boolean      saveAfterExpanding;


        if (triggeringIntent != null) {
            action = triggeringIntent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.LOAD".equals(action)) {

                // Recorded before the extras are read, so pollers see LOADING at once, even if the
                // filename then turns out to be missing.
                updateStatus(PlaylistStatus.LOADING);

                fileName = triggeringIntent.getStringExtra(
                        "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
                // The default of 24*60*60*1000 is 86,400,000 ms, one day; a value of zero or less
                // disables the age check in loadPlaylist.
                long maxAgeMillisecs = triggeringIntent.getLongExtra(
                        "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000);

                // A missing or empty filename is reported as ERROR_LOADING, with no load
                // attempted.
                if ((fileName == null) || ("".equals(fileName))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation takes precedence over the result, so the outcome is reported as
                    // cancelled even when a playlist came back.
                    if (
                            (cancelled) ||
                                    ((loader != null) && (loader.isCancelled())) ||
                                    ((expander != null) && (expander.isCancelled()))) {


                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (loadedPlaylist!= null) {

                        if (loadedPlaylist != null) {
                            resultIntent = new Intent();

                            resultIntent.setAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            resultIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
                                    fileName);
                            sendBroadcast(resultIntent);
                        }

                    } else {
                        // Playlist not loaded

                        Intent broadcast = new Intent();

                        broadcast.setAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                }

            } else if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.EXPAND".equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps this expansion on one playlist even if setCurrentPlaylist
                // runs meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    playlistToExpandID = playlistToExpand.id;

                    // All four IDs default to 0 and are passed unchanged to getStringArray, so
                    // callers must supply real string-array resource IDs.
                    playlistToExpandTrackFilesResID = triggeringIntent.getIntExtra(
                            "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    playlistToExpandTrackTitlesResID = triggeringIntent.getIntExtra(
                            "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    playlistToExpandTrackDescriptResID = triggeringIntent.getIntExtra(
                            "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    playlistToExpandTrackTypesResID = triggeringIntent.getIntExtra(
                            "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    fileName = triggeringIntent.getStringExtra(
                            "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a null filename with the flag set still selects
                    // saving; savePlaylist then rejects the name and records ERROR_SAVING.
                    saveAfterExpanding = (
                            (!("".equals(fileName))) &&
                                    (triggeringIntent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false)));


                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion started ends the intent here, before
                    // any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(playlistToExpandTrackFilesResID);
                                String[] trackTitles = resources.getStringArray(playlistToExpandTrackTitlesResID);
                                String[] trackDescriptions = resources.getStringArray(playlistToExpandTrackDescriptResID);
                                String[] trackTypes = resources.getStringArray(playlistToExpandTrackTypesResID);

                                // The expander receives only the ID and title in its constructor,
                                // so the other metadata is copied over before expand builds the
                                // new playlist.
                                expander.annotation = playlistToExpand.annotation;
                                expander.info = playlistToExpand.info;
                                expander.creator = playlistToExpand.creator;
                                expander.image = playlistToExpand.image;
                                expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand is reported as
                    // cancelled and not as a finished expansion.
                    if ((expander != null) && (expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandID);

                    } else if (expandedPlaylist != null) {

                        updateStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist!= null) {
                            resultIntent = new Intent();

                            resultIntent.setAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(
                                    "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(resultIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandID);
                    }

                } else {
                    // Current playlist is null
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither an ID nor a filename is known at this point, so the error broadcast
                    // carries only the status.
                    broadcastError(null, null);
                }

                //--------- SAVING

            } else if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist records SAVING again for a valid playlist and name; this earlier
                // call makes the status visible while the filename is still being read.
                updateStatus(PlaylistStatus.SAVING);

                fileName = triggeringIntent.getStringExtra(
                        "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");

                // With no current playlist, savePlaylist records ERROR_SAVING and broadcasts the
                // error.
                savePlaylist(currentPlaylist, fileName);

            } else if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Handle interruption via ACTION_CANCEL

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
        // reach a load or expansion still running on the worker thread.
        if (intent != null) {
            if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly, and loadPlaylist and the LOAD branch
                    // then see it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to IntentService and queued; when onHandleIntent
        // reaches it, that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
