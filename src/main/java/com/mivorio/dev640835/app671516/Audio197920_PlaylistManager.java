/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, reporting each outcome as a broadcast and tracking progress in a status held both
 * in a field and in shared preferences. LOAD opens a file through a Playlist.PlaylistFile and
 * checks its age before reading it, EXPAND builds a new playlist from four string-array resources
 * with a Playlist.PlaylistExpander, and SAVE writes the current playlist out. The current playlist
 * is a static field that a successful load or expand sets and later requests read. A CANCEL start
 * is handled at once in onStartCommand, marking the active store and expander so the worker can
 * abort.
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

public class Audio197920_PlaylistManager extends IntentService {
	
	/**
	 * Key under which setStatus writes the status name and getStatus reads it back.
	 */
	private static final String STATUS_PREF = "STATUS";
		
	/**
	 * Volatile because onDestroy runs on the main thread and reads it, while onHandleIntent writes
	 * it through setStatus on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance: an EXPAND or SAVE handled by a later instance
	 * works on what an earlier LOAD or EXPAND stored.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load and each save, so a cancel always targets the most recent file
	 * operation.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true here, by a CANCEL start; onHandleIntent checks it between steps.
	 */
	private volatile boolean cancelled;
	
	public Audio197920_PlaylistManager() {		
		super("Audio197920_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If we're saving the playlist, we allow that save to complete.
		// However if we're in the middle of loading OR we're expanding, then we can
		// safely cancel that operation and return. So, we need to handle cleanup under those conditions.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// Save or Load of playlist is in progress, so cancel it
			if (playlistStore.isLoading() || playlistStore.isSaving()) {
				// Writing CANCELLED is how the worker thread learns to stop; isCancelled() on the
				// store is checked after open and after loading.
				playlistStore.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}
		// Expansion is in progress, so cancel it
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		// Now finish resource cleanup ...
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a request that is already running instead of waiting behind it; the CANCEL
			// intent is still queued and lands in the empty branch of onHandleIntent.
			if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.CANCEL".equals(action)) {
				// Any service start, where the action is to cancel, will be processed here.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}			
		}
		// Commands other than cancel are queued for onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			
			// Load a playlist
			if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
				// Defaults to one day; a value of zero or less turns off the age check in
				// loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel operation may have been requested while processing
					// If so, we abort any new action ... we could still have valid data in the playlist though!
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null && playlist != null) {
							// Notify any listeners about the completed load
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so listeners can tell why nothing was loaded.
							playlistNotLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}			
					} else {
						// Load has presumably been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}						
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				// A local copy of the static current playlist, read once so the rest of this
				// branch works on one consistent object.
				Playlist currentPlaylist = Audio197920_PlaylistManager.getCurrentPlaylist();				
				// Generally, there should always be a currentPlaylist when doing an expand
				// But just in case ...
				if (currentPlaylist != null) {					
					String playlistId = currentPlaylist.id; 
					// Each missing resource id defaults to 0, which is not a valid resource id, so
					// getStringArray throws when a caller leaves one out; all four extras are
					// required.
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrRId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesRId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					
					// A cancel operation may have been requested while processing
					// If so, we abort any new action!
					if (cancelled) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {					
						if (currentPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and title,
								// and the lines below copy category, source, location and version
								// so the expanded playlist keeps them.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descrs = resources.getStringArray(descrRId);
									String[] types = resources.getStringArray(typesRId);
									playlistExpander.category = currentPlaylist.category;
									playlistExpander.source = currentPlaylist.source;
									playlistExpander.location = currentPlaylist.location;
									playlistExpander.version = currentPlaylist.version;
									expandedPlaylist = playlistExpander.expand(files, titles, descrs, types).build();
								}
							}					
						}
					}
					// Checked after expand, because onStartCommand or onDestroy can cancel the
					// expander on the main thread while expand is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expand has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {						
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								playlistExpandedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							
							// The save runs only after the expanded playlist has been made current
							// and its broadcast has been sent.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}	
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}	
					}														
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}													
			} else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				this.savePlaylist(Audio197920_PlaylistManager.getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.CANCEL".equals(action)) {
				// NOP here -- see comments in onStartCommand()
			}
		}
	}
	
	/**
	 * Reads the status saved in preferences, so other components can query progress without
	 * reaching the service; it returns UNKNOWN if no status was ever stored, and valueOf throws if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = context.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains(STATUS_PREF)) {
			theStatus = PlaylistStatus.valueOf(sPrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}
	
	/**
	 * The field is set before the preferences write so that any broadcast sent after this call
	 * reports the new status; commit writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		this.status = theStatus;
		SharedPreferences sPrefs = this.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor prefsEditor = sPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF, theStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before open, so the time spent opening the file does not add to its age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long diff = now - playlistStore.lastModified;
					// With the one-day default of 86,400,000 ms, a file last modified 90,000,000
					// ms ago gives diff above the limit and is STALE, so it is not read; a
					// modification time in the future gives a negative diff and is also treated as
					// stale.
					if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it, so
				// a missing file is reported as NOT_FOUND rather than a generic load error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The new store wraps the playlist being written, and replacing the field points later
			// cancel requests at this save.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Notify any listeners about the completed save
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
				// Returning here skips the error status and broadcast at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);		
	}
	
	private void broadcastError(String filename, String id) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands when the error is reported, so listeners can tell a cancel
		// from a failure.
		playlistErrorIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			playlistErrorIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(playlistErrorIntent);		
	}
	
	/**
	 * Static and unsynchronized; it is written on the service's worker thread and can be read from
	 * other threads through getCurrentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
}
