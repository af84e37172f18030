/*
 * Runs a screen that lists one playlist's tracks and drives a bound AudioService and
 * AudioCacheService from music controls, row taps and a per-row context menu. The playlist arrives
 * through broadcasts from Audio197921_PlaylistManager: onCreate either asks it to load the saved
 * list or builds the list from resources, a failed load triggers an expansion, and the loaded or
 * expanded list replaces the field and is handed to the player service. onStart binds both
 * services and registers four receivers, and onStop undoes all of it and saves the playlist.
 * Shuffle and repeat modes live in shared preferences and are read back on every use. Track info
 * runs through two dialogs: dialog 3 shows progress while a metadata task runs, and its result
 * fills fields that dialog 2 displays. Setting a ringtone, notification or alarm sound first needs
 * the write-settings grant, then storage permission, before SetRingtoneService is started.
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
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so the shared fields below are read and written from all of these entry
 * points.
 */
public class Audio197921 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
	/**
	 * Created in onCreate; many handlers call getAdapter on it without a null check, so they rely
	 * on onCreate having run. CacheStatusTask reads it through its owner.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * At most one status scan is kept: a new LOADED broadcast cancels the previous task before
	 * starting another, and onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * When true, the service connection and refreshAdapter start the list from track 0 and then
	 * clear it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set true when the activity hands over a non-configuration instance, and back to false in
	 * every onPause.
	 */
	private boolean retainingInstance = false;
	/**
	 * The list shown in the recycler view. It is replaced when the playlist manager broadcasts a
	 * loaded or expanded list, and the service connection may swap it for the service's own
	 * instance when both hold the same tracks.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected. onServiceDisconnected only clears serviceBound,
	 * so this reference stays until onDestroy nulls it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheLoader cacheLoader;
	/**
	 * Held only while the refresh action is in the menu; the spinner methods put a progress view
	 * on it, and null makes them record the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; it follows playlistExpandable
	 * and is kept across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * the spinner once refreshMenuItem is found.
	 */
	private boolean progressPending;
	/**
	 * True when the track resources need expanding by the playlist manager; onRestart and onStop
	 * only touch the manager for such lists.
	 */
	private boolean playlistExpandable;
	/**
	 * Passed to NowPlayingNames.getName when a share has no track text of its own.
	 */
	int colorTheme = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Paired with pendingTrackIndex; -1 means no request is waiting. Types 1, 2 and 3 mean
	 * ringtone, notification and alarm, and the same number is used as the permission request
	 * code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist position of the track waiting to be set as a sound once permissions come back; -1
	 * when nothing waits.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Last swatch colour received, painted behind the music controls.
	 */
	private int toolbarColor;
	private Toast toast = null; // instead of creating a new toast
								// every time, reuse it with setText()
	private static boolean showHints = true;
	/**
	 * Tint for the controls and for an indicator that is on; applyThemeColors replaces it before
	 * the indicators are painted.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for an indicator that is off; applyThemeColors derives it from the toolbar theme and
	 * primaryColor.
	 */
	private int secondaryColor = -536870913;
	/**
	 * True between onServiceConnected and the next disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bind request until onStop, so onStart does not issue a second bind while the
	 * first connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * This and the two flags below gate the ringtone, notification and alarm entries of the
	 * context menu and their handlers; with false nothing is offered or done.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the per-row share entry and its handler.
	 */
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar.
	 */
	private boolean shareMenuShown = true;
	/**
	 * Flipped by the blinker runnable on each call, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Created with the activity on the main thread, so work posted to it from task callbacks runs
	 * on the UI thread where dialogs and toasts can be touched.
	 */
	private final Handler uiHandler = new Handler();
	private static ParentLinkHelper activityHelper = new ParentLinkHelper();
	/**
	 * Records the display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * True while dialog 2 shows track info; saved in the instance state so a recreated activity
	 * forces a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * This field and the five below are what onPrepareDialog writes into dialog 2. showTrackInfo,
	 * FileInfoListener and ItemInfoFallback fill them, and onSaveInstanceState keeps them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied after
	 * the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info dialog 3 is fetching. It is saved as a parcelable, so a recreated activity
	 * knows a request was under way; showTrackInfo and failures clear it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	BaseInfoTask trackInfoTask;
	/**
	 * Path of the last live stream whose status fetch failed with code -3 or -1; volatile so a
	 * write from a task callback is seen by the thread reading it in differsFromLastBad.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once per creation of dialog 2 and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Connection to AudioService; bound in onStart and again by playTrack when not yet bound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder holds a reference to the service, which the activity then calls directly
			// for state, playlist and commands.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// With the service known, the seek bar can be enabled and synced if the service plays
			// this list.
			updateSeekBar();

			// Blink the time display while paused
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Three cases follow: an empty service list receives this one; a service list holding
			// the same tracks replaces the local field, so both sides share one object and the
			// playing position; any other service list is left playing as it is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service knows nothing about playlist; populate it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance keeps its current index and state, and the
					// adapter is pointed at it so the rows show that state.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending refresh starts the list from its first track now that the service can
				// take commands.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Reflect repeat and shuffle mode on UI
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old service object.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; bound in onStart while cacheBound is false and unbound in
	 * onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			// Points the cache service at this screen's own record file.
			cacheService.useCacheFile("Audio197921_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the loader along with the lost connection.
			cacheLoader = null;
		}
	};
	/**
	 * True only between onServiceConnected and a disconnect or onStop, so onStart binds again
	 * whenever it is false.
	 */
	private boolean cacheBound;
	/**
	 * The runnable toggles the current-time view on each call; the controller's start and stop
	 * decide when the calls happen. It is started when the player pauses and stopped on preparing,
	 * playing, stopping and onStop.
	 */
	private BlinkController blinker = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					// When paused, show currentTimeView blinking
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			}
	);
	/**
	 * Self-rescheduling refresh: each run copies the service position into the seek bar and time
	 * text, then posts itself again one second later only while the service is playing, so the
	 * loop ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Keep the seek bar and current time in step with the player
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position, and the time text then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar, so the next run happens on the UI thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Title "T" with album "A" and year "Y" gives "T (A, Y)"; with only
	 * artist "R" it gives "T (R)"; with no extras it gives "T". Web URLs get their path appended
	 * after a space. With no title, the path alone is used, or an empty string. The result is
	 * wrapped in the listening_to string, or stays empty, so the callers fall back to the stream's
	 * name.
	 */
	private String buildNowPlaying(AudioItem audioItem) {
		String s = "";
		String title;

		// Construct the share text out of
		// track name, album, artist and year; if available
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean album_is_set = (album != null && album.length() > 0);
				boolean artist_is_set = (artist != null && artist.length() > 0);
				boolean year_is_set = (year != null && year.length() > 0);

				// Extras join in the order album, artist, year: all three set give "T (A, R, Y)",
				// artist and year without album give "T (R, Y)", and year alone gives "T (Y)".
				if (album_is_set || artist_is_set || year_is_set) {
					s = title + " (";
					if (album_is_set) {
						s += album;
						if (artist_is_set) {
							s += ", " + artist;
						}
						if (year_is_set) {
							s += ", " + year;
						}
					}
					else {
						if (artist_is_set) {
							s += artist;
							if (year_is_set) {
								s += ", " + year;
							}
						}
						else if (year_is_set) {
							s += year;
						}
					}
					s += ")";
				}
				else {
					s = title;
				}

				if (audioItem.isRemote()) {
					// Append the item's path
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}
			}
			else {
				// No title, so use path
				// (which will usually be a filepath or URL)
				s = audioItem.uri;
				if (s == null || s.length() <= 0) {
					s = "";
				}
			}
		}
		// The listening_to format takes the built text as its argument; an empty result skips the
		// format so callers can detect it.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Records the request first so the dialog and permission callbacks know the track and sound
	 * type. With the permission already granted it sets the sound at once and clears the request;
	 * otherwise it either explains with a confirm dialog or asks straight away, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void ensureStoragePermission(int type, int trackIndex) {
		boolean doNow;

		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio197921.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				doNow = false;
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending type, which
										// onRequestPermissionsResult maps back to ringtone,
										// notification or alarm.
										ActivityCompat.requestPermissions(Audio197921.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									// Declining, or any other button, drops the pending request so
									// a later result cannot act on it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation is needed, so the system prompt is shown directly with the type
				// as its request code.
				doNow = false;
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			doNow = true;
		}

		if (doNow) {
			// Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other value
			// does nothing but still clears the pending request.
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAge goes to the manager in milliseconds: onCreate passes 0 when track info was showing or
	 * pending and one day otherwise, and onRestart passes one day. PlaylistManagerReceiver handles
	 * the loaded or not-loaded answer.
	 */
	private void loadPlaylist(long maxAge) {
		// Asynchronously loads the playlist;
		// the results are broadcast.
		Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.LOAD", null, this,
				Audio197921_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",
				"Audio197921_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from metadata callbacks. It clears the task and pending item first, so a saved state
	 * no longer restarts the fetch, then does the dialog work in a runnable on uiHandler so it
	 * runs on the main thread whatever thread the callback used.
	 */
	private void showTrackInfo(final AudioItem audioItem,
	                           final ExpansionResult expansionResult) {
		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
					@Override
					public void run() {
					String title;
						// The progress dialog is removed, not just dismissed, so the next request
						// builds it afresh.
						Audio197921.this.removeDialog(3);

						// A real stream result gives the long title and a status block; a null or
						// empty result shows only the item's title and description.
						if (expansionResult != null && expansionResult != ExpansionResult.empty()) {
							String newline = System.getProperty("line.separator");
							if (expansionResult.getSongTitle().length() > 0) {
								// With title "Radio" and song "Song", the dialog title is "Radio",
								// two line separators, then "Song"; an empty song title leaves
								// just "Radio".
								title = audioItem.title + newline + newline + expansionResult.getSongTitle();
							}
							else {
								title = audioItem.title;
							}
						Audio197921.this.trackInfoTitle = title;

							// Builds five lines: online when status is non-zero and offline when
							// it is 0, then current and unique listeners, peak listeners, maximum
							// listeners and bitrate.
							Audio197921.this.trackInfoShoutcast =
									(expansionResult.status != 0 ?
											Audio197921.this.getString(R.string.metadata_status_online) :
											Audio197921.this.getString(R.string.metadata_status_offline)) + newline +
									Audio197921.this.getString(R.string.metadata_current_listeners,
											expansionResult.currentListeners, expansionResult.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, expansionResult.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, expansionResult.maxListeners) + newline +
								getString(R.string.metadata_bitrate, expansionResult.bitrate);
						}
						else {
							Audio197921.this.trackInfoTitle = audioItem.title;
							Audio197921.this.trackInfoShoutcast = "";
						}
						// Streams carry no artist, album or year, so those sections are hidden by
						// onPrepareDialog.
						Audio197921.this.trackInfoArtist = "";
						Audio197921.this.trackInfoAlbum = "";
						Audio197921.this.trackInfoYear = "";
						Audio197921.this.trackInfoDescription = audioItem.description;

						// A new info dialog starts at the top, unlike a restored one, whose offset
						// comes from the saved state.
						Audio197921.this.trackInfoScrollY = 0;
						Audio197921.this.showingTrackInfo = true;
						Audio197921.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with the primary colour; SEQUENTIAL and any other
	 * mode reset the shuffle drawable and tint it with the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator_shuffle = (ImageButton) findViewById(
				R.id.indicator_shuffle);

		if (indicator_shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator_shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_shuffle.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator_shuffle.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				default:
					indicator_shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_shuffle.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, persists it, and updates the
	 * icon. Both reads of the mode go through loadShuffleMode, so this stored value is what later
	 * toggles and menus see.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	                            String toastText) {
		// Set shuffle mode on local and remote playlists
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders the local list at once; switching back to SEQUENTIAL
			// only changes the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist remotePlaylist = null;
		if (audioService != null) {
			remotePlaylist = audioService.getPlaylist();
		}
		if (remotePlaylist != null) {
			remotePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the remote playlist too,
				// unless it is the same as the local one.
				boolean isNotCurrentPlaylist =
						(playlist != null ? !remotePlaylist
								.hasSameOrder(playlist) : true);

				if (isNotCurrentPlaylist) {
					remotePlaylist.shuffle();
				}
			}
		}
		// Reflect change on UI
		updateShuffleIcon(shuffleMode);

		// Save it for later
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app671516.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit blocks until the value is written; the key PLAYLIST_MODE is the one
				// loadShuffleMode reads.
				editor.commit();
			}
		}
		// Menu choices pass null and show no toast; the indicator button passes text.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
	 * the primary colour, and ALL_TRACKS the plain icon in the primary colour; any other value is
	 * drawn like OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator_repeat = (ImageView) findViewById(
				R.id.indicator_repeat);

		if (indicator_repeat != null) {
			switch (repeatMode) {
				case OFF:
					indicator_repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator_repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator_repeat.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator_repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator_repeat.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				default:
					indicator_repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode even when it plays another list, and the local list gets it too;
	 * the stored value under REPEAT_MODE is what loadRepeatMode returns next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	                           String toastText) {
		// Set local and service repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Reflect change on UI
		updateRepeatIcon(repeatMode);

		// Save it for later
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app671516.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one click listener, which switches on the button id; back or an outside
	 * tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String messageText,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		// Bring up a dialog, and wait for user to respond
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);

		builder
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);

		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the flag is true and the service
	 * plays this list, play otherwise. Views are looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean fromServiceOrPrefs) {
		// Make it show play or pause based on service state
		boolean showPause = fromServiceOrPrefs && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean differsFromLastBad(String url) {
		boolean nowGood;

		if (url != null && !url.equals(lastBadHtml)) {
			nowGood = true;
		}
		else {
			nowGood = false;
		}
		return nowGood;
	}

	/**
	 * Hears the stream's status fetch: forwards its result to showTrackInfo for the item. Only
	 * codes -3 and -1 keep the stream's path in lastBadHtml, so its page isn't fetched again.
	 */
	final class StreamInfoListener implements MetadataFetchTask.ExpansionListener {

		final AudioItem item;

		StreamInfoListener(AudioItem fetchItem) {
			item = fetchItem;
		}

		@Override
		public final void onExpanded(ExpansionResult result) {
			// Forwards the expansion result to showTrackInfo() for this item.
			showTrackInfo(item, result);
		}

		@Override
		public final void onError(String badHtml, int errCode) {
			// Any other code is ignored.
			switch (errCode) {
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
	 * Result listener for the file and asset metadata tasks; fills the track info fields from the
	 * read tags and shows dialog 2.
	 */
	final class FileInfoListener implements TrackInfoListener {

		final AudioItem item;

		FileInfoListener(AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Removes dialog 3 before dialog 2 is shown; onPrepareDialog fills dialog 2 from the
			// fields.
			removeDialog(3);
			trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year hidden because
			// they are empty.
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
	 * Opens the info dialog with only the item's title and description; used when a stream's
	 * status page has been remembered as bad.
	 */
	final class ItemInfoFallback implements Runnable {

		final AudioItem item;

		ItemInfoFallback(AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void run() {
			// Does the same as the TrackInfoListener callback but without track details.
			removeDialog(3);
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
	 * Closes the progress dialog and reports that no info could be read.
	 */
	final class TrackInfoFailure implements Runnable {

		@Override
		public final void run() {
			removeDialog(3);
			Toast.makeText(Audio197921.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The null and empty checks run first, so getPath is only asked about a real url while the
	 * service is bound.
	 */
	private boolean hasCachedFile(String url) {
		// True if the cached copy of the url exists on storage
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Explains the need for the system write-settings grant. OK opens the system screen for this
	 * package with request code 50, and onActivityResult then continues to the storage step with
	 * the saved type and track.
	 */
	private void ensureWriteSettingsPermission(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app directly.
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
						Audio197921.this.startActivityForResult(intent, 50);
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
					}
				},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Callers assign the field before calling, so playlist and newPlaylist are the same object
	 * there. When the service list differs from the field and does not hold the same tracks, the
	 * method returns without touching the service, which keeps playing its own list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Hand the new playlist to the service,
		// keeping the playing track if both lists hold the same tracks
		if (audioService != null && newPlaylist != null) {
			Playlist remotePlaylist = audioService.getPlaylist();
			if (remotePlaylist != null) {
				Playlist.checkState();
				if (!remotePlaylist.isEqualTo(playlist)) {
					if (!remotePlaylist.matches(newPlaylist)) {
						return;
					}
					// Same tracks; try to preserve track index.
					int trackIndex = remotePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
							remotePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								// Fall back to matching by path
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Set the play status
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One toast object is reused, so a quick series of messages replaces the text instead of
	 * queueing popups. Null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		// Make it show a quick popup with the specified text
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio197921.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the primary colour from the text colour of the toolbar theme; with no such theme
	 * attribute the previous primary colour stays. The secondary colour equals the primary unless
	 * the toolbar theme supplies one. The primary colour then goes to play, pause, prev, next,
	 * title and both times, the secondary to the two indicators.
	 */
	private void applyThemeColors(int swatchColor) {
		// -1 means: take the primary color from the toolbar theme
		if (swatchColor == -1) {
			int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarResId), primaryColor);
		}

		// Apply primary theme color
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, Mode.SRC_IN);
		}

		// Apply secondary theme color
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	private void setTrackAsSound(int index, int ringtoneType) {
		// Set the sound that's going to be used for notification, ringtone or alarm.
		// If app has not yet been granted permission to write to storage
		// or system settings, app should call ensureStoragePermission()
		// BEFORE calling this.
		String state = Environment.getExternalStorageState();

		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// for ringtones a phone radio. The first failing check shows its toast and nothing is
		// started.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// No external storage present
			// (or it's not accessible)
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else if (audioItem.type.isLiveStream()) {
					// We can't save a live stream to a local file
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else {
					// Kick off a background service to set the track
					// as ringtone (or notification sound or alarm).
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The view is cached after the first lookup; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Selects the index in the playlist, reads the item back from the adapter, and only then, with
	 * both an item and a service, hands the list to the service and sends a play action for that
	 * index. recyclerView must already exist.
	 */
	private void playTrack(int index) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		audioItem = null;
		TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
		if (trackAdapter != null) {
			audioItem = (AudioItem) trackAdapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar look it up again and
			// take the new now-playing text from the service.
			trackTitleView = null;
			// When not bound, binding with the play intent lets onServiceConnected refresh the
			// seek bar once connected; when bound, it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Return the string for the type of sound setting currently specified
		String s = "";

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return s;
	}

	/**
	 * Registers an empty playlist shell with the manager as its current playlist, then asks the
	 * manager to expand the four resource arrays into it and save the result to the playlist file.
	 * The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		// Start a background task in the PlaylistManager
		// that expands the track resources into the playlist.
		Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio197921_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander;

		playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id =
				"Audio197921/playlist_671516_640835_197921";
		playlistExpander.source =
				Playlist.PlaylistSource.AUTOMATIC;
		// The saved modes travel with the list, so an expanded list starts in the mode the user
		// last chose.
		playlistExpander.shuffleMode = loadShuffleMode();
		playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio197921_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio197921_track_files);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio197921_track_titles);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio197921_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio197921_track_types);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",
				"Audio197921_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * statusText is what the receiver compares with no_track and what is saved for recreation, so
	 * it changes even when the view is missing.
	 */
	private void setTrackTitle(String s) {
		// Set the display title to the passed string
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * The first call builds the adapter with this activity as its row-click and context-menu
	 * listener; later calls give the existing adapter the current list. It then scrolls to the row
	 * saved by savePosition.
	 */
	private void refreshAdapter() {
		// Replace the current adapter, if need be,
		// and rebuild the visible list.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter trackAdapter =
						new TrackListAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio197921);
				recyclerView.setAdapter(trackAdapter);
			}
			else {
				TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs;
			// The activity's own preferences hold the list position, separate from the shared file
			// that stores the modes.
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh restarts from track 0 only when the service is stopped, or is
			// paused on a different list; a service playing or paused on this list keeps going.
			if (refreshPending && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService
						.getPlaylist());
				boolean restartPlaylist =
						audioService.isStopped()
								|| (audioService.isPaused()
								&& !playingPlaylist);

				if (restartPlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf returns a constant or throws on an unknown
	 * name, so the fallback chain below runs only if no preferences object comes back.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Get shared preferences, and see what mode is saved there
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app671516.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Fall back to the playlist's or service's mode
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as default; as with the repeat mode, the fallback chain
	 * runs only when no preferences object is available.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get shared preferences, and see what mode is saved there
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app671516.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// Fall back to the playlist's or service's mode
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's player state and
	 * current index, in the activity's own preferences; nothing is written before the layout
	 * manager exists.
	 */
	private void savePosition() {
		// Try to get access to shared preferences object...
		if (layoutManager != null) {
			int firstPos = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// Always save data, even if it was just to say there is no value
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}

			SharedPreferences prefs;
			prefs = getPreferences(MODE_PRIVATE);
			// ...then write out the values we care about
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						// The state is stored by enum name and the index may be -1 when nothing is
						// selected.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist holds the same tracks as this one; most
	 * control paths use it to decide between commanding the service and acting locally.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The per-app write-settings grant exists from API 23 on; earlier versions have nothing to
	 * check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls the field. It is enabled only
	 * while the service plays this list, and its position, maximum and time texts come from the
	 * service once the player is prepared.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			int duration;
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					duration = audioService.getDuration();
					// The maximum is the service's duration, so seek bar progress and service
					// positions use the same units.
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// The same variable holds the current position here before it is reloaded with
					// the duration below; -1 shows 0:00.
					duration = audioService.getCurrentPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second refresh loop in progressUpdater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					// Only user drags act. The service seeks only if it still plays this list, but
					// the time text follows the drag either way.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				// Make sure correct button is showing
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the manager saves whatever list is its current
	 * one; that is why the field is registered before the service starts.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.action.SAVE", null,
			this,
			Audio197921_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",
				"Audio197921_playlist.json");
		Audio197921_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The group ids here are the cases handled in onContextItemSelected, and the item id carries
	 * the position. Menu.NONE is 0, so the groups are 1 to 4, 6 and 11 to 19.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Build context menu for the selected item
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group 6 is track info, offered only when the row has an item.
				menu.add(Menu.NONE + 6,
						position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Don't offer to set ringtone if there's no telephony
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(Menu.NONE + 1,
						position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			// Notifications can be set on any device
			if (notificationAllowed) {
				menu.add(Menu.NONE + 2,
						position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			// Alarms can be set on any device
			if (alarmAllowed) {
				menu.add(Menu.NONE + 3,
						position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			// Sharing options
			if (shareAllowed) {
				menu.add(Menu.NONE + 4,
						position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The player's entries follow the state of the track it plays from this list; the
			// cache entries of a remote file follow its record.
			if (audioItem != null) {
				// The row counts as current when the service plays this list, this row is the
				// list's current index, and the service isn't stopped; isPlayingPlaylist
				// guarantees audioService is set before isStopped is called.
				boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position)
						&& !audioService.isStopped();
				TrackListAdapter.addTrackEntries(menu, position, audioItem, current, current && audioService.isPlaying(), cacheService);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the parent class names from resources.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources rs = getResources();
		return rs.getStringArray(R.array.activity_000_classes);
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
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// Request code 50 is the return from the write-settings screen. With the grant, the
		// pending request moves on to the storage permission step; without it, the request is
		// dropped. The result always reaches super as well.
		if (requestCode == 50) {
			// Returning from request to set WRITE_SETTINGS permission
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();

			// Play works only with a connected service; it hands over this list and plays its
			// current index, or 0 without a list, with player type 0.
			if (buttonId == R.id.play) {
				// Make sure playlist is active.
				// Then start the service with the current item,
				// and tell it to start playing that item.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// Previous track
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					// Not playing this playlist; just move the selection
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.next) {
				// Next track
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				// The stored mode, not the list's field, decides the toggle.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				String text;
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for the new mode; an unknown mode changes nothing.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						text = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						text = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						text = getString(R.string.repeat_is_off);
						break;
					default:
						repeatMode = null;
						text = null;
						break;
				}
				if (repeatMode != null) {
					setRepeatMode(repeatMode, text);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Make it carry out what's selected in the context menu
		AudioItem audioItem;
		String shareText = null;
		Intent intentShare;
		boolean handled;

		intentShare = null;
		handled = true;
		// The item id is the row position set by onCreateTrackContextMenu, and the group id is the
		// action.
		int i = item.getItemId();
		if (i != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {
				// Groups 1 to 3 set the row as ringtone, notification or alarm when allowed; the
				// write-settings grant is asked for first when missing, and the storage step
				// follows from onActivityResult.
				case 1:
					if (ringtoneAllowed) {
						// They want item made the current ringtone
						if (canWriteSettings()) {
							ensureStoragePermission(1, i);
						}
						else {
							ensureWriteSettingsPermission(1, i);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						// They want item made the current notification sound
						if (canWriteSettings()) {
							ensureStoragePermission(2, i);
						}
						else {
							ensureWriteSettingsPermission(2, i);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						// They want item made the current alarm sound
						if (canWriteSettings()) {
							ensureStoragePermission(3, i);
						}
						else {
							ensureWriteSettingsPermission(3, i);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						boolean success = true;
						String s;

						if (playlist != null) {
							audioItem = null;

							audioItem = playlist.getItem(i);

							if (audioItem == null) {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								success = false;
							} else {
								// An item without title or path gives empty text, which falls back
								// to the listening_to text with the name from NowPlayingNames.
								s = buildNowPlaying(audioItem);
								if (s.length() == 0) {
									s = getString(R.string.listening_to,
											NowPlayingNames.getName(this,
													colorTheme));
								}

								shareText = s;
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							success = false;
						}
						if (success) {
							intentShare = new Intent(
									android.content.Intent.ACTION_SEND);
							intentShare.setType("text/plain");
							intentShare.putExtra(android.content.Intent.EXTRA_TEXT,
									shareText);
						}
						if (intentShare != null) {
							this.startActivity(intentShare);
						}
					}
					break;
				case 6:
					// Group 6 remembers the item and shows the progress dialog; onPrepareDialog
					// starts the metadata task for it.
					if (playlist != null) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download a cacheable, non-live track: 11 asks for playback once
				// it is cached, 12 only stores it. AudioCacheServiceReceiver plays a track whose
				// broadcast carries the AUTOPLAY extra.
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(i);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// Cache service already exists
								// so we can call its method directly.
								cacheService.download(audioItem.uri,
										false, true);
							}
							else {
								// Start up service...
								Intent intent;
								intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(i);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								// Cache service already exists
								// so we can call its method directly.
								cacheService.download(audioItem.uri,
										false, false);
							}
							else {
								// Start up service...
								Intent intent;
								intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound service; without it the entry does nothing.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
					playTrack(i);
					break;
				case 15:
					playTrack(i);
					break;
				case 16:
					// Pause (accomplishes nothing if not playing)
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(i)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(
									audioService.getPauseAction(),
									null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop (accomplishes nothing if not playing)
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(i)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(
									audioService.getStopAction(),
									null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Replay from the start
					if (audioService != null && playlist != null) {
						boolean connectionRequested = false;

						// For the playing row the service seeks to the start and the cache's
						// stored position for that path is reset; for another row only the stored
						// position is reset, which needs the cache service. The rows are redrawn
						// only when something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setPosition(playlist.getItemUri(i),
										0);
							}
							connectionRequested = true;
						}
						else if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(i),
									0);
							connectionRequested = true;
						}

						if (connectionRequested) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(i);
						if (audioItem != null) {
							// Make it delete the cached file, if any
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent;
								intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio197921_activity_title);

		// Convert the music-controls ViewStub
		// to an actual view (from music_controls.xml).
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// Inflating the stub puts the music controls in place; with NO_ID the inflated root keeps
		// the id from its own layout. A failed inflate hides the stub.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes then do not resize the recycler view.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Retrieve saved state (possibly from previous instance)...
		boolean hadDialogPending = false;
		// Keys read here must match those written in onSaveInstanceState, including LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hadDialogPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// Are we in process of loading or expanding the playlist?
		if (!Audio197921_PlaylistManager.isLoadingOrExpanding(this)) {
			// Nope.  We should try to
			// (re-)load playlist directly from last-save place.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio197921_track_types,
				R.array.Audio197921_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Force a reload if track info
				// is being shown or requested.
				long maxAge;

				// A showing or requested info dialog forces a fresh load with maxAge 0; otherwise
				// a saved list up to one day old is used.
				if (showingTrackInfo || hadDialogPending) {
					maxAge = 0;
				}
				else {
					maxAge = DateUtils.DAY_IN_MILLIS;  // 24 hours in milliseconds
				}

				loadPlaylist(maxAge);
				// expandPlaylist() will be called by
				// PlaylistManagerReceiver if the playlist could not be loaded.
			}
			else {
				// Not expandable; build the playlist
				// directly from the track resources.
				Playlist.PlaylistExpander playlistExpander =
					new Playlist.PlaylistExpander(this);
				playlistExpander.id =
						"Audio197921/playlist_671516_640835_197921";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
						R.array.Audio197921_track_files,
						R.array.Audio197921_track_titles,
						R.array.Audio197921_track_descriptions,
						R.array.Audio197921_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = loadShuffleMode();
				loadedExpander.repeatMode = loadRepeatMode();
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();
				refreshAdapter();
			}
		} else {
			// Playlist is already being built (or perhaps is done)
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio197921_track_types,
					R.array.Audio197921_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If expanding, make sure to show the progress bar
			if (Audio197921_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Make the hardware volume control adjust MEDIA volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.loadBanner(this, adLayout);

		final WindowManager windowManager;
		int rotation;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The rotation is recorded in displayRotation.
		if (display != null) {
			rotation = display.getRotation();
			if (rotation != displayRotation) {
				displayRotation = rotation;
			}
		}

		// Colours are applied from the theme now; onToolbarSwatchReady applies them again with the
		// swatch text colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows the track info view; closing it by OK or cancel clears
			// showingTrackInfo so the state is not saved as showing.
			case 2:
				trackInfoView = LayoutInflater.from(
						this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog =
						builder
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
				break;
			case 3:
				// Dialog 3 is an indeterminate progress dialog while the metadata task runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task, forgets the item and removes the dialog so
						// the next request builds a new one; with no task, a cancel does nothing
						// here.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create options menu with share, refresh, shuffle and repeat options.
		int shareId = 0;
		int refreshId = 0;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon, or removed when shareMenuShown
		// is false.
		if (shareMenuShown) {
			shareId = R.id.share;
			MenuItem item = menu.findItem(shareId);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists that need it, and a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshId = R.id.refresh;
			refreshMenuItem = menu.findItem(refreshId);

			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The metadata task is cancelled so it does not report into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the options menu items
		boolean handled = false;

		int i = item.getItemId();
		switch (i) {
			case R.id.share: {
				handled = true;

				// Build share text
				String current = "";
				// A prepared service supplies the share text: its now-playing text unless empty or
				// equal to no_track, then the path of a remote item. Otherwise the playlist's
				// current item is described through buildNowPlaying.
				if (audioService != null && audioService.isPrepared()) {
					String audioText = audioService.getNowPlayingText();
					if (audioText != null && audioText.length() > 0 &&
							!audioText.equals(
									getString(R.string.no_track))) {
						current = getString(R.string.listening_to, audioText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						// Append the item's path
						if (current.length() > 0) {
							current += " ";
						}
						current += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					current = buildNowPlaying(playlist.getCurrentItem());
				}

				if (current.length() == 0) {
					current = getString(R.string.listening_to,
							NowPlayingNames.getName(this, colorTheme));
				}

				// Add the text to the intent and send it out
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, current);

				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh the playlist...
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			// The shuffle choices leave handled false, so super.onOptionsItemSelected still sees
			// them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat choices apply only when a playlist exists.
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
				Toast.makeText(Audio197921.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save position for later
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// For dialog 2, each section's heading, divider and text are shown only when its field
			// is non-empty, and hidden otherwise; the title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = (View)
						trackInfoView.findViewById(R.id.artist_heading);
				View line = (View)
						trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = (View)
						trackInfoView.findViewById(R.id.album_heading);
				line = (View)
						trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = (View)
						trackInfoView.findViewById(R.id.year_heading);
				line = (View)
						trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = (View)
						trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View)
						trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = (View)
						trackInfoView.findViewById(R.id.description_heading);
				line = (View)
						trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its content; the
							// offset is the saved one, or 0 for a new dialog.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// For dialog 3, the fetch depends on the item: live streams read their status page,
			// packaged assets and other files read their tags. A missing item closes the dialog
			// with an error.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// Live stream: fetch its Shoutcast metadata
					if (differsFromLastBad(audioItem.uri)) {
						pendingItem = audioItem;
						MetadataFetchTask task;

						task = new MetadataFetchTask(
								new BaseInfoTask.InfoListener() {
								@Override
								public void onPreExecute() {
								}

								@Override
								public void onExecuteComplete(
									final ExpansionResult expansionResult) {
									showTrackInfo(audioItem, expansionResult);
									}

								@Override
								public void onError(Exception error) {
									// A page that StreamInfoListener has kept as bad shows the
									// title and description; no page at all fails.
									uiHandler.post(differsFromLastBad(audioItem.uri) ?
											new TrackInfoFailure() : new ItemInfoFallback(audioItem));
								}

								@Override
								public void onCancelled() {
								}
								}, new StreamInfoListener(audioItem));
						// The task is kept so cancel and onDestroy can stop it.
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, ExpansionResult.empty());
					}
				}
				else {
					// Not a live stream: read the metadata from the file
					pendingItem = audioItem;
					final BaseInfoTask.InfoListener listener;
					listener = new BaseInfoTask.InfoListener() {
						@Override
						public void onPreExecute() {
						}

						@Override
						public void onExecuteComplete(
							final ExpansionResult result) {
							Audio197921.this.showTrackInfo(audioItem, result);
						}

						@Override
						public void onError(Exception error) {
							// File errors show the exception message as a toast.
							showToast(error.getMessage());
						}

						@Override
						public void onCancelled() {
						}
					};
					if (audioItem.isAsset()) {
						// Packaged asset
						AssetMetadataTask task;
						task = new AssetMetadataTask(listener, new FileInfoListener(audioItem));
						trackInfoTask = task;
						try {
							String s = audioItem.uri;
							// A non-empty playlist folder is prefixed to the asset name: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								s = folder + "/" + s;
							}
							AssetFileDescriptor afd = getAssets().openFd(s);

							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								// Posted so the dialog is removed after showDialog finishes
								// preparing it.
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio197921.this,
												getString(R.string.error_single_track_file,
														audioItem.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						// Remote file
						FileMetadataTask task;
						task = new FileMetadataTask(listener, new FileInfoListener(audioItem));
						trackInfoTask = task;

						task.execute(audioItem.uri);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio197921.this.removeDialog(3);
							Toast.makeText(Audio197921.this,
									R.string.error_no_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries matching the stored shuffle and repeat modes; an unknown
		// repeat mode ticks OFF.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int itemId;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				else {
					itemId = R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId;

				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// Request codes 1 to 3 come from ensureStoragePermission; a grant sets the waiting track
		// as that sound type. Other codes go to super, and the pending request is cleared in every
		// case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// How about setting it this time?
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// How about setting it this time?
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// How about setting it this time?
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only lists that need expanding are refreshed here: an EXPANDED status expands again, a
		// SAVED status reloads a list up to one day old, and other statuses do nothing.
		if (playlistExpandable) {
			AdBanner.refresh();

			PlaylistStatus status = Audio197921_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED){
				loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours in milliseconds
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset of an open info dialog is captured so it can be restored after
		// recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView;

			scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start.
		playerMode = PodcastPreferences.getDefaultPlayerType(this);

		// Launch (and bind to) audioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// serviceBound will be set true just after
			// binding in onServiceConnected()
			Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is the same value the play button sends.
			intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when missing; onStop unregisters and nulls
		// all four, so every start registers a fresh set.
		if (audioServiceReceiver == null) {
			// Create an IntentFilter instance.
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a new BroadcastReceiver object
			// and register it...
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Create an IntentFilter instance
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a new BroadcastReceiver object
			// and register it...
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Create an IntentFilter instance
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a new BroadcastReceiver object
			// and register it...
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");

			intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}
		// Before the service connects the seek bar is disabled; onServiceConnected calls this
		// again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Changes to an expandable list are saved unless the manager is already saving or
		// expanding.
		if (playlistExpandable &&
			!Audio197921_PlaylistManager.isSavingOrExpanding(this)) {
			// Make sure any changes to playlist get saved
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding also covers a bind that has not connected yet.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The blink stops with the screen; the service connection starts it again while paused.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Get rid of UI elements
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, leaving the controls' background as it is; the text colour still
		// goes to applyThemeColors, where -1 means the toolbar theme's colour.
		if (swatchColor != -1) {
			// Remember the swatch color and use it
			// as the background of the music controls
			toolbarColor = swatchColor;

			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
		// The colours above paint both indicators as off; they then show the modes in force.
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionText = intent.getAction();

			if ("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(actionText)) {
			}
			else if ("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(actionText)) {
			}
		}
	}

	/**
	 * Answers the playlist manager. Loaded and expanded lists replace the field and are synced
	 * with the service; a failed load starts an expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist has been loaded.  Check whether the service
				// is playing the current playlist...
				boolean playingPlaylist;

				// The check is made against the old list, before the field is replaced. With &&
				// binding tighter than ||, a missing service means not playing, while a service
				// with no list, or with a list matching the old one, counts as playing.
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)) {
					playingPlaylist = false;
				}
				else {
					playingPlaylist = true;
				}

				// Now load playlist and modes that are
				// already in PlaylistManager.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio197921_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The saved modes override whatever the loaded list carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Save the playlist for later
					// (in case restart or rotation happens).
					savePlaylist();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused service on this list restarts the blinking time.
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not loaded.  Better expand it...
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service is playing the current playlist...
				boolean playingPlaylist;

				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().matches(playlist)) {
					playingPlaylist = false;
				}
				else {
					playingPlaylist = true;
				}

				// Now load playlist and modes that are
				// already in PlaylistManager.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio197921_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion ended, so the spinner stops even when the manager has no list.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.mivorio.dev640835.app671516.Audio197921.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error expanding or loading playlist.
				String statusText = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws for a status text that names no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Follows the player service. Every update is ignored unless the service plays this list, and
	 * a state change redraws the rows after adjusting controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionText = intent.getAction();

			if (!isPlayingPlaylist()) {
				// The service is not playing this playlist; ignore its updates
			}
			else if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(actionText)) {
				// Now ready to start playing, or has stopped
				String stateText = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
				// valueOf throws on a missing or unknown state text.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);  // show pause button
						if (blinker != null)  {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateSeekBar restarts the one-second progress loop for a playing
						// service.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Show play button
						updatePlayPauseButtons(false);
						if (blinker != null)  {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// Show play button
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(actionText)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionText)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a real text is blanked while the service is
				// stopped and the title does not show no_track.
				boolean showingStatus = (trackTitle == null || trackTitle.length() == 0);
				if (showingStatus) {
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(actionText)) {
			} else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(actionText)) {
				String stringError =
						intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");

				if (stringError != null) {
					setTrackTitle(stringError);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionText = intent.getAction();

			// Loaded records are checked against the list, and a download asked to play its track
			// plays it once the file is in the cache. Every cache broadcast redraws the rows.
			if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(actionText)) {
				if (cacheStatusTask != null) {
					cacheStatusTask.cancel(true);
				}
				cacheStatusTask = new CacheStatusTask();
				cacheStatusTask.owner = Audio197921.this;
				cacheStatusTask.execute();
			}
			else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null) {
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
				if (index >= 0) {
					playTrack(index);
				}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Scans the playlist against the cache on a background thread and reports whether any record
	 * changed; owner must be set before execute, and its fields are read from that thread.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio197921 owner;

		@Override
		protected void onCancelled() {
			// Task was cancelled by caller
		}

		// Checks each track of the playlist against the cache
		// and brings the cache states up to date
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;

			// Without a list or a cache service nothing is scanned and nothing changed.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean trackPlaying =
							owner.playlist.matches(owner.audioService
									.getPlaylist());
					AudioItem playerAudioItem = trackPlaying ?
							owner.audioService.getCurrentItem() : AudioItem.empty();

					// Cancellation is checked before each track, so a cancelled scan stops early.
					int trackCount = owner.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount &&
							!isCancelled(); trackIndex++) {
						AudioItem audioItem = owner.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String url = audioItem.uri;
							// When the service plays another list, this comparison does not
							// matter, because the checks below also require trackPlaying.
							boolean playing = audioItem.isSameTrack(playerAudioItem);

							if (owner.cacheService.contains(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);

								// A record marked cached is reset when caching is off or the file
								// is missing on storage, for example a cached track whose file was
								// deleted.
								if (cacheItem.cached && !(cachingEnabled && owner.hasCachedFile(url))) {
									// Check failed.  Remove from cache.
									owner.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Queue the download if the item can be cached
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.download(audioItem.uri,
												false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!trackPlaying || !playing)) {
									// This item is no longer playing
									owner.cacheService
											.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Reflect current state
							if (trackPlaying && playing) {
								if (owner.audioService.isPlaying()) {
									// Show "streaming" or "playing" state
									// based on what the player is really doing
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(url,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setState(url,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService
										.isPaused()) {
									// This is the current item, and we are paused
									owner.cacheService.setState(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// With no player service, only the cached-file check runs.
					int trackCount = owner.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount &&
							!isCancelled(); trackIndex++) {
						AudioItem audioItem = owner.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (owner.cacheService.contains(url) &&
									owner.cacheService.getItem(url).cached &&
									!(cachingEnabled && owner.hasCachedFile(url))) {
								// Check failed.  Remove from cache.
								owner.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService s = owner.cacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean ok = (Boolean) result;
			// The rows are redrawn only for a finished scan that changed something.
			if (!isCancelled() && ok &&
				owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
