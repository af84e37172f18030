/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast. Every step also records a PlaylistStatus in private
 * SharedPreferences, which other components poll through the static helpers at the end. Loading
 * reads a PlaylistFile and rejects it when older than a maximum age. Expanding builds a new
 * playlist from four string-array resources on top of the static current playlist. Saving writes
 * that current playlist. Cancel intents are caught in onStartCommand on the main thread and flag
 * the running storage or expander, which the worker checks after each step.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197923_PlaylistManager extends IntentService
{
	// ====================================================================================================================
	// Constants
	
	private static final String PREFS_NAME 							= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager";
	
	// Actions::IN
	public static final String ACTION_LOAD 							= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE 							= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND 						= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL 						= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.CANCEL";

	// Extras::IN
	public static final String EXTRA_FILENAME 						= "com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME";
	/**
	 * Long value; when absent, loading uses one day, and zero or a negative value turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 				= "com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 					= "com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 					= "com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 			= "com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 			= "com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * An empty filename turns this off; a missing filename leaves it on, and savePlaylist then
	 * reports ERROR_SAVING for the null name.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts::OUT
	private static final String BROADCAST_PLAYLIST_LOADED 			= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED 			= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 		= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist id when the failing step knows it.
	 */
	private static final String BROADCAST_ERROR 					= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.ERROR";
	/**
	 * Sent when a load ends without a playlist; EXTRA_STATUS tells the cause.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 		= "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Extras::OUT
	public static final String EXTRA_PLAYLIST_ID 					= "com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS 						= "com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS";
	
	// ====================================================================================================================
	// Fields

	private volatile PlaylistStatus status 							= PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * cancelled while the worker may be using it.
     */
    private volatile Playlist.PlaylistFile storage 				= null;
    private volatile Playlist.PlaylistExpander expander 			= null;

    /**
     * The shown code sets this only to true, so once a cancel arrives, every later load or expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled								= false;

    // ====================================================================================================================
	// Current playlist
	
    private static Playlist currentPlaylist							= null;

    /**
     * Static, so the playlist outlives a single service instance and is shared by expand and save
     * requests.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	// ====================================================================================================================

	public Audio197923_PlaylistManager() {
		super("Audio197923_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Storage is marked cancelled unless the status is SAVING, so a save still running at
		// destroy time is left alone.
		if (status != PlaylistStatus.SAVING && storage != null && 
			(storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// ====================================================================================================================
	// Request commands
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist;
		String filename;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name gives ERROR_LOADING; with a null name the error broadcast
				// carries no filename.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and takes precedence, so a
					// playlist read before the cancel is dropped.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				        Intent broadcastIntent;
						if (playlist != null) {
					        broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only here; the status stays FRESH
							// as loadPlaylist set it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Stale, missing or unreadable playlist
				        Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING
						// when the file reports failure without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Playlist expand operates on the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// The id is captured now so error broadcasts can name the source playlist even
				// when no expanded one is built.
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Get the playlist generation array resource ids
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Note that !"".equals(null) is true, so only an empty string disables saving
					// here.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources appResources = getResources();
						if (appResources != null) {
							// Stored in the field before expanding, so a cancel in onStartCommand
							// or onDestroy can reach it mid-run.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = appResources.getStringArray(filesResId);
								String[] titles = appResources.getStringArray(titlesResId);
								String[] descriptions = appResources.getStringArray(descsResId);
								String[] types = appResources.getStringArray(typesResId); 
								Playlist.PlaylistExpander playlistExpander = expander;
								// The expanded playlist inherits type, flags, mode and expandMode
								// from the source playlist.
								playlistExpander.type = playlist.type;
								playlistExpander.flags = playlist.flags;
								playlistExpander.mode = playlist.mode;
								playlistExpander.expandMode = playlist.expandMode;
								expanded = playlistExpander
										.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// An expander cancellation wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
					        Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs in the same worker call after the EXPANDED broadcast, so a save
						// failure arrives as a separate error broadcast.
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else if (!cancelled) {
						// Generic failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Reached only when the cancelled flag is clear; if it was set, the branch
						// above already sent the error, and this avoids a second broadcast.
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist - show an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand
		    }
		}
	}
	
	// ====================================================================================================================
	// Load/save functions

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel acts while the worker
		// is busy; the intent still goes to super and is queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stops the service once the queued work ends; onDestroy then cancels anything still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				// The clock is read before open, so the age is measured from the request, not from
				// the end of opening.
				long timestamp = System.currentTimeMillis();
				storage.open(this, filename);
				// A cancelled or failed open returns null and leaves the status unchanged.
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = timestamp - storage.lastModified;
					// Example: maxAgeMillis 86,400,000 and a file modified two days earlier gives
					// an age of 172,800,000, which is over the limit, so the status is STALE and
					// null is returned. A negative age, where the file time is ahead of the clock,
					// is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A NOT_FOUND result reaches the caller as a PLAYLIST_NOT_LOADED broadcast, not an
				// error broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) 
    {
		boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel request target this save.
			storage = new Playlist.PlaylistFile(playlist);
			if (storage == null) {
				// This return skips the error broadcast below.
				return;
			}
			try {
				storage.save(this, filename);
		        // SAVED is recorded before the broadcast, so listeners that read the status see
		        // the finished state.
		        setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers bad arguments and a failed write alike.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

	// ====================================================================================================================
	// Preferences - status

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// readStatus sees the new value before the broadcast that follows.
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", newStatus.name());
				statusEditor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so the broadcast reports the failure state.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

    /**
     * Reads the stored status rather than the field, so any component holding a ContextWrapper can
     * check it without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
   		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
   		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The value was stored with name(), so valueOf turns it back into the same constant;
			// with no stored key the result stays UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
}
