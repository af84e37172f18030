/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) one intent
 * at a time on the service's worker thread. Each intent action is matched by string, and the
 * outcome is announced by broadcast. The static currentPlaylist holds the result shared with
 * callers: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Every status change is both
 * kept in a field and committed to private shared preferences, so other components can query
 * progress through the static helpers without binding. CANCEL is intercepted in onStartCommand on
 * the main thread, and the volatile fields carry that cancel to the worker thread.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197917_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader or saver most recently created, so a cancel or onDestroy can mark the one
     * in progress as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent. Nothing shown clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared across service instances and callers. LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;

    public Audio197917_PlaylistManager() {
        super(Audio197917_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null whenever the playlist is not read: when open was cancelled or failed (status
     * stays LOADING), when the file is stale, not found or fails with an I/O error. The status is
     * set to match.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Load the playlist from the given file
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so file age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this,fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Playlist exists. Accept it if we should or it is recent enough.
                    final long fileAge = now-playlistLoader.lastModified;
                    // A maxAge of zero or less turns the check off. A future timestamp (negative
                    // age) counts as stale. With a one-day limit of 86,400,000 ms, a file two days
                    // old (172,800,000 ms) is STALE.
                    if (maxAgeMillisecs > 0 &&
                            (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // Stale playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the playlist
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it returns whatever any instance last committed, even after
     * the service has stopped. An absent key gives UNKNOWN. valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty file name skips saving. It falls through to ERROR_SAVING
     * and an error broadcast, as an IOException from save does. Success returns early after the
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, final String fileName){
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Save the playlist to disk
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,null);
    }

    /**
     * The field is set first so broadcastError, which reads it, reports this value. commit writes
     * synchronously, so a getStatus call made after this returns sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status as its error kind, so callers set the status before
     * calling this. Null ids are left out of the extras.
     */
    private void broadcastError(final String fileName, final String playlistId){
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other query helpers, this compares only the persisted status. Each helper triggers
     * a preferences read.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress (status SAVING), so teardown does
        // not interrupt a write.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())){
            playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
                // When the intent gives no age limit, a file older than one day counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName,maxAgeMillisecs);
                    // A cancelled file is reported as CANCELLED_LOADING, not as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    } else {
                        // On success the status stays FRESH as set by loadPlaylist. On failure the
                        // NOT_LOADED broadcast carries the status explaining why: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when open was cancelled or failed.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The local copy keeps this run working on one playlist even if the static field
                // is replaced meanwhile. It also shadows the static name for the rest of the
                // branch.
                Playlist currentPlaylist = Audio197917_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null){
                    final String playlistId = currentPlaylist.id;
                    // Missing resource ids default to 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra yields null, which passes this test. savePlaylist
                    // then rejects it, reporting ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(fileName) &&
                            intent.getBooleanExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null){
                        final Resources resources = getResources();
                        if (resources != null){
                            // Expand the playlist
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the source and URL settings from the current
                                // playlist, so the expanded one keeps the same origin.
                                playlistExpander.sourceName = currentPlaylist.sourceName;
                                playlistExpander.baseUrl = currentPlaylist.baseUrl;
                                playlistExpander.baseName = currentPlaylist.baseName;
                                playlistExpander.fileExtension = currentPlaylist.fileExtension;
                                playlist = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }

                    // Check the expander execution result
                    if (playlistExpander != null && playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio197917_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    // EXPAND needs a loaded or set playlist; without one, the error broadcast
                    // carries no file name or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.SAVE".equals(action)) {
                // Also set by savePlaylist. Setting it here marks the job as saving from the
                // moment the intent is taken.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio197917_PlaylistManager.currentPlaylist, fileName);
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the queued intents.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null){
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag and the cancelled states are what the worker thread checks after load
                // or expand returns.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service; onDestroy then cancels any loader or
                // expander still active.
                stopSelf();
            }
        }
        // The super call still queues this intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
