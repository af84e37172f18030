/*
 * Loads, expands and saves one playlist in the background, one queued intent at a time, and
 * reports each outcome by broadcast. Each step records a PlaylistStatus in a volatile field and
 * also in private SharedPreferences under "STATUS", so other components can poll it through
 * readStatus and the is… helpers. The working playlist sits in a static field: a successful load
 * or expand replaces it, and expand and save read it, so those two only succeed after a load or a
 * setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand, which sets the cancelled
 * flag, marks the active file or expander cancelled and stops the service; onHandleIntent checks
 * these afterwards to choose a cancellation broadcast.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197922_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a destroyed service instance; replaced by a successful load or expand
	 * and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by CANCEL in onStartCommand and read by onHandleIntent, hence volatile; nothing
	 * resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; onDestroy reads it to spare a running save, and the error
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each loadPlaylist or savePlaylist call so cancellation can reach the file
	 * operation in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio197922_PlaylistManager() {
		
		super(Audio197922_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
		
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// Interrupt any running file operation unless the playlist is being saved
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		
		// Interrupt expansion
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms is one day; loadPlaylist
				// treats zero or a negative value as no age limit.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				
				// A missing or empty filename skips loading and reports ERROR_LOADING, carrying
				// the filename as sent, which may be null.
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Unless cancelled, broadcast the outcome of the load; otherwise send a cancellation event.
					
					if (!(cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {

						// On failure the broadcast carries the status loadPlaylist left behind,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null) { // If playlist was loaded successfully then broadcast its success...
		
							setCurrentPlaylist(playlist);
							broadcastPlaylistLoaded(true, filename);
		
						} else // ...otherwise broadcast the error
							broadcastPlaylistLoaded(false, filename);
						
					} else { //... otherwise broadcast cancellation

						// Cancellation is reported as an error broadcast whose status is
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so the rest of this branch works on one playlist even if
				// the static field is replaced meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;

				if (unexpandedPlaylist != null) {

					String playlistId = unexpandedPlaylist.id;
					// An absent extra yields 0, and getStringArray below then throws
					// Resources.NotFoundException, which this method does not catch.
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);					
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
	
					// A null filename passes the empty check, so the flag can be true with no
					// name; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
	
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);

					} else if (unexpandedPlaylist != null) {

				        Resources resources = getResources();

				        if (resources != null) {

							// The expander gets the id and title here; author, description,
							// category and image URL are copied from the unexpanded playlist
							// below.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

							    playlistExpander.author = unexpandedPlaylist.author;
							    playlistExpander.description = unexpandedPlaylist.description;
							    playlistExpander.category = unexpandedPlaylist.category;
							    playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;

								// The four arrays are passed in this order; the built playlist
								// becomes the current one only if the expander was not cancelled
								// meanwhile.
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// A null expander counts as not cancelled, and with no expanded playlist it
					// ends in ERROR_EXPANDING, unless the cancelled flag has already reported it.
					if (playlistExpander == null || !playlistExpander.isCancelled()) { // If NOT cancelled..

						if (expandedPlaylist != null) { // .. then check if playlist expanded successfully

							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								currentPlaylist = expandedPlaylist;
								broadcastPlaylistExpanded(expandedPlaylist.id);
							}

							// savePlaylist moves the status on to SAVED or ERROR_SAVING, so a save
							// afterwards overwrites EXPANDED.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);

						} else if (!cancelled) { // .. otherwise broadcast the error

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
					} else { // ..otherwise broadcast cancellation

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand
			}		
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL can act
	 * while an earlier intent is still being handled; the CANCEL intent is still queued and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;

				// Interrupt file loading or saving
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			
				// Interrupt expansion
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Called without a start id, so the service stops whatever else is queued, and
				// onDestroy runs its own interruption checks.
				stopSelf();

			}
		}

	    return super.onStartCommand(intent, flags, startId);	
	}
	
	/**
	 * Returns null on any outcome other than a fresh file, leaving the reason in status: STALE,
	 * NOT_FOUND or ERROR_LOADING, or LOADING when open ends failed or cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
			try {
				
				// Taken before open, so time spent opening is not counted in the file's age.
				long now = System.currentTimeMillis();

				playlistFile.open(this, filename);

				if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {

					// Example: with a limit of 86,400,000 ms and lastModified 90,000,000 ms before
					// now, age exceeds the limit, so the status becomes STALE and null is
					// returned.
					long age = now - playlistFile.lastModified;
					
					// A timestamp in the future (negative age) counts as stale
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						
					} else
						setStatus(PlaylistStatus.STALE);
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
	 * saveFailed starts true, so invalid input and an IOException both fall through to one
	 * ERROR_SAVING report.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saveFailed = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null)
				try {
					
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The success broadcast goes out before saveFailed is cleared, so a broadcast
					// exception would skip the error report too.
					broadcastPlaylistSaved(filename);
					saveFailed = false;

				} catch (IOException e) {

					e.printStackTrace();
				}
		}

		if (saveFailed) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus elsewhere sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(boolean loaded, String filename) {
		
		Intent intent = new Intent();
		
		if (loaded)
			intent.setAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_LOADED");
		else {

			intent.setAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			// Only the not-loaded broadcast carries the status; the loaded one sends just the
			// filename.
			intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());
		}
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(String id) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", id);

		sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(intent);
	}
	
	/**
	 * The status is always included, while filename and playlist id are added only when non-null,
	 * so receivers must handle either extra being absent.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", filename);

		if (id != null)
			intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID", id);

		sendBroadcast(intent);
	}
}
