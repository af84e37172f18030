/*
 * Runs playlist loading, expansion and saving as queued background work and keeps the resulting
 * playlist in one static field that the rest of the package reads through getPlaylist. Each
 * request arrives as an intent whose action picks a branch in onHandleIntent, and results go out
 * as broadcasts carrying the filename, playlist id or status. Loading reads a saved file and
 * accepts it only if it is younger than a maximum age. Expanding builds a full playlist from four
 * string-array resources, taking id, title, description, file name and category from the current
 * static playlist, and saving writes a playlist to a named file. Every step records its state in
 * private shared preferences so other components can poll it, while a cancel intent marks the
 * working loader and expander from the main thread.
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

/**
 * Provides a Singleton accessible from anywhere
 * 
 * saves the full, expanded playlist in a Singleton which can be accessed from anywhere via Audio197918_PlaylistManager.getPlaylist();
 * loads playlist persisted data if it exists
 * expands a non-persisted playlist into a playlist from resources
 * saves a playlist to playlist persisted data
 */
public class Audio197918_PlaylistManager extends IntentService
{
	// actions
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.CANCEL";
	// extras
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// response extras to broadcasts
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID";
	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.ERROR";

	// static playlist is globally accessible
	private static Playlist playlist = null;

	// working
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last stored in preferences; broadcastError and the not-loaded broadcast
	 * read this field, so a status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio197918_PlaylistManager()
	{
		super("Audio197918_PlaylistManager");
	}

	/**
	 * @return reference to the full playlist singleton
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Returns a playlist only when the file opens without cancellation or failure and passes the
	 * age check; otherwise returns null, leaving the reason in the status (STALE, NOT_FOUND,
	 * ERROR_LOADING) or, for a cancelled or failed open, leaving the LOADING status set by the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// Captured before the open, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				// will throw FileNotFoundException if file can't be opened
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					if (maxAgeMilliseconds > 0)
					{
						long age = now - loader.lastModified;
						// A negative age means the file's modification time is later than now and
						// is treated as stale. For example, with a one-day maximum of 86,400,000
						// ms, a file modified two days earlier has an age of 172,800,000 ms, so it
						// is marked STALE, null is returned and the caller broadcasts not-loaded.
						if ((age < 0) || (age > maxAgeMilliseconds))
						{
							// stale
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							// fresh
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
					{
						// no max age given, so any saved playlist counts as fresh
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * @param wrapper context to find preferences
	 * @return Current status of PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		// Returns UNKNOWN when no status has been stored yet; the stored string is always written
		// from an enum name by setStatus, which valueOf relies on to parse it back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager", MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Set the singleton
	 * @param newPlaylist Playlist to set as singleton
	 */
	static void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all fall through
	 * to ERROR_SAVING with an error broadcast; only a completed save returns early after
	 * broadcasting the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if ((filename != null) && !filename.equals(""))
			{
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistFile(playlist);
				
				if (loader == null)
				{
					return;
				}

				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// flag that we saved okay, success!
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace(); // fall through to error_saving
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Same preferences file and key that getStatus reads, so another component can see the
		// status without binding to the service. commit writes synchronously, so the value is
		// stored before any broadcast that follows.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the status field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{ 
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// make sure that anything that was in the midst of loading or expanding will be forced to quit
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day counts as stale; passing
				// zero or a negative value disables the age check.
				final long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && !"".equals(filename))
				{
					// this will be null if fail or stale
					final Playlist playlist = loadPlaylist(filename, maxMillisecs);
			
					// Cancellation is checked before success, so a playlist that finished loading
					// while a cancel arrived is discarded and not published.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// if cancelled flag must be marked accordingly
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// flag that we loaded okay, success!
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio197918_PlaylistManager.playlist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// flag that it doesn't exist, couldn't be read or is out of date
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the open reported failure without
						// throwing.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The current singleton is the thin playlist whose id and properties seed the
				// expander; without a loaded or set playlist the action ends with ERROR_EXPANDING
				// and an error broadcast carrying no id.
				final Playlist thin = playlist;
				Playlist fat = null;
				
				if (thin != null)
				{
					final String thinId = thin.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so the flag is still read; savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled)
					{
						// if cancelled flag as such and bail
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thin.id);
					}
					else if (thin != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(thin.id, thin.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								
								final String[] titles = res.getStringArray(titlesResId);
								
								final String[] descriptions = res.getStringArray(descriptionsResId);
								
								final String[] types = res.getStringArray(trackTypesResId);
								
								// carry the thin playlist's properties over to the expanded playlist
								expander.title = thin.title;
								expander.description = thin.description;
								expander.fileName = thin.fileName;
								expander.category = thin.category;
	
								// The four arrays are passed to expand in the order files, titles,
								// descriptions, types, and build produces the full playlist that
								// replaces the singleton on success.
								fat = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// The expander may have been cancelled from the main thread while expand ran;
					// that result is dropped and reported as CANCELLED_EXPANDING with the thin
					// playlist's id.
					if ((expander != null) && expander.isCancelled())
					{
						// if cancelled flag as such and bail
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thinId);
					}
					else if (fat != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (fat != null)
						{							
							// flag that we expanded okay, success!
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = fat;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, fat.id);
							sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Saving happens after the expanded broadcast and uses the expanded
							// playlist directly, so a failed save leaves the expanded singleton in
							// place but overwrites the stored status with ERROR_SAVING.
							savePlaylist(fat, filename);
						}
					}
					else if (!cancelled)
					{
						// Reached when expansion produced no playlist and neither the cancelled
						// flag nor the expander reported a cancellation.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thinId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and sends its own success or error broadcast; the
				// playlist saved is the current singleton, which may be null.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	// cancelling is handled here rather than in onHandleIntent, because queued intents
	// are only handled one at a time, after the running one has finished
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start request, even while onHandleIntent is busy, so
		// the flags and states set here reach work already running. The intent is still passed to
		// super, so it is also queued and later reaches the empty cancel branch of onHandleIntent.
		if (intent != null)
		{			
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
