/*
 * A background service that loads, expands and saves one playlist in response to intents with
 * LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome by broadcast. onHandleIntent
 * handles requests one at a time on the worker thread, while onStartCommand sees CANCEL first on
 * the calling thread and flags the running loader or expander. The playlist being worked on sits
 * in a static field shared through getPlaylist and setPlaylist, and EXPAND and SAVE act on
 * whatever a LOAD, an EXPAND or setPlaylist last left there. Each status change is also written to
 * private shared preferences, so the static readStatus helpers can query progress without a
 * service instance.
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

public class Audio197924_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; EXPAND reads it as its input, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the calling thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and not cleared again, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio197924_PlaylistManager() {
		super("Audio197924_PlaylistManager");
		// This initial value lives only in memory; nothing is written to preferences until
		// setStatus is first called.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * With maxAge at or below zero the age check is skipped. If the loader reports cancelled or
	 * failed after open, null is returned without a status change, so the caller's LOADING stays
	 * in place. FileNotFoundException is caught before IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		
		Playlist playlist = null;
		
		// Try to load the playlist from the given file
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not count toward the age.
				long loadTime = System.currentTimeMillis();
				loader.open(this, playlistFile);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check age, if requested
					if (maxAge > 0) {
						long age = loadTime - loader.lastModified;
						// Example: loadTime 10000, lastModified 4000 and maxAge 5000 give an age
						// of 6000, which is over the limit, so the result is STALE and null. A
						// negative age, from a file dated in the future, is also treated as stale.
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						}
						else {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						// Load irrespective of age
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}

	// Reads the last status stored in the shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
			"com.mivorio.dev640835.app671516.Audio197924.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching storage. On success PLAYLIST_SAVED is broadcast with the filename. The
	 * loader field is replaced, so a later CANCEL reaches this save's loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist to the specified filename
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				loader = new Playlist.PlaylistFile(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						
						// Send a broadcast message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
						
					}
					catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows it in each caller.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save status in shared preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, which each caller sets just before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers read the stored status, not a live instance; if the service stops while
	 * EXPANDING, the stored value stays EXPANDING until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion still in progress; a save is left to finish
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		}
		// Cancels an expansion that is pending or running.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override	
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
				// When the extra is absent the maximum age defaults to one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Three sources are checked because a CANCEL may set the flag, the loader
					// state or the expander while loading is in progress.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// Send a broadcast message
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Send a broadcast message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING if the loader failed without an exception.
							broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);						
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				// A local copy of the static field, so a concurrent setPlaylist does not change
				// the input part way through.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					
					// All four resource ids must be supplied; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which is not equal to "", so the flag can still
					// be true; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else
					if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								expander.description = unexpandedPlaylist.description;
								expander.creator = unexpandedPlaylist.creator;
								expander.image = unexpandedPlaylist.image;
								expander.annotation = unexpandedPlaylist.annotation;
								playlist = expander.expand(files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before success so a cancelled expansion is never
					// reported as EXPANDED.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send a broadcast message
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs on the same worker thread right after, so the status
							// moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE uses the static playlist, so it needs an earlier LOAD, EXPAND or
				// setPlaylist; a null playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else
			if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, on the calling thread, so that it
		// takes effect while onHandleIntent is still busy
		
		boolean cancel = false;
		if (intent != null) {
			String action = intent.getAction();
			cancel = "com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.CANCEL".equals(action);
			if (cancel) {
				// The flag is read by onHandleIntent after loading and before expanding.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels the loader and
				// expander.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
