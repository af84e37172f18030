/*
 * Keeps a per-URI record of audio downloads (state, path, downloaded flag, progress) in a
 * CacheStore and answers the CacheStore methods from it. The real work is done by other services
 * it starts by intent: FileDownloader fetches files, AudioCacheLoader reads a cache file and
 * AudioCacheSaver writes one. Three inner receivers take their result broadcasts, update the
 * shared fields and send matching AudioCache broadcasts. Switching cache files is a chain:
 * useCacheFile saves the current file, and the save result then loads pendingFile. Each status
 * change in the store is broadcast and then passed to the one optional external listener.
 */
package com.mivorio.dev640835.app671516;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.mivorio.dev640835.app671516.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Handles FileDownloader results by URI. The DOWNLOADING test stands apart from the else-if
	 * chain below, but an action equals at most one string, so at most one branch runs per
	 * broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = null;
			String toPath = null;
			if ("com.mivorio.dev640835.app671516.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Only URIs already tracked by the store are updated or rebroadcast; a
					// broadcast for an unknown URI is dropped with no reply.
					if (store.contains(fromUri)) {
						toPath = intent
								.getStringExtra("com.mivorio.dev640835.app671516.extra.TO_PATH");
						store.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						Intent downloading = new Intent();
						downloading.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", fromUri);
						downloading.putExtra("com.mivorio.dev640835.app671516.extra.TO_PATH", toPath);
						sendBroadcast(downloading);
					}
				}
			}

			if ("com.mivorio.dev640835.app671516.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (store.contains(fromUri)) {
						toPath = intent
								.getStringExtra("com.mivorio.dev640835.app671516.extra.TO_PATH");
						// The downloaded flag is set before the state moves to DOWNLOADED.
						store.setDownloaded(fromUri, true);
						store.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// AUTOPLAY is read from the downloader's broadcast and passed on
						// unchanged; it defaults to false when the extra is absent.
						boolean autoPlay = intent.getBooleanExtra(
								"com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
						Intent downloaded = new Intent();
						downloaded.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
						downloaded.addCategory(Intent.CATEGORY_DEFAULT);
						downloaded.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", fromUri);
						downloaded.putExtra("com.mivorio.dev640835.app671516.extra.TO_PATH", toPath);
						downloaded.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", autoPlay);
						sendBroadcast(downloaded);
					}
				}
			} else if ("com.mivorio.dev640835.app671516.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (store.contains(fromUri)) {
						// A cancelled download only changes the item's state; no AudioCache
						// broadcast is sent for it here.
						store.setState(fromUri, CacheItem.CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev640835.app671516.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (store.contains(fromUri)) {
						store.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent
								.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded under the FILE extra. Otherwise
						// broadcastError sends the same action with an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.mivorio.dev640835.app671516.extra.FILE", errorMessage);
							sendBroadcast(error);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. A broadcast for any name other than savingFile is ignored,
	 * so a result from an older save cannot end the current one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file = null;
			if ("com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
				// Only the save this service started counts. SAVED, CANCELLED and ERROR all end
				// the save and then load pendingFile, which completes the switch that useCacheFile
				// began.
				if (file != null && file.equals(savingFile)) {
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev640835.app671516.extra.FILENAME", file);
					sendBroadcast(saved);
					saving = false;
					savingFile = "";
					// loadCache already empties pendingFile when it starts that file. The reset
					// here also covers the case where loadCache skips because the file is already
					// loading, which would otherwise leave it pending.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Only the name in loadingFile is accepted, so when
	 * loadCache has moved on to a newer file, an older load's result is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file = null;
			if ("com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					loadedFile = file;
					// The whole store is replaced by the parcel from the loader, so the extra must
					// hold an AudioCacheMap. Items tracked before the load are gone after this
					// line.
					store = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev640835.app671516.extra.AUDIO_CACHE");
					if (file.equals(pendingFile)) {
						pendingFile = "";
					}
					// The new store has no listener of its own, so the broadcast-and-forward
					// listener that onCreate set on the old store is attached again here.
					store.setStatusListener(new OnStatusListener() {
						@Override
						public void onStatusChanged(String fromUri,
								CacheState newState) {
							broadcastStatus(fromUri, newState);
							if (listener != null) {
								listener.onStatusChanged(fromUri, newState);
							}
						}
					});
					Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.mivorio.dev640835.app671516.extra.FILENAME", file);
					sendBroadcast(loaded);
					// loadedFile was set above. This is the only place it changes, so a cancelled
					// or failed load keeps both the old store and the old loadedFile.
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				file = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * The cache service that runs, which the player asks for a track's downloaded file; null when
	 * none runs.
	 */
	static AudioCacheService running;

	/**
	 * The single external listener. It is stored here rather than handed to the store, and it is
	 * called after each status broadcast.
	 */
	private OnStatusListener listener;
	/**
	 * Name of the last cache file that finished loading. It stays empty until a LOADED result
	 * arrives, and onDestroy saves back to it.
	 */
	private String loadedFile = "";
	/**
	 * A cache file waiting to be loaded once the running save ends; an empty string means none.
	 */
	private String pendingFile = "";
	/**
	 * Starts as a fresh AudioCacheMap and is replaced on each completed load. It is null after
	 * onDestroy, which is why every delegate below checks it.
	 */
	private CacheStore store = new AudioCacheMap();
	/**
	 * Set true when a loader or saver job is started and false when its result arrives; the
	 * receivers match results on the file names, not on these flags.
	 */
	private boolean loading, saving;
	/**
	 * Names of the files the running load and save jobs handle. They are null until onCreate sets
	 * them to an empty string.
	 */
	private String loadingFile, savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * This and the CacheStore methods that follow forward to store. When store is null they return
	 * an empty item, an empty string, false or NONE, or do nothing.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return store != null ? store.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getDirectory() {
		if (store != null) {
			return store.getDirectory();
		}
		return "";
	}

	/**
	 * Not passed to the store: the store keeps the internal listener that broadcasts each change
	 * and then calls this field.
	 */
	@Override
	public final void setStatusListener(OnStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (store != null) {
			store.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress, CacheState newState) {
		if (store != null) {
			store.setProgress(fromUri, progress, newState);
		}
	}

	@Override
	public final void setState(String fromUri, CacheState newState) {
		if (store != null) {
			store.setState(fromUri, newState);
		}
	}

	@Override
	public final void setPath(String fromUri, String path) {
		if (store != null) {
			store.setPath(fromUri, path);
		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (store != null) {
			store.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setPosition(String fromUri, int position) {
		if (store != null) {
			store.setPosition(fromUri, position);
		}
	}

	@Override
	public final boolean contains(String fromUri) {
		if (store != null) {
			return store.contains(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		if (store != null) {
			return store.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final CacheState getState(String fromUri) {
		if (store != null) {
			return store.getState(fromUri);
		}
		return CacheState.NONE;
	}

	@Override
	public final String getPath(String fromUri) {
		if (store != null) {
			return store.getPath(fromUri);
		}
		return "";
	}

	@Override
	public final String getTempPath(String fromUri) {
		if (store != null) {
			return store.getTempPath(fromUri);
		}
		return "";
	}

	@Override
	public final String generatePath(String fromUri) {
		if (store != null) {
			return store.generatePath(fromUri);
		}
		return "";
	}

	/**
	 * Returns true when the file is already cached or a download was started. It returns false for
	 * a null store, an empty URI or no network. Example: overwrite false, item cached and its file
	 * present gives READY, an ALREADY_IN_CACHE broadcast and true. If the item is cached but its
	 * file is missing, the code falls through and downloads again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		boolean downloading = false;
		if (store != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && store.isCached(fromUri)) {
				String toPath = store.getPath(fromUri);
				File f = new File(toPath);
				if (f.exists()) {
					store.setState(fromUri, CacheState.READY);
					Intent downloaded = new Intent();
					downloaded
							.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI",
							fromUri);
					downloaded.putExtra("com.mivorio.dev640835.app671516.extra.TO_PATH",
							toPath);
					downloaded
							.putExtra(
									"com.mivorio.dev640835.app671516.extra.AUTOPLAY",
									autoPlay);
					sendBroadcast(downloaded);
					return true;
				}
			}

			// Without a network nothing is queued and the item keeps its current state.
			if (CacheSettings.isNetworkAvailable()) {
				store.setState(fromUri, CacheState.QUEUED);
				// The cache directory is created before a path is generated, so it exists before
				// the downloader writes into it.
				File dir = new File(store.getDirectory());
				dir.mkdirs();
				String path = store.generatePath(fromUri);
				store.setPath(fromUri, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.TO_PATH",
						store.getPath(fromUri));
				downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.ACCEPT_HEADER",
						"audio/*");
				downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY",
						autoPlay);
				downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent
						.putStringArrayListExtra(
								"com.mivorio.dev640835.app671516.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptable);
				startService(downloadIntent);
				downloading = true;
			}
		}
		return downloading;
	}

	/**
	 * Skips an empty name, a null store and a name already loading. A different name replaces
	 * loadingFile even while another load runs.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && store != null) {
			if (!filename.equals(loadingFile)) {
				// loadingFile is set here, before the loader reports, so the receiver will accept
				// that file's result.
				Intent load = new Intent(this, AudioCacheLoader.class);
				load.putExtra("com.mivorio.dev640835.app671516.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				startService(load);
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Parcels the current store, which must be an AudioCacheMap, to the saver together with the
	 * target name. A second request for the file already being saved is ignored.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && store != null) {
			if (!filename.equals(savingFile)) {
				Intent save = new Intent(this, AudioCacheSaver.class);
				save.putExtra("com.mivorio.dev640835.app671516.extra.AUDIO_CACHE", (AudioCacheMap) store);
				save.putExtra("com.mivorio.dev640835.app671516.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(save);
			}
		}
	}

	/**
	 * Clients that bind get a binder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Registers this instance as running and makes sure the store is a real map rather than the
	 * EMPTY instance before attaching the status listener.
	 */
	@Override
	public void onCreate() {
		running = this;
		if (store == null || store == AudioCacheMap.EMPTY) {
			store = new AudioCacheMap();
		}
		
		store.setStatusListener(new OnStatusListener() {
			
			@Override
			public void onStatusChanged(String fromUri, CacheState newState) {
				broadcastStatus(fromUri, newState);
				if (listener != null) {
					listener.onStatusChanged(fromUri, newState);
				}
			}
		});
		
		// Each receiver is created and registered only once per instance; the load and save names
		// are reset to empty at the same time.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev640835.app671516.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev640835.app671516.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev640835.app671516.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev640835.app671516.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev640835.app671516.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it. Older releases use the two-argument form, which has no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so no result can change the store while it is saved and
	 * dropped. saveCache must run before store is set to null, because it parcels the store and
	 * does nothing when the store is null. With an empty loadedFile the save is skipped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		if (store != null) {
			store.setStatusListener(null);
		}
		store = null;
		running = null;
	}

	/**
	 * Chooses the work from the intent's action, so both the intent and its action must be
	 * non-null. START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE use the
	 * default file name when none is given. START_NOT_STICKY means the system does not restart the
	 * service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev640835.app671516.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev640835.app671516.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev640835.app671516_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev640835.app671516.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev640835.app671516_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev640835.app671516.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.mivorio.dev640835.app671516.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	/**
	 * Only an item in the DOWNLOADING state gets a CANCEL sent to FileDownloader. A QUEUED item,
	 * or one in any other state, gets nothing.
	 */
	public final void cancelDownload(String fromUri) {
		if (store != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = store.getState(fromUri);
			if (state != CacheItem.CacheState.QUEUED) {
				if (state == CacheItem.CacheState.DOWNLOADING) {
					Intent cancelIntent = new Intent(
							"com.mivorio.dev640835.app671516.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI",
							fromUri);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The file name must be non-null. Example: loadedFile is "a.dat" and this is called with
	 * "b.dat", so pendingFile becomes "b.dat" and "a.dat" is saved. When the saver reports for
	 * "a.dat", loadCache("b.dat") runs. With nothing loaded, the file is loaded at once; with the
	 * same name, any pending switch is dropped.
	 */
	public final void useCacheFile(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				// save the current cache first; the pending file is loaded once saving ends
				pendingFile = filename;
				saveCache(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Requires a network and a cached item. It returns true as soon as the item is cached, before
	 * the delete runs, even when the path is empty or the deletion later fails. The file is
	 * removed by an asynchronous FileDeleteTask, whose listener reports the outcome.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean canDelete = false;
		if (store != null && fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isNetworkAvailable()) {
				if (store.isCached(fromUri)) {
					canDelete = true;
					final String filePath = store.getPath(fromUri);
					if (filePath != null && filePath.length() > 0) {
						File f = new File(filePath);
						if (f.exists()) {
							FileDeleteTask task = new FileDeleteTask(
									new FileDeleteTask.OnDeleteListener() {
										@Override
										public void onDelete(boolean deleted) {
											// Runs when the delete task finishes. A deleted item
											// goes back to READY with downloaded set to false,
											// through the service's setters, which do nothing
											// once onDestroy has dropped the store.
											if (deleted) {
												setDownloaded(fromUri,
														false);
												setState(fromUri,
														CacheItem.CacheState.READY);
												Intent deletedIntent = new Intent();
												deletedIntent.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
												deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
												deletedIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", fromUri);
												deletedIntent.putExtra("com.mivorio.dev640835.app671516.extra.TO_PATH", filePath);
												sendBroadcast(deletedIntent);
											} else {
												// On failure, an ERROR is sent with a localized
												// message naming the path, and the URI under FILE.
												String message = getString(
														R.string.unable_to_delete_file,
														filePath);
												Intent error = new Intent();
												error.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ERROR");
												error.addCategory(Intent.CATEGORY_DEFAULT);
												error.putExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE", message);
												error.putExtra("com.mivorio.dev640835.app671516.extra.FILE", fromUri);
												sendBroadcast(error);
											}
										}
									});
							task.execute(filePath);
						} else {
							// A cached item whose file is already gone is reset straight away,
							// with no task and no broadcast from here.
							store.setDownloaded(fromUri, false);
							store.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return canDelete;
	}
	
	/**
	 * A generic error with an empty FILE extra, used when no message is available.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev640835.app671516.extra.FILE", "");
		sendBroadcast(error);
	}

	/**
	 * Reports a cancelled load or save under the FILENAME extra.
	 */
	final void broadcastCancelled(String fileName) {
		Intent cancel = new Intent();
		cancel.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.CANCELLED");
		cancel.addCategory(Intent.CATEGORY_DEFAULT);
		cancel.putExtra("com.mivorio.dev640835.app671516.extra.FILENAME", fileName);
		sendBroadcast(cancel);
	}
	
	/**
	 * The state is sent as its enum name, for example READY becomes "READY", so it must be
	 * non-null; the URI goes under FILE.
	 */
	final void broadcastStatus(String fromUri, CacheItem.CacheState state) {
		Intent status = new Intent();
		status.setAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.mivorio.dev640835.app671516.extra.STATUS", state.name());
		status.putExtra("com.mivorio.dev640835.app671516.extra.FILE", fromUri);
		sendBroadcast(status);
	}
}
