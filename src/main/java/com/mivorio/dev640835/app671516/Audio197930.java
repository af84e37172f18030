/*
 * Runs a music-player screen: a playlist in a RecyclerView, a control bar with a seek bar, and
 * dialogs for track details. The screen holds no player of its own. onStart binds AudioService and
 * AudioCacheService and registers receivers; commands go to the player as intents, and its state
 * comes back as broadcasts that redraw the controls and rows. The playlist is either built at once
 * from resource arrays or loaded or expanded by Audio197930_PlaylistManager, whose broadcasts
 * install it and hand it to the service. Details go through progress dialog 3, a background fetch
 * and then dialog 2, which is filled from the trackInfo fields.
 */
package com.mivorio.dev640835.app671516;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons and taps and long-presses on rows; refreshList passes this
 * activity to TrackListAdapter as both the click listener and the context-menu listener.
 */
public class Audio197930 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
	/**
	 * Static, so every instance of the screen shares it; it is only used in isParentReachable.
	 */
	private static ParentLinkHelper activityHelper = new ParentLinkHelper();
	private static boolean sFirstRun = true;
	/**
	 * Holds the last text given to setTrackTitle, even while the title view is missing. It is
	 * saved with the instance state, shown again in onCreate, and compared with no_track to decide
	 * whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * True while the details dialog (id 2) should show. Its OK button and cancel clear it. It is
	 * saved across recreation, and when it comes back true onCreate loads the playlist with max
	 * age 0.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * bindingRequested is set as soon as bindService is called; serviceBound is set only when the
	 * connection arrives. onStop unbinds when either one is set, so a binding still pending is
	 * released too. onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * Set only when the cache service connects. onStart binds again whenever it is false, and
	 * onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Phase of the paused-time blink: each blinkController tick shows or hides the current-time
	 * view and then flips this flag.
	 */
	private boolean blinkOn = false;
	/**
	 * True when the resource arrays describe a list that must go through the playlist manager
	 * rather than be built in place. Only then do onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests a start at track 0 once both a playlist and the service exist. onCreate sets it to
	 * false, and refreshList and the service connection clear it after acting.
	 */
	private boolean needsListRefresh;
	private CacheLoader cacheLoader;
	private int lastRotation = -1;
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * These two fields remember which sound (menu group 1, 2 or 3) and which row wait for a
	 * permission answer. -1 means nothing waits, and each end of the permission flow resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	/**
	 * -1 means not read yet; onCreate reads it once from NowPlayingNames, and it picks the stream
	 * name used by the share fallbacks.
	 */
	int colorTheme = -1;
	/**
	 * Tint for the active controls and texts. applyThemeColors replaces the starting value during
	 * onCreate and again when the toolbar swatch is ready.
	 */
	private int defaultColor = -536870913;
	/**
	 * Tint that shows shuffle or repeat as off; applyThemeColors sets it next to defaultColor.
	 */
	private int inactiveColor = -536870913;
	/**
	 * These flags switch context-menu entries on or off. onCreateTrackContextMenu adds an entry
	 * only when its flag is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Decides whether the share action stays in the options menu and shows as a toolbar icon.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * At most one sync runs at a time: each cache LOADED broadcast cancels the previous task, and
	 * onStop cancels it and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The refresh item kept from onCreateOptionsMenu so the spinner can be put on it; it is null
	 * when the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; it is saved with the instance state
	 * and honoured in onCreateOptionsMenu.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh action in the menu; it is true for expandable playlists and survives
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * These fields are the content of the details dialog. showTrackInfo, FileInfoListener or
	 * ItemInfoFallback writes them before showDialog(2), and onPrepareDialog reads them; a null or
	 * empty field hides its section. All are saved with the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched. It is set before showDialog(3) and saved so a
	 * recreated screen knows a fetch was under way. A result, a cancel, or an asset that can't be
	 * opened clears it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running details fetch. The progress dialog's cancel and onDestroy both cancel it.
	 */
	BaseInfoTask trackInfoTask;
	/**
	 * Address of the last stream whose page fetch failed with code -3 or -1. It is volatile, so a
	 * write from another thread is seen by hasNewHtml.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerStreamType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Builds the two managed dialogs. Id 2 inflates the details layout and keeps its root in
	 * trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its children. Id 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch. Closing dialog 2 by OK or by
	 * back clears showingTrackInfo, so the dialog isn't saved as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.a()
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Acts only while a fetch exists. It cancels the fetch with interruption,
						// forgets the track, and removes the managed dialog, so the next
						// showDialog(3) creates a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
	 * inflated views. For id 3 it starts a fetch for pendingTrackInfoItem: a page fetch for a live
	 * stream, or a tag read from an asset or a file. With no item, dialog 3 is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled when the dialog was not opened through the details path or its
			// layout was never inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text; every other section is
					// hidden when it is empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section follows the same rule: null or empty text hides its heading,
				// separator line and text, and otherwise all three show with the text set. Each
				// view is checked for null on its own, so a layout that lacks one part still
				// works.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied by posting to the scroll view, so it
						// runs after the dialog has laid out. It is only applied when there is a
						// description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}

		} else if (id == 3) {
			// The pending item is copied into a final local, so the callbacks below keep this
			// track even if the field changes later.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream's page is fetched only when its address is not the one that last
				// failed. For that address the details open at once with the empty result, which
				// shows only the title and description.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final BaseInfoTask.InfoListener callback = new BaseInfoTask.InfoListener() {
							@Override
							public void onPreExecute() {
							}

							@Override
							public void onExecuteComplete(final ExpansionResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(Exception error) {
								// A page that StreamInfoListener has kept as bad shows the title
								// and description; no page at all fails.
								handler.post(hasNewHtml(item.uri) ? new TrackInfoFailure() : new ItemInfoFallback(item));
							}

							@Override
							public void onCancelled() {
							}
						};
						// The callback receives completion and exceptions, and StreamInfoListener
						// receives the parsed result or an error code. A success on either path
						// ends in showTrackInfo.
						MetadataFetchTask task = new MetadataFetchTask(callback, new StreamInfoListener(item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ExpansionResult.empty());
					}

				} else {
					// A file or asset reads its tags, and the result comes back through
					// FileInfoListener, which opens dialog 2 itself.
					pendingTrackInfoItem = item;
					final BaseInfoTask.InfoListener callback = new BaseInfoTask.InfoListener() {
						@Override
						public void onPreExecute() {
						}

						@Override
						public void onExecuteComplete(final ExpansionResult result) {
							showTrackInfo(item, result);
						}

						@Override
						public void onError(Exception error) {
							// Unread tags still show the track's title and description, through
							// FileInfoListener.
						}

						@Override
						public void onCancelled() {
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback, new FileInfoListener(item));
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String path;
							// An asset path gets the playlist folder in front when a folder is
							// set. For example, folder "music" and uri "a.mp3" open "music/a.mp3";
							// with no folder, "a.mp3" is opened as it is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + uri;
							} else {
								path = uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(callback, new FileInfoListener(item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed once this preparation returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * False for a null address and for the address kept in lastBadHtml. After a failed page for
	 * address A, A skips the fetch while any other stream still fetches.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Receives the outcome of a page fetch for one stream item: success opens the details through
	 * showTrackInfo.
	 */
	final class StreamInfoListener implements MetadataFetchTask.ExpansionListener {
		final AudioItem item;

		StreamInfoListener(AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void onExpanded(ExpansionResult result) {
			showTrackInfo(item, result);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only codes -3 and -1 keep the stream's address in lastBadHtml, so its page isn't
			// fetched again. All other codes are ignored.
			switch (errorCode) {
				case -3:
				case -1:
					lastBadHtml = item.uri;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Turns tags read from a file or asset into the details dialog. It closes the progress dialog
	 * and the refresh spinner, takes the title and description from the item and the artist, album
	 * and year from the tags, and clears the stream section. Null tags empty the three tag fields,
	 * which hides their sections.
	 */
	final class FileInfoListener implements TrackInfoListener {
		final AudioItem item;

		FileInfoListener(AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			removeDialog(3);
			hideRefreshProgress();
			trackInfoTitle = item.title;
			if (trackInfo != null) {
				trackInfoArtist = trackInfo.artist;
				trackInfoAlbum = trackInfo.album;
				trackInfoYear = trackInfo.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	/**
	 * Shows the details from the item alone: its title and description, with every other section
	 * emptied and so hidden.
	 */
	final class ItemInfoFallback implements Runnable {
		final AudioItem item;

		ItemInfoFallback(AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void run() {
			removeDialog(3);
			hideRefreshProgress();
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports the failure with a long toast; the details dialog
	 * does not open.
	 */
	final class TrackInfoFailure implements Runnable {
		@Override
		public final void run() {
			removeDialog(3);
			Toast.makeText(Audio197930.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	// Brings the cache states of the playlist's tracks in line with the player and the cached files.
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		/**
		 * Set by the caller right after construction and before execute; the task reads the
		 * playlist and both services through it.
		 */
		Audio197930 activity;

		/**
		 * Returns true when any cache record changed. For each track with a record, a cached mark
		 * is cleared when caching is off or its file is gone. A QUEUED cacheable, non-live track
		 * is downloaded when auto-download is on. A PLAYING or STREAMING record that isn't this
		 * playlist's current track becomes STOPPED. The current track then takes PLAYING,
		 * STREAMING or PAUSED from the player. Without the audio service, only the cached-mark
		 * check runs.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, comparing against the empty item
					// keeps every track here from counting as current.
					AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop stops once the task is cancelled, leaving the remaining records
					// unchecked.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// The mark stays only when caching is on and the file exists.
								// Example: caching off with the file still on disk clears it.
								if (cacheItem.cached && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
									this.activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// This download passes false and false, the same flags as the
								// download-only menu entry, group 12.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent)) {
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is written on every pass while the player
							// plays or is paused. So changed is true whenever this playlist's
							// track plays, even when its record already held that state.
							if (playingThis && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.audioCacheService.contains(uri)
									&& this.activity.audioCacheService.getItem(uri).cached
									&& !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
								this.activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// All rows are redrawn only when something changed and the task was not cancelled.
			if ((!isCancelled()) && (result != null) && (result.booleanValue()) && (this.activity.playlistView != null)) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts onto the controls. Every broadcast is ignored while the service
	 * holds another playlist, so these controls only follow this screen's own playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!Audio197930.this.isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
				// valueOf throws on a missing extra or on a name that isn't a PlaybackState, so
				// the extra must carry one of the state names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
				switch (state) {
					// Preparing shows the title from the service and the pause button, stops the
					// blink, and resets the bar and time to zero before the new track's length is
					// known.
					case Preparing:
						if (Audio197930.this.audioService != null) {
							String titleText = Audio197930.this.audioService.getNowPlayingText();
							Audio197930.this.setTrackTitle(titleText);
						}
						Audio197930.this.updatePlayPauseButtons(true);
						if (Audio197930.this.blinkController != null && Audio197930.this.currentTimeView != null) {
							Audio197930.this.blinkController.stop();
							Audio197930.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio197930.this.seekBar != null) {
							Audio197930.this.seekBar.setProgress(0);
						}
						Audio197930.this.setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so the bar is looked up again before being reset.
						if (Audio197930.this.seekBar == null) {
							Audio197930.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Audio197930.this.seekBar != null) {
							Audio197930.this.seekBar.setProgress(0);
						}
						Audio197930.this.setCurrentTime("0:00");
						Audio197930.this.updatePlayPauseButtons(false);
						if (Audio197930.this.blinkController != null && Audio197930.this.currentTimeView != null) {
							Audio197930.this.blinkController.stop();
							Audio197930.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows no_track, so the no-track
						// text survives a stop.
						if (Audio197930.this.statusText != null &&
								!Audio197930.this.statusText.equals(Audio197930.this.getString(R.string.no_track))) {
							Audio197930.this.setTrackTitle("");
						}
						break;
					case Playing:
						// Playing re-reads duration and position and starts the once-a-second
						// progress loop through updateSeekBar.
						Audio197930.this.updateSeekBar();
						Audio197930.this.updatePlayPauseButtons(true);
						if (Audio197930.this.blinkController != null && Audio197930.this.currentTimeView != null) {
							Audio197930.this.blinkController.stop();
							Audio197930.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and makes the current time blink instead of
						// hiding it.
						Audio197930.this.updatePlayPauseButtons(false);
						if (Audio197930.this.blinkController != null) {
							Audio197930.this.blinkController.start();
						}
						break;
					default:
						break;
				}
				// Every state change rebinds all rows, so they pick up the new player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action)) {
				// With no position extra the bar and time fall back to 0 and "0:00".
				if (Audio197930.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
					Audio197930.this.seekBar.setProgress(position);

					Audio197930.this.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A non-empty text is blanked while the
				// player is stopped and the title isn't already no_track, the same rule as the
				// Stopped case.
				if (titleText == null || titleText.length() == 0) {
					titleText = Audio197930.this.getString(R.string.no_track);
				} else {
					if (Audio197930.this.audioService != null &&
							Audio197930.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
							Audio197930.this.statusText != null &&
							!Audio197930.this.statusText.equals(Audio197930.this.getString(R.string.no_track))) {
						titleText = "";
					}
				}
				Audio197930.this.setTrackTitle(titleText);
			} else if (!"com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio197930.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the cache service's status, download, already-in-cache, delete and loaded
	 * broadcasts registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Loaded records are lined up with the list, and a download asked to play its track
			// plays it once the file is in the cache. Every cache broadcast redraws the rows.
			if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action)) {
				if (cacheSyncTask != null) {
					// cancel(true) may interrupt the running sync; the new task then checks every
					// record again from the start.
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio197930.this;
				cacheSyncTask.execute();
			} else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null) {
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs the playlists that Audio197930_PlaylistManager produces. LOADED and EXPANDED both
	 * take the manager's playlist, apply the stored shuffle and repeat modes, pass it to the
	 * service and redraw the list. LOADED also saves it and restores the seek bar and blink;
	 * EXPANDED ends the refresh spinner. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is false when there is no service, and true when the service has no
				// playlist or holds one matching the old playlist. It is computed before the field
				// is replaced, and because it is false with no service, the setPlaylist call below
				// never reaches a null service.
				boolean playing = !(Audio197930.this.audioService == null ||
						Audio197930.this.audioService.getPlaylist() != null &&
						!Audio197930.this.audioService.getPlaylist().matches(Audio197930.this.playlist));
				Playlist.RepeatMode repeatMode = Audio197930.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio197930.this.getShuffleMode();
				Playlist newPlaylist = Audio197930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio197930.this.playlist = newPlaylist;
					// The modes come from preferences rather than from the loaded list, so the
					// user's latest choice overrides what was stored with it.
					Audio197930.this.playlist.repeatMode = repeatMode;
					Audio197930.this.playlist.shuffleMode = shuffleMode;
					Audio197930.this.syncServicePlaylist(Audio197930.this.playlist);
					Audio197930.this.refreshList();
					Audio197930.this.updateShuffleIndicator(Audio197930.this.getShuffleMode());
					Audio197930.this.updateRepeatIndicator(Audio197930.this.getRepeatMode());
					// Right after loading, the list is written back through the manager with this
					// screen's modes.
					Audio197930.this.savePlaylist();
					if (playing) {
						Audio197930.this.audioService.setPlaylist(Audio197930.this.playlist);
						Audio197930.this.audioService.startPosition = 0;
					}
					Audio197930.this.updateSeekBar();
					// A paused player of this playlist keeps the time blinking after the list is
					// replaced.
					if (Audio197930.this.audioService != null && Audio197930.this.isPlayingPlaylist() && Audio197930.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio197930.this.blinkController != null) {
							Audio197930.this.blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio197930.this.expandPlaylist();
			} else if ("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = !(Audio197930.this.audioService == null ||
						Audio197930.this.audioService.getPlaylist() != null &&
						!Audio197930.this.audioService.getPlaylist().matches(Audio197930.this.playlist));
				Playlist.RepeatMode repeatMode = Audio197930.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio197930.this.getShuffleMode();
				Playlist newPlaylist = Audio197930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio197930.this.playlist = newPlaylist;
					Audio197930.this.playlist.repeatMode = repeatMode;
					Audio197930.this.playlist.shuffleMode = shuffleMode;
					Audio197930.this.syncServicePlaylist(Audio197930.this.playlist);
					Audio197930.this.refreshList();
					Audio197930.this.updateShuffleIndicator(Audio197930.this.getShuffleMode());
					Audio197930.this.updateRepeatIndicator(Audio197930.this.getRepeatMode());
					if (playing) {
						Audio197930.this.audioService.setPlaylist(Audio197930.this.playlist);
						Audio197930.this.audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				Audio197930.this.hideRefreshProgress();
			} else if (!"com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status that isn't a PlaylistStatus name; of the valid
					// ones, only ERROR_EXPANDING changes anything.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
						case ERROR_EXPANDING:
							Audio197930.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes the seek bar and the blink, and
	 * reconciles playlists. A service holding a non-empty playlist that matches ours becomes the
	 * shared one: the screen and the adapter adopt its instance. A service with no playlist or an
	 * empty one is given ours. A service playing a different playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted instance, so rows read the same
						// object the service advances.
						TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending start request plays the first track now that the service is known.
				if (needsListRefresh) {
					playTrack(0);
					needsListRefresh = false;
				}
			}
			// The indicators are re-read from preferences, since the playlist object may have just
			// changed.
			updateShuffleIndicator(Audio197930.this.getShuffleMode());
			updateRepeatIndicator(Audio197930.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is told which record file to use as soon as it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.useCacheFile("Audio197930_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; BlinkController holds
	 * the timing. Wherever the blink is stopped here, the view is made visible again, so the time
	 * is not left hidden.
	 */
	private BlinkController blinkController =
			new BlinkController(new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			});
	/**
	 * Polls the service once a second while it plays. It copies the position into the bar and the
	 * time text, and reposts itself only while the service is still playing, so the loop ends by
	 * itself on pause or stop. A position of -1 goes to the bar as it is and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist goes to the manager through its static slot before the SAVE intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.SAVE", null, this, Audio197930_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197930_playlist.json");
		Audio197930_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Drops the share and refresh actions when they are disabled. It keeps the refresh item so the
	 * spinner can be put on it, and shows the spinner now if a refresh was asked for before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, it checks the submenu entries that match the stored modes. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (itemShuffleMode != null) {
			SubMenu submenuShuffleMode = itemShuffleMode.getSubMenu();
			if (submenuShuffleMode != null) {
				MenuItem item;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					item = submenuShuffleMode.findItem(R.id.shuffle_mode_off);
				} else {
					item = submenuShuffleMode.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
		if (itemRepeatMode != null) {
			SubMenu submenuRepeatMode = itemRepeatMode.getSubMenu();
			if (submenuRepeatMode != null) {
				int itemResId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResId = R.id.repeat_mode_all;
						break;
					default:
						itemResId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenuRepeatMode.findItem(itemResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded, so a second
	 * onStart without onStop doesn't bind or register twice, and onStop reverses every step.
	 * BIND_AUTO_CREATE lets binding alone create each service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerStreamType = PodcastPreferences.getDefaultPlayerType(this);
		if ((!serviceBound) && (!bindingRequested)) {
			bindingRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheService = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheService, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app671516.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}

		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}

		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}

		}
		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// With no service yet the bar is disabled here; onServiceConnected calls this again once
		// the binding arrives.
		updateSeekBar();
	}

	/**
	 * Looks the bar up again and enables it only while the service plays this playlist. With a
	 * prepared track it sets the maximum to the duration, the position and both time texts (-1
	 * shows "0:00"), and starts progressUpdater if playing. The listener forwards only user drags
	 * to seekTo. It also syncs the play and pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is filled here only when its view has not been looked up yet, that
					// is after onStop or playTrack cleared trackTitleView.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser &&
								(audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							// The time text follows the finger even when the service holds another
							// playlist, though no seek is sent then.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// Reached only when audioService is non-null, so the buttons follow the service's
				// playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}

		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The answer
	 * is read from canWriteSettings rather than resultCode, and when it is granted the pending
	 * sound moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls into the stub, wires the buttons to onClick, sets up the list, and
	 * restores the saved details and refresh state. Then it picks the playlist. When the manager
	 * is idle, an expandable list is loaded, with max age one day, or 0 while details are showing
	 * or resuming. A list that isn't expandable is built at once from the four resource arrays.
	 * While the manager is busy, only the refresh flags and the spinner are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio197930_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}
		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (colorTheme == -1) {
			colorTheme = NowPlayingNames.getColorTheme(this);
		}
		boolean resumingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item marks a fetch that was under way. Besides being restored, it
			// makes the playlist load below use max age 0.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				resumingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once, before any player broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		needsListRefresh = false;
		// While the manager is loading or expanding, no new load starts; the playlist is left to
		// the broadcasts PlaylistManagerReceiver handles.
		if (!Audio197930_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197930_track_types, R.array.Audio197930_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || resumingTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that isn't expandable is built here with no round trip through the
				// manager; its id and class name are the same as in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio197930/playlist_671516_640835_197930";
				final Playlist.PlaylistExpander playlistExpander = expander.fromResources(this,
						R.array.Audio197930_track_files, R.array.Audio197930_track_titles, R.array.Audio197930_track_descriptions, R.array.Audio197930_track_types
				);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = this.getClass().getName();
				this.playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// Only a fresh start computes the flags; a recreated screen keeps the values restored
			// above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio197930_track_types, R.array.Audio197930_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio197930_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the toolbar theme's text colour until onToolbarSwatchReady passes a real one.
		applyThemeColors(-1);
	}

	/**
	 * On returning to an expandable list, it reads the manager's stored status: EXPANDED starts a
	 * new expansion and SAVED a load with the one-day age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio197930_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Saves the details and refresh state under the keys onCreate reads. The scroll offset is
	 * written only while the details dialog shows, so at any other time it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at the playlist's current index. Previous
	 * and next go to the service when it plays this playlist; otherwise they only move the local
	 * current index and redraw, and with no playlist they show an error. Shuffle toggles between
	 * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						// Commands are intents built from action names the service supplies,
						// addressed to the service's own class.
						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						startIntent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
						startService(startIntent);
					}

					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev: {
					if (isPlayingPlaylist()) {
						final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					break;
				}

				case R.id.next: {
					if (isPlayingPlaylist()) {
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Applies a shuffle mode to both playlists, the indicator and the preferences, then shows a
	 * toast. Turning shuffle on shuffles the local list, and shuffles the service's list only if
	 * its order still differs from the local one. So a list the two share, being the same object,
	 * is not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		// getShuffleMode and getRepeatMode read this same preferences file and these keys; commit
		// writes synchronously before returning.
		final SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (audioPrefs != null) {
			editor = audioPrefs.edit();
		}
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * For SEQUENTIAL or any other value the shuffle icon is reset and tinted inactive; SHUFFLE
	 * keeps the icon and takes the default tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btnShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ
	 * only by tint, inactive against default; in ALL_TRACKS the last setColorFilter call decides
	 * the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			switch (mode) {
				case OFF:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					btnRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					btnRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the mode goes to the service through its own setter, and then to the local
	 * playlist when there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (audioPrefs != null) {
			editor = audioPrefs.edit();
		}
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
	 * queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Refresh saves the list position and starts an expansion. Share builds its text from the
	 * service's prepared track, or else from the playlist's current track, and falls back to
	 * listening_to with the stream name. The shuffle items leave handled false, so super also sees
	 * them; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		boolean handled = false;
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				handled = true;
				String nowPlayingTitle = "";
				if (audioService != null && audioService.isPrepared()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						nowPlayingTitle = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// Example: the title text "Song" on a remote item with uri U gives the
					// listening_to text for "Song", a space, then U.
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingTitle.length() > 0) {
							nowPlayingTitle = nowPlayingTitle + " ";
						}
						nowPlayingTitle = nowPlayingTitle + currentItem.uri;
					}
				} else if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						AudioItem currentTrack = playlist.getCurrentItem();
						nowPlayingTitle = formatTrackLabel(currentTrack);
					}
				}
				// Share text is never empty: with no usable track it names the stream from
				// colorTheme.
				if (nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
				startActivity(sharingIntent);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audio197930.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		boolean result = handled;
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row (0 when none, as with an empty list), the player state
	 * name and the current track index in the screen's private preferences; refreshList scrolls
	 * back to listIndex.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reverses onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services and unregisters every receiver. It
	 * also drops the kept seek bar and title views so they are looked up again next time.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio197930_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindingRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		// The blink stops with the screen; the service connection starts it again while paused.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels any running details fetch and forgets the pending track and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * setCurrentTime and setTotalTime look their view up once and keep it. setTrackTitle's view is
	 * cleared in onStop and playTrack and looked up again on the next call.
	 */
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view can't be found, so the text survives until the
		// view exists and is saved with the instance state.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The stored preference decides, and it defaults to SEQUENTIAL when unset. valueOf throws on
	 * an unknown stored name rather than returning null, so the fallbacks below are reached only
	 * when getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			String modeName = audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same rules as getShuffleMode, with OFF as the default and the fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			String modeName = audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Moves the current index. Then, if the adapter has an item at that index and the service
	 * exists, it hands the playlist to the service and sends play with TRACK_INDEX. Clearing
	 * trackTitleView makes updateSeekBar fill the title from the service. If the connection is
	 * gone, the play intent is reused to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(index);
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindingRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}

	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem trackItem = playlist.getItem(itemId);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
			// The player's entries follow the state of the track it plays from this list; the
			// cache entries of a remote file follow its record.
			if (trackItem != null) {
				// current is true only for this playlist's current index while the service holds
				// this playlist and isn't stopped; the playing flag passed next can be true only
				// when current is.
				boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId) && !audioService.isStopped();
				TrackListAdapter.addTrackEntries(menu, itemId, trackItem, current, current && audioService.isPlaying(), audioCacheService);
			}
		}
	}

	/**
	 * Dispatches on the group id, taking the row index from the item id; an id of -1 or an unknown
	 * group goes to super. Groups 1 to 3 first need permission to change system settings, asked
	 * for through a settings screen if missing, and then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			result = true;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4: {
					if (shareEnabled) {
						Intent sharingIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								String shareText = formatTrackLabel(trackItem);
								// formatTrackLabel returns "" for a track with neither title nor
								// uri, and then the stream's name is shared instead.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio197930.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio197930.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;
				}

				case 6: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}

				// Downloads apply only to cacheable tracks that aren't live. With the cache
				// service bound the call is direct; otherwise a DOWNLOAD intent carries the uri
				// and AUTOPLAY, so the request still runs and the receiver can play the track
				// later.
				case 11: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true);
							} else {
								final Intent cacheServiceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", trackItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				}

				// Same as group 11, but the download is only stored and AUTOPLAY is false.
				case 12: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, false);
							} else {
								final Intent cacheServiceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", trackItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				}

				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				// Groups 14 and 15 both play the row from the start through playTrack.
				case 14:
					playTrack(trackIndex);
					break;

				case 15:
					playTrack(trackIndex);
					break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; for any other row they do nothing.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// Rewinds a track. The current track of the service's playlist seeks to 0 and has
				// its stored cache position reset; any other row only has its stored position
				// reset, and only with the cache service bound. The rows are redrawn when anything
				// changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached file directly or, without a bound cache service, through a
				// DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								final Intent cacheServiceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", trackItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				}

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, that the track isn't
	 * a live stream, and a phone for the ringtone type; each failure shows a toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", trackItem);
						serviceIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes RingtoneManager types, not menu groups, and throws on any other value, so menu group
	 * numbers 1 to 3 must be converted first.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The request codes are the menu groups 1 to 3 that handleStoragePermission passes, mapped
	 * here to RingtoneManager types. For example, a grant for code 2 sets the notification sound
	 * for pendingTrackIndex. The pending values are reset afterward on every path, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Clears the fetch state at once and posts the UI work to the handler. With a stream result,
	 * the stream section lists status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. The tag fields are emptied and the scroll offset set to the top before
	 * dialog 2 opens.
	 */
	private void showTrackInfo(final AudioItem item, final ExpansionResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String populatedTitle;
					final String lineSeparator = System.getProperty("line.separator");

					// With no stream result (null, or the empty() instance compared by identity)
					// the stream section is emptied and so hidden.
					if (result == null || result == ExpansionResult.empty()) {
						populatedTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item "Radio" and song "Tune" give "Radio", two line separators,
						// then "Tune"; an empty song title leaves just "Radio".
						if (result.getSongTitle().length() > 0) {
							populatedTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();

						} else {
							populatedTitle = item.title;
						}

						StringBuilder shoutcast = new StringBuilder();
						// Any nonzero status counts as online.
						shoutcast.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners));
						shoutcast.append(lineSeparator);
						shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackInfoShoutcast = shoutcast.toString();
					}
					trackInfoTitle = populatedTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Examples: title "Song", artist "A", genre "G" gives "Song (A, G)"; a remote item also gets "
	 * " plus its uri; with no title, the uri alone. The result is wrapped in listening_to, or
	 * empty with neither, so the callers fall back to the stream's name.
	 */
	private String formatTrackLabel(AudioItem trackItem) {
		String trackLabel = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				trackLabel = title;

				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String genre = trackItem.genre;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasGenre = ((genre != null) && (genre.length() > 0));
				if (hasArtist || hasAlbum || hasGenre) {
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");

					// The parts follow the order artist, album, genre, joined by ", ". For
					// example, album "B" and genre "G" without an artist give "Song (B, G)".
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (hasGenre) {
							sb.append(", ");
							sb.append(genre);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasGenre) {
							sb.append(", ");
							sb.append(genre);
						}
					} else if (hasGenre) {
						sb.append(genre);
					}

					sb.append(")");
					trackLabel = sb.toString();
				}
				if (trackItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel = trackLabel + " ";
					}
					trackLabel = trackLabel + trackItem.uri;
				}
			} else {

				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = trackItem.uri;
				} else {
					trackLabel = "";
				}
			}
		}
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Builds a playlist with the id, modes and class name used in onCreate and parks it in the
	 * manager's static slot. Then it asks the manager to fill it from the four resource arrays and
	 * save it to the json file, and shows the spinner, which the EXPANDED and ERROR_EXPANDING
	 * broadcasts hide.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197930_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio197930/playlist_671516_640835_197930";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = Audio197930.this.getClass().getName();
		Playlist playlist = expander.build();
		Audio197930_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197930_track_files);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197930_track_titles);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197930_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197930_track_types);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197930_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Creates the adapter on first use and afterward only swaps its playlist, then scrolls to the
	 * row savePlaylistState stored. A pending start request plays track 0 when the player is
	 * stopped, or paused on another playlist; in every case the request is then dropped.
	 */
	private void refreshList() {
		if (playlistView != null) {
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter == null) {
				adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197930);
				playlistView.setAdapter(adapter);
			} else {
				TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
				if (trackAdapter != null) {
					trackAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (needsListRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Asks the manager to load the json file if it is no older than maxAgeMillis; the outcome
	 * comes back as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.Audio197930.PlaylistManager.action.LOAD", null, this, Audio197930_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197930_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch: the control bar keeps its background, but the text colour is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
		// The colours above paint both indicators as off; they then show the modes in force.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// A color of -1 takes the foreground color of the toolbar theme.
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			defaultColor = color;
		}
		// inactiveColor is the inactive variant of defaultColor, used by shuffle and repeat to show
		// "off". Without a toolbar theme it equals defaultColor.
		inactiveColor = defaultColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), defaultColor);
		}
		// Play, pause, previous and next and the title and time texts take defaultColor. Shuffle
		// and repeat start with inactiveColor until their indicators are updated.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(defaultColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(defaultColor);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service holds a different list, the new one is handed over only if it
				// matches the service's; otherwise the method returns and the service keeps its
				// own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The index comes from the service's list when it points at the track being
					// played. Otherwise the played track is searched in the new list, first as an
					// item and then by uri. Example: service index -1 while it plays X, found at 5
					// in the new list, selects 5. An index that isn't valid, such as -1, leaves
					// the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied onto the new list before the service gets it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only with the cache service bound, a non-empty uri, and a file on disk at the path the
	 * service gives for that uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True only when both the service and the playlist exist and matches says the service holds
	 * this playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone,
	 * which blocks the ringtone entry and type.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API level M there is no runtime check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending request and asks for confirmation. OK opens the system screen for this
	 * package with request code 50, handled in onActivityResult; cancel and the negative button
	 * clear the pending values.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * ringtoneType is a menu group 1 to 3 and is also used as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set. With permission granted, the sound is
	 * set at once and the pending values cleared. Otherwise it asks for the permission, explaining
	 * first when the system says an explanation is due.
	 */
	private void handleStoragePermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio197930.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument;
	 * dismissing by back goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * With the refresh item present, the spinner replaces it now; otherwise refreshInProgress
	 * keeps the request until onCreateOptionsMenu finds the item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is true and the service
	 * holds this playlist, so a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPauseButton = false;
		if (playing && isPlayingPlaylist()) {
			showPauseButton = true;
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

}
