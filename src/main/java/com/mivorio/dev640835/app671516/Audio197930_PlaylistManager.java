/*
 * Runs playlist jobs one at a time on the service's worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from four resource string arrays, and SAVE writes it to a
 * file, and each job reports its outcome by broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in a private SharedPreferences entry under "STATUS", so the static helpers
 * can check progress from any ContextWrapper without a service instance. The result is kept in a
 * static field, so EXPAND and SAVE act on whatever a prior LOAD, EXPAND or setCurrentPlaylist left
 * there. CANCEL is handled in onStartCommand on the main thread, where it can reach a job already
 * running.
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

public class Audio197930_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it is shared by every instance and outlives a single run of the service; a
	 * successful LOAD or EXPAND replaces it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last setStatus call. It is volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file handler of the latest load or save, kept so CANCEL and onDestroy can mark it
     * cancelled while it is in use.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The expander of the latest EXPAND; it is not cleared afterwards, so LOAD's cancel check
     * still looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a CANCEL intent; LOAD and EXPAND check it before they publish a result.
     */
    private volatile boolean cancelled;
    
  //---------------------------------------------------------------------------------------------

    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        // Uses the stored status rather than the field, so callers without a service instance get
        // the answer too.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

  //---------------------------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) 
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

  //---------------------------------------------------------------------------------------------

    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  //---------------------------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper context) 
    {
    	// Returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one setStatus writes to, or the stored status is
        // never seen.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) 
        {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name,
            // so only setStatus should write this key.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

  //---------------------------------------------------------------------------------------------
    
    static void setCurrentPlaylist(Playlist playlist) 
    {
        // Lets a caller supply the playlist that a later EXPAND or SAVE will work on, without a
        // LOAD.
        currentPlaylist = playlist;
    }

  //---------------------------------------------------------------------------------------------
    
    static Playlist getCurrentPlaylist() 
    {
    	return currentPlaylist;
    }

  //---------------------------------------------------------------------------------------------
    
    public Audio197930_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio197930_PlaylistManager");
    }

  //---------------------------------------------------------------------------------------------

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

  //---------------------------------------------------------------------------------------------

	@Override
    protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) 
        {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.LOAD".equals(action)) 
            {
            	// Loading Playlist
            	
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
                // An absent extra means one day; a value of 0 or less turns off the age check in
                // loadPlaylist.
                long maximumAge = intent.getLongExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the job with ERROR_LOADING and an error broadcast.
                if (filename != null && !"".equals(filename)) 
                {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null for every outcome but FRESH.
                    Playlist playlist = loadPlaylist(filename, maximumAge);
                    // The result is dropped if a cancel came in, the load was cancelled, or an
                    // expander left by an earlier EXPAND was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) 
                    {
                        if (playlist != null) 
                        {
                            if (playlist != null) 
                            {
                            	// The static playlist is replaced only here, after the cancel
                            	// checks pass; the status stays FRESH.
                            	Intent bcast = new Intent();
                            	bcast.setAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                            	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
                            	sendBroadcast(bcast);
                            }
                        }
                        else
                        {
                        	Intent bcast = new Intent();
                        	bcast.setAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        	bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status extra tells receivers why nothing loaded, for example
                        	// STALE for a file older than the maximum age versus NOT_FOUND for a
                        	// missing one.
                        	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
                        	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
                        	sendBroadcast(bcast);
                        }
                    } 
                    else 
                    {
                        // Overrides whatever status loadPlaylist left, so receivers see the cancel
                        // rather than the load outcome.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.EXPAND".equals(action)) 
            {
            	// Expanding Playlist
            	
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist playlist = null;
                // Works on a local copy so a setCurrentPlaylist call during the job cannot change
                // the source midway.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) 
                {
                    playlistID = origPlaylist.id;
                    // An absent resource extra yields 0, which names no resource, so the
                    // getStringArray calls below would throw Resources.NotFoundException.
                    int filesResID = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so SAVE_AFTER_EXPANDING with
                    // no filename still calls savePlaylist, which then sets ERROR_SAVING and
                    // broadcasts an error.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        playlist = null;
                    } 
                    else if (origPlaylist != null) 
                    {
                        Resources resources = getResources();
                        if (resources != null) 
                        {
                            // Stored in the field before expanding so onStartCommand can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (expander != null) 
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // A local reference keeps this call on the same expander even if
                                // the field is reassigned meanwhile.
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The new playlist takes its folder settings from the original.
                                currentExpander.filesFolder = origPlaylist.filesFolder;
                                currentExpander.descriptionsFolder = origPlaylist.descriptionsFolder;
                                currentExpander.titlesFolder = origPlaylist.titlesFolder;
                                currentExpander.trackTypesFolder = origPlaylist.trackTypesFolder;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } 
                    else if (playlist != null) 
                    {
                        // EXPANDED is stored before the broadcast, so a receiver reading the
                        // status sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) 
                        {
                        	Intent bcast = new Intent();
                        	bcast.setAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        	bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                        	// Receivers get the new playlist's ID; the playlist itself is reached
                        	// through getCurrentPlaylist.
                        	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        	sendBroadcast(bcast);
                        }
                        // Saving follows the broadcast, so the status then moves from EXPANDED to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) 
                        {
                            savePlaylist(playlist, filename);
                        }
                    } 
                    else if (!cancelled) 
                    {
                        // A null result without any cancel is a failure.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } 
                else 
                {
                    // EXPAND with no current playlist can only fail; the error broadcast carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.SAVE".equals(action)) 
            {
            	// Saving Playlist...
            	
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist set ERROR_SAVING and broadcast an
                // error.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } 
            else if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

  //---------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null) 
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // a job that is still running on the worker thread.
            if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.CANCEL".equals(action)) 
            {
                cancelled = true;
                if (loader != null) 
                {
                    // Marks an in-progress load or save as cancelled.
                    loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
                }
                if (expander != null) 
                {
                    expander.cancel();
                }
                // Stopping the service means intents still waiting in the queue are not handled.
                stopSelf();
            }
        }
		// The super call queues CANCEL as well, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

  //---------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() 
    {
        // An active load or save is marked cancelled on shutdown, unless the status is SAVING, in
        // which case the save is left as it is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) 
        {
            loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }
        // An expander that is running or waiting to run is cancelled so it stops on shutdown.
        if (expander != null && (expander.isRunning() || expander.isPending())) 
        {
            expander.cancel();
        }
        super.onDestroy();
    }

  //---------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maximumAge) 
	{
        Playlist playlist = null;
        // A new handler per load replaces the field, so a cancel targets the file currently being
        // read.
        loader = new Playlist.PlaylistFile();
        if (loader != null) 
        {
            try 
            {
                // The time is taken before opening, so the age is measured from the start of the
                // load.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the open is cancelled or fails, null is returned and the status stays
                // LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) 
                {
                    long age = currentTime - loader.lastModified;
                    // Example: with a one-day maximum (86,400,000 ms) and a file modified two days
                    // ago, the age is 172,800,000, which exceeds the maximum, so the status is
                    // STALE and the file is not read. A negative age, meaning a modification time
                    // in the future, also counts as stale.
                    if (maximumAge > 0 && (age < 0 || age > maximumAge)) 
                    {
                        setStatus(PlaylistStatus.STALE);
                    } 
                    else 
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } 
            catch (FileNotFoundException e1) 
            {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e2) 
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

  //---------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) 
	{
        // A missing playlist or filename fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING here also tells onDestroy not to mark this save cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) 
        {
            return;
        }
        try 
        {
            // SAVED and the broadcast happen only if save returns without an IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
        	Intent bcast = new Intent();
        	bcast.setAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	bcast.addCategory(Intent.CATEGORY_DEFAULT);
        	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(bcast);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
	
  //---------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status) 
	{
	    // The field is set first because broadcastError, often called right after, reads it.
	    this.status = status;
	    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager", MODE_PRIVATE);
	    if (preferences != null) 
	    {
	    	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) 
	        {
	            editor.putString("STATUS", status.name());
	            // commit writes synchronously, so readStatus sees the new value as soon as this
	            // returns; blocking is acceptable because jobs run on the worker thread.
	            editor.commit();
	        }
	    }
	}

  //---------------------------------------------------------------------------------------------
	
	private void broadcastError(String filename, String playlistID) 
	{
    	Intent bcast = new Intent();
    	bcast.setAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.ERROR");
    	bcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Every error broadcast carries the current status so receivers can tell failure, cancel
    	// and not-found apart; the filename and ID are added only when non-null.
    	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", this.status.name());
	    if (filename != null) 
	    {
	    	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistID != null) 
	    {
	    	bcast.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", playlistID);
	    }
	    sendBroadcast(bcast);
	}

  //---------------------------------------------------------------------------------------------

}
