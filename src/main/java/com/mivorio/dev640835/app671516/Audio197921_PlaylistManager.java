/*
 * An IntentService that loads a playlist file, rebuilds the current playlist from string-array
 * resources, and saves it, reporting each outcome as a broadcast. LOAD, EXPAND and SAVE run one at
 * a time on the worker thread in onHandleIntent. CANCEL is caught earlier in onStartCommand on the
 * main thread, where it sets the cancel flag and stops the active loader or expander. The working
 * playlist lives in the static currentPlaylist, and the status is kept in private
 * SharedPreferences so the static is-helpers can read it from any context. EXPAND and SAVE act on
 * currentPlaylist, which must first be set by a LOAD or setCurrentPlaylist.
 */
package com.mivorio.dev640835.app671516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197921_PlaylistManager extends IntentService {
	/**
	 * Set only by CANCEL and never cleared, so later intents handled by this instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread reads it in onDestroy and onStartCommand while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared with callers of the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio197921_PlaylistManager() {
		super("Audio197921_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and passes the age
	 * check. For example, with maxAge 86,400,000 and a file changed 25 hours ago, age is
	 * 90,000,000, so the status becomes STALE and null is returned. A maxAge of zero or less skips
	 * the check, and a negative age (a future timestamp) counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		loader=new Playlist.PlaylistFile();
		if (loader!=null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now=System.currentTimeMillis();
				loader.open(this, filename);
				
				// Status is left unchanged here, so it stays LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// Do nothing    						
				} else {
					long age=now-loader.lastModified;
					if ((maxAge>0) && ((age<0) || (age>maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	        	
		}
		
		return playlist;		
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws if the stored text is not an enum
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}	

	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist=value;
	}
	
	
	/**
	 * A null or empty file name gives ERROR_SAVING plus an error broadcast, which omits the name
	 * when it is null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist==null) || (fileName==null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader=new Playlist.PlaylistFile(playlist);
			if (loader!=null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent=new Intent();
					intent.setAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}					
			}				
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so getStatus in other components sees the
	 * new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus value) {
		status=value;
		SharedPreferences prefs=getSharedPreferences("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS",value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first. Null arguments are
	 * left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS",status.name());
		if (fileName!=null) {
			intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",fileName);
		}
		if (playlistID!=null) {
			intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID",playlistID);
		}
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status=getStatus(context);
    	return ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status=getStatus(context);
    	return ((status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING));
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save in progress keeps
		// running.
		if (status!=PlaylistStatus.SAVING) {
			if ((loader!=null) && (loader.isLoading() || loader.isSaving())) {
				loader.state=Playlist.PlaylistFile.StorageState.CANCELLED;
			}
		}
		
		if (expander!=null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.LOAD".equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
				// The default maxAge is 24 hours, which is 86,400,000 ms.
				long maxAge=intent.getLongExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist playlist=null;

				if ((filename==null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist=loadPlaylist(filename, maxAge);
					// Checked after loading, because CANCEL or onDestroy may have flagged the
					// loader meanwhile. The expander seen here is left from an earlier EXPAND.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent loadedIntent=new Intent();
								loadedIntent.setAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=playlist;
								loadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",filename);
								sendBroadcast(loadedIntent);
							}							
						} else {
							Intent notLoadedIntent=new Intent();
							notLoadedIntent.setAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS",status.name());
							notLoadedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",filename); 
							sendBroadcast(notLoadedIntent);
						}
					}
				}

				
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=currentPlaylist;
				String playlistID=null;
				if (playlist!=null) {
					playlistID=playlist.id;
					// Each id must name a string-array resource. The default 0 names no resource,
					// so getStringArray would throw.
					int filesResID=intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID=intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResID=intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);					
					int typesResID=intent.getIntExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameForSave=intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME");
					// A missing file name is null, which passes the empty check; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpand=(!"".equals(filenameForSave) && intent.getBooleanExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist=null;
					} else if (playlist!=null){
						Resources res=getResources();
						if (res!=null) {
							// The expander takes the id and title, then the copied fields. expand
							// uses the four parallel arrays, and build returns a new Playlist that
							// replaces the one read from currentPlaylist.
							expander=new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander!=null) {
								String[] files=res.getStringArray(filesResID);
								String[] titles=res.getStringArray(titlesResID);   								
								String[] descriptions=res.getStringArray(descrResID);
								String[] trackTypes=res.getStringArray(typesResID);
								expander.folder=playlist.folder;
								expander.description=playlist.description;
								expander.path=playlist.path;
								expander.sortOrder=playlist.sortOrder;
								playlist=expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist=null;
							}
						} else {
							playlist=null;
						}
					}

					// An expander cancel is checked first and reported with the id captured before
					// expansion. If the flag was already set before expanding, playlist is null
					// and the last branch stays silent, so only one error is broadcast.
					if ((expander!=null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) {
							Intent expandedIntent=new Intent();
							expandedIntent.setAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;
							expandedIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
							sendBroadcast(expandedIntent);
						}
						
						// Runs only after the EXPANDED broadcast, so listeners learn of the new
						// playlist before the save outcome.
						if (saveAfterExpand) {
							savePlaylist(playlist, filenameForSave);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}										 					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again on its own path; this call marks the status
				// before its argument checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled=true;
				if (loader!=null) {
					loader.state=Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
