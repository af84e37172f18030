package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles intents one at a time on a worker thread. The status is also written to
 * shared preferences so other components can read it through the static getStatus, and the
 * playlist is kept in a static field that outlives each service instance.
 */
public class Audio197919_PlaylistManager extends IntentService {

    // preferences
    public static final String PLAYLIST_MANAGER_STATUS_PREFS_NAME = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager";
    /**
     * setStatus stores the enum name under this key and getStatus parses it with valueOf, so
     * renaming a PlaylistStatus constant makes an already stored value fail to parse.
     */
    private static final String PLAYLIST_MANAGER_STATUS_PREF_KEY = "STATUS";

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // tasks
    private volatile Playlist.PlaylistFile loader;
    /**
     * These are volatile because onHandleIntent assigns them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistExpander expander;

    // actions
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.CANCEL";

    // broadcasts
    public static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.ERROR";

    // extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS";

    // set when a cancel action is received
    private volatile boolean cancelled;

    // playlist
    private static Playlist playlist;
    /**
     * The playlist is static so it survives the service stopping itself once its queue is empty.
     */
    static Playlist getPlaylist() { return playlist; }
    static void setPlaylist(Playlist playlist) {
        Audio197919_PlaylistManager.playlist = playlist;
    }


    // methods

    /**
     * Initialise
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handle intents
     *
     * @param intent an intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before any work starts, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used when the caller sends no
                // max-age extra.
                final long defaultMaxAge = 24 * 60 * 60 * 1000; // 1 day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns because a cancelled read
                    // still returns. The loader is marked CANCELLED by onStartCommand, and the
                    // expander may be one left from an earlier expand.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // the user cancelled the playlist load
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

                    } else if (playlist != null) {
                        // there is valid data in the playlist
                        if (playlist != null) {
                            // the playlist was loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast goes out, so
                            // receivers that call getPlaylist see the new value.
                            setPlaylist(playlist);

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // no valid data in the playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the read failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }

                } else {
                    // no file name to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This takes a local copy of the static field, so a setPlaylist call during
                // expansion does not change the playlist being expanded.
                Playlist unexpandedPlaylist = playlist;

                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist != null) {

                    // The id is kept so the error broadcasts below can name the playlist.
                    String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Callers must supply all four array ids. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts skips the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist.id);

                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and title, so the
                                // remaining metadata is copied across here.
                                expander.description = unexpandedPlaylist.description;
                                expander.copyright = unexpandedPlaylist.copyright;
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }

                    // This catches a cancel that arrived while expand or build was running.
                    if ((expander != null) && expander.isCancelled()) {
                        // the user cancelled the expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);


                        if (expandedPlaylist != null) {
                            // the playlist was expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with loading, the playlist is published before the broadcast is
                            // sent.
                            setPlaylist(expandedPlaylist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast. savePlaylist then overwrites
                        // the status with SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylistId);
                    }

                } else {
                    // valid unexpanded playlist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // save the playlist to file
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This saves the current static playlist. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // nothing to do here; cancelling is handled in onStartCommand()
            }
        }

    }

    /**
     * Load a playlist
     *
     * @param filename the playlist file
     * @param maxAge maximum content age
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        try {
            // The loader is assigned to the field before read, so onStartCommand can mark it
            // CANCELLED during the read.
            loader = new Playlist.PlaylistFile();
            if (loader != null) {
                // The time is taken before the read, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed read leaves the status unchanged and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // A maxAge of 0 or less disables the age check. A negative age, meaning the
                    // timestamp is after now, counts as stale. Example: with maxAge 86,400,000 and
                    // age 90,000,000, the status becomes STALE and null is returned.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Save a playlist to file
     *
     * @param playlist the playlist to save
     * @param filename the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // create the loader
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // The SAVED broadcast is sent only after save returns without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the status, so that interested parties can read it and adapt to it
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcasts read it. commit() writes synchronously, so
        // getStatus sees the new value as soon as this returns.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets a stored status value, so that it can be read and adapted to.
     *
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_MANAGER_STATUS_PREF_KEY)) {
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(
                        PLAYLIST_MANAGER_STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Repeat latest status, with error messaging
     *
     * @param filename the playlist file, if any
     * @param playlistId the playlist id, if any
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // The status sent is the latest one stored, so callers set it before calling this.
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Quick check if expansion in progress
     *
     * @param context a context used to read the stored status
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted value, which keeps its last written state after the
        // service stops.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Quick check if loading or expanding in progress
     *
     * @param context a context used to read the stored status
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Quick check if saving or expanding in progress
     *
     * @param context a context used to read the stored status
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an IntentService instance.
     */
    public Audio197919_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio197919_PlaylistManager");
    }

    /**
     * Override onStartCommand so as to be able to intercept incoming intents
     * in order to act on cancel requests straight away
     *
     * @param intent an intent
     * @param flags start flags, one of: 0, START_FLAG_REDELIVERY, START_FLAG_RETRY
     * @param startId the ID of this start request or task
     * @return a constant representing the desired behaviour in the event of termination
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would see it only
            // after the current task finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy follows the stop and cancels any expander that is still waiting or
                // running.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which does nothing
        // for cancel.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, but a read or write in any other state
        // is.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
