/*
 * Shows a playlist of audio tracks built from resource arrays, drives a bound AudioService for
 * playback and an AudioCacheService for per-track downloads, and lets a track be shared, inspected
 * for details, or set as ringtone, notification or alarm sound. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes all of it. The playlist is either built
 * straight from resources in onCreate or, when expandable, requested from
 * Audio197923_PlaylistManager through load and expand intents whose results come back through
 * PlaylistManagerReceiver. Shuffle and repeat modes are persisted in shared preferences and
 * applied to the local list and to the service. Track details flow through dialog 3, a spinner
 * that starts a background metadata task, and dialog 2, which shows the result.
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
 * Implements the click listener for its own control buttons and both track list callbacks, so
 * every button and the list adapter report straight back to this activity. Most fields are either
 * UI state restored from the instance bundle in onCreate or service handles filled in by the two
 * connections.
 */
public class Audio197923 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only use here.
	 */
	private static ParentLinkHelper navigationHelper = new ParentLinkHelper();
	private static boolean enabled = true;
    /**
     * Passed to NowPlayingNames.getName for the share text used when a track yields no text of its
     * own.
     */
    int colorTheme = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance bundle and re-applied in
     * onCreate, and the Stopped handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Filled by audioConnection and cleared in onDestroy; nearly every playback action checks it
     * for null before building a service intent from its action getters.
     */
    private AudioService audioService;
	
	/**
	 * True between the cache connection's connect callback and its disconnect or the unbind in
	 * onStop; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service. When it is null, the download and delete actions fall back to start
	 * intents, while cancel and the cache part of the restart entry do nothing.
	 */
	private AudioCacheService cacheService;

	/**
	 * True when the track list comes from Audio197923_PlaylistManager rather than straight from
	 * resource arrays. It decides whether the list is saved in onStop and reloaded in onRestart,
	 * and it survives recreation through the bundle.
	 */
	private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * When set, the next service connection or adapter update plays track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can apply it later; saved across recreation.
     */
    private boolean progressPending;
	/**
	 * Set as soon as bindService is called for the audio service, before the connection arrives,
	 * so onStart does not bind twice and onStop still unbinds a connection that is pending.
	 */
	private boolean bindRequested = false;
	
	/**
	 * These flags gate the context menu entries and the matching actions; the ringtone entry also
	 * needs telephony hardware.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private MenuItem refreshItem;
    /**
     * True while the details dialog should be on screen. It is saved so onPrepareDialog refills
     * the dialog after recreation, and while it is set onCreate passes a max age of 0 to the
     * playlist load.
     */
    boolean showingTrackInfo;
	private View trackInfoView;
    /**
     * Scroll offset of the details dialog, read from its ScrollView in onSaveInstanceState and
     * applied again once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; an empty or null optional field hides its
     * heading, rule and text views.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Preparing dialog 3 starts a task for it, and
     * showTrackInfo or a cancel clears it. It is saved as a parcelable, so a fetch interrupted by
     * recreation starts again.
     */
    AudioItem pendingItem;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local playlist shown by the adapter. After a service connection adopts the service's list,
     * this is the same object the service holds, so cursor moves here also move the service's
     * list.
     */
    private Playlist playlist;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm, the same as the context menu group
     * ids) and the track index, kept across the permission dialogs and screens; -1 means nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRequestIndex = -1;
    private CacheLoader cacheLoader;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Running metadata task for dialog 3. It is cancelled when the spinner is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	BaseInfoTask infoTask;
	
	private SeekBar progressBar;
	private Toast toast = null;
	
	/**
	 * Tints for lit and dimmed controls. applyColorTheme may replace the active one, and it always
	 * resets the inactive one, either to the active colour or to a secondary colour derived from
	 * it.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

    /**
     * Uri of the last stream whose info fetch failed or returned nothing. While a stream's uri
     * equals it, dialog 3 shows the item without fetching. It is saved in the bundle, so the skip
     * survives recreation.
     */
    volatile String lastBadHtml;
    
    /**
     * True from the audio connection callback until onStop unbinds or the service disconnects;
     * playTrack binds again while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Phase of the paused-time blink: true means the next tick shows the current time.
     */
    private boolean blinkOn = false;
    /**
     * Handler() binds to the looper of the thread that constructs the activity, so posted work
     * runs there; task callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Latest cache sync task. A LOADED broadcast cancels and replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service in serviceRef; the cast requires the
            // service to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, the times and the buttons now that the service can be asked
            // for its state.
            updateSeekBar();
            // onStop stops the blink, so reconnecting to a paused service starts it again.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. A non-empty service list that matches the local one
            // replaces it, so the screen shows the service's cursor and order and the adapter gets
            // the same object. A missing or empty service list is given the local list instead. A
            // non-empty list that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.matches(current)) {
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track once both a playlist and the service
                // exist.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators follow the persisted modes, which getPlaylistMode and getRepeatMode
            // read back.
            updateRepeatAndPlaylistIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder shape as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this activity's own record file on every connection.
            cacheService.useCacheFile("Audio197923_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Worked run: blinkOn starts false, so the first tick hides the time and sets blinkOn, and
        // the second shows it and clears it, giving one hidden and one shown phase for every two
        // ticks. Every stop elsewhere forces the view VISIBLE, because the timer can stop in the
        // hidden phase.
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
	 * Dispatches by view id. The playback buttons send start intents to the service, built from
	 * its own action getters and class, so none of them acts while audioService is null.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands the local playlist to the service and starts at the playlist's current
			// index, or at 0 without a playlist; player type 0 is always sent from here.
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev640835.app671516.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
		    // When the service is playing this list, it moves itself. Otherwise only the local
		    // cursor moves and the rows are redrawn, so the user can pick a track without starting
		    // playback. With no playlist, an error toast appears.
		    if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		} else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and the toast text names the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
		}
	}

	/**
	 * Negative indexes, such as a row that has no adapter position, are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
    }

    /**
     * Builds the long-press menu. An invalid index adds no entries at all. A null item still gets
     * the feature entries under a generic title, but no details or cache entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids 1 to 4, 6 and 11 to 19 must stay in step with the cases in
                // onContextItemSelected. The item id is the track index.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a phone radio; the notification and alarm
            // entries need only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // The player's entries follow the state of the track it plays from this list; the
            // cache entries of a remote file follow its record.
            if (item != null) {
                // current is true only when the service is playing this list, this row is its
                // cursor and playback is not stopped; the playing flag passed next also needs
                // isPlaying.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)
                        && !audioService.isStopped();
                TrackListAdapter.addTrackEntries(menu, trackIndex, item, current, current && audioService.isPlaying(), cacheService);
            }
        }
    }

	/**
	 * Each recognised group sets handled even when its feature flag is off, so the item is
	 * consumed here rather than passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the track index that onCreateTrackContextMenu stored, and the group id
		// selects the action.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
            // Ringtone, notification and alarm share one flow. Without the write-settings right,
            // the user is first asked to open the settings screen; with it, the storage permission
            // is checked and the sound is set. The group id doubles as the pending type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                handled = true;
                break;
            // Share sends plain text. An item with neither a title nor a uri yields empty text,
            // and the stream's name is used instead.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareItem = buildNowPlayingText(audioItem);
                            String defaultText;
                            if (shareItem.length() == 0) {
                                defaultText = getString(R.string.listening_to,
                                        NowPlayingNames.getName(this, colorTheme));
                            } else {
                                defaultText = shareItem;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, defaultText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }
                handled = true;
                break;
            }
            // Details: storing the item and showing dialog 3 makes onPrepareDialog start the
            // matching metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingItem = audioItem;
                            showDialog(3);
                        } else {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                handled = true;
                break;
            // Downloads with autoplay (11) or without it (12). Live streams and items that are not
            // cacheable are skipped. With the cache service bound the call is direct; otherwise a
            // DOWNLOAD start intent carries the uri and the autoplay flag to the service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Cancel needs the bound service; without it the entry does nothing, but it is still
            // consumed.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;
            // Both play entries simply start this track.
            case 14:
                playTrack(index);
                handled = true;
                break;
            case 15:
                playTrack(index);
                handled = true;
                break;
            // Pause and stop act only when the row is the cursor of the list the service is
            // playing; on any other row they do nothing.
            case 16:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()))) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // Restart from the beginning. For the current track, the service seeks to 0 and the
            // cache's saved position is reset; for another track, only the cache position is
            // reset. Rows are redrawn only when one of these happened, so with no cache service
            // and another track nothing changes.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Deletes the cached file, directly or through a DELETE start intent when the service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
			}
        }
		// Unknown group ids, and items whose id is -1, go to the superclass.
		return (handled)? true : super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen in a fixed order: toolbar and controls, button listeners, list view,
	 * restored state, then the playlist. That way the adapter and title views exist before any
	 * playlist or status text is applied. Playback and caching start later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197923_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated layout keeps its own id.
            // onToolbarSwatchReady later looks it up as R.id.music_controls.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton) this.findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)this.findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
	    b = (ImageButton)this.findViewById(R.id.indicator_shuffle);
	    if (b != null) {
	        b.setOnClickListener(this);
        }
	    b = (ImageButton)this.findViewById(R.id.indicator_repeat);
	    if (b != null) {
	        b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the bundle holds a track whose details were being fetched; it forces a zero
        // max age on the playlist load below.
        boolean gettingTrackInfo = false;
        // Restores the dialog and title state written by onSaveInstanceState; the keys must match
        // the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is updated right away, so a recreated screen keeps its text before
            // any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // If the manager is already loading or expanding, no new request is sent; the result still
        // arrives through the receiver registered in onStart.
        if (!Audio197923_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio197923_track_types, R.array.Audio197923_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load directly to playlist
                long maxAgeMillis = ((showingTrackInfo || gettingTrackInfo)) ?
                        0 : DateUtils.DAY_IN_MILLIS;
                // A max age of 0 is sent while track details are on screen or being fetched;
                // otherwise one day, 86,400,000 ms, is sent.
                loadPlaylist(maxAgeMillis);
            } else {
                // Pull out playlist directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is set in expandPlaylist, so both routes build lists under one id.
                expander.id = "Audio197923/playlist_671516_640835_197923";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio197923_track_files,
                        R.array.Audio197923_track_titles,
                        R.array.Audio197923_track_descriptions,
                        R.array.Audio197923_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the persisted preferences, not from the resources.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation, the values restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio197923_track_types, R.array.Audio197923_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio197923_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(
                R.id.contentAdLayout);
        AdBanner.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 selects the toolbar theme's text colour; onToolbarSwatchReady repaints later
        // with a swatch colour.
        applyColorTheme(-1);
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to read the saved JSON list. The answer is a PLAYLIST_LOADED
     * broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.LOAD", null,
                this, Audio197923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197923_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Registered for the status, downloaded, already-in-cache, deleted and loaded broadcasts of
	 * the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded records are checked against the list, and a download asked to play its track
            // plays it once the file is in the cache. Every cache broadcast redraws the rows.
            if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action)) {
                // Cancelling the old task first means at most one sync runs, and a cancelled task
                // skips its redraw.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio197923.this;
                cacheTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null) {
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
	 * Registered for the playback broadcasts. Events are applied only while the service plays this
	 * activity's playlist, so playback started from another list leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
                    // The STATE extra must be the name of a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, ends any blink, and
                        // resets the progress to 0:00 before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing re-reads the duration and position through updateSeekBar, which
                        // also restarts the one-second position poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar and the time, and blanks the title unless it
                        // already reads no_track. The bar is looked up again because onStop nulls
                        // the field.
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change, so the current-track marking
                    // follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are applied only while the bar reference exists; after onStop it
                    // is null.
                    if (progressBar != null) {
						int position = 
								intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = 
							intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. A non-empty text while the service is stopped
					// is blanked, like in the Stopped case, unless the title currently reads
					// no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update
				} else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action)) {
					// Errors replace the title; a missing message changes nothing.
					String errorMessage = 
							intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
						
		}

	}
	
	/**
	 * Receives both ringtone results while the screen is started; neither result changes any
	 * state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
        }
        
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the local one and gets the
     * persisted modes. A missing saved list triggers an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, because it compares
                // the service's list with the old local one. It is true when the service has no
                // list or its list matches, and then the service is given the new list below.
                boolean currentPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
				// Get data
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio197923_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateRepeatAndPlaylistIndicators();

                    // The adopted list, now carrying the persisted modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and the blink are refreshed, because the service's list may now
                    // be this one.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED makes the list be rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without a save, since expandPlaylist already
                // asked the manager to save after expanding. The spinner is hidden even when no
                // list came back.
                boolean currentPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
				// Get data
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio197923_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateRepeatAndPlaylistIndicators();

                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other statuses are ignored. The STATUS
                // extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
                if (statusString != null) {
				    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
			}
        }

    }

    // Carries the service's current track and state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // This branch only runs when the service's playlist does not match the local one.
                // At both call sites the local field already refers to newPlaylist, because it was
                // reassigned just before the call. It then adopts the new playlist only if the
                // service's playlist matches it; otherwise it returns without handing anything
                // to the service.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The index is kept when the service list's cursor points at the item the
                    // service reports. Otherwise that item is looked up in the new list, first
                    // with indexOf and then by uri. Example: the service plays an item while its
                    // list's cursor is -1; if the new list holds that item at 2, the new list's
                    // cursor moves to 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, even when the two
                // lists were equal.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the mismatch return above did not fire, including when the service
            // had no list; startPosition is reset with each hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

	/**
	 * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL when
	 * it is unset; a stored value must be a ShuffleMode name. If no mode results, the local
	 * playlist's mode is used, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same scheme for REPEAT_MODE, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Creates the adapter once, with this activity as context and as both row listeners, and
	 * afterwards only swaps its playlist. It then scrolls to the row saved by saveListState, or to
	 * 0 when none was saved.
	 */
	private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio197923));
            } else {
                TrackListAdapter adapter =
                        (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays track 0 only when the service is stopped, or is paused on a
            // different list, so a track this list is playing is not interrupted. The flag is
            // cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean currentPlaying = playlist.matches(audioService.getPlaylist());
                if (((audioService.isStopped()) || (audioService.isPaused() && !currentPlaying))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
	}

	/**
	 * Moves the local cursor first, even when playback cannot start. The item is taken from the
	 * adapter, so without an adapter, an item at that index, or the service, nothing is sent.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
			// The play intent carries the index. startService starts the service if needed, and
			// the same intent is used to bind below when no connection exists.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio197923.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", index);

			startService(intent);
			
			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again.
			trackTitleView = null;

			// When unbound, it binds and lets the connection callback refresh the bar; when
			// already bound, the bar is refreshed at once.
			if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If the right was granted and a
	 * type and index are pending, the storage permission step follows; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1) {
                    if (pendingRequestIndex != -1) {
                        requestSavePermission(pendingRingtoneType, pendingRequestIndex);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingRequestIndex = -1;
            }
        }	        
	    super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any metadata fetch, forgets the pending item and drops the service reference.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
	}

	/**
	 * Gate for most playback handling: the service exists, the local list exists, and the local
	 * list matches the service's. The test uses matches, not identity.
	 */
	private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The list position is saved on every pause, so coming back to the screen scrolls to the same
	 * row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        
        saveListState();
		
		retainingInstance = false;
	}

	/**
	 * Writes the first fully visible row to this activity's own preferences, or 0 when no row is
	 * fully visible, together with the playlist's player state and cursor. commit writes
	 * synchronously.
	 */
	private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
	 * Before API 23 the write-settings right is granted at install, so it is reported as present.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ticks the submenu entries that match the persisted modes each time the menu is shown; an
     * unknown repeat mode ticks the off entry.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that requestSavePermission used as codes.
     * Without a grant nothing is set. The pending type and index are cleared afterwards for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Reports telephony unless the manager exists and says PHONE_TYPE_NONE, so a missing manager
     * counts as having a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only expandable lists are refreshed on return. A stored EXPANDED status re-expands from
     * resources, SAVED reloads the saved file with a one-day max age, and any other status does
     * nothing.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus status = Audio197923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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

	/**
	 * Counterpart of the restore block in onCreate. The pending item is stored only while a fetch
	 * is running. The scroll offset is read from the live dialog only while it is shown; otherwise
	 * the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	/**
	 * Binds the audio service with a START action unless it is bound or already requested, binds
	 * the cache service unless it is bound, and registers the four receivers. updateSeekBar runs
	 * now with whatever service reference exists, and the connection callback runs it again once
	 * the service arrives.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayerType(this);
        
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null,
                        Audio197923.this, AudioService.class);
                intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
 				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null,
                    Audio197923.this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        
        updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
	 * drops view references so later calls look them up again.
	 */
	@Override
	protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio197923_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that is still pending, since bindRequested is set before
        // the connection arrives.
        if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
        // The blink stops with the screen; the service connection starts it again while paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		trackTitleView = null;
		progressBar = null;

        // The spinner is cleared, so a restarted screen does not keep a stale one.
        hideRefreshProgress();
	}


	/**
	 * A swatch of -1 leaves the control bar background as it was.
	 */
	@Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTitleTextColor);
        // The colours above paint both indicators as off; they then show the modes in force.
        updateRepeatAndPlaylistIndicators();
    }

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Polls the service once a second while it plays. Each run paints the position and reposts
	 * itself, and it stops reposting once the service is no longer playing. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};

    /**
     * Looks the bar up again on each call, since onStop clears it. The bar is enabled only while
     * the service plays this list; once the service is prepared, its maximum is the track
     * duration, so progress and position share units, and the times and buttons are refreshed.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // The title is fetched only when the cached title view was cleared, as
                    // playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second poll only while playing; on pause it lapses.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek the service only while it
                // plays this list, but the time text follows the thumb either way.
                progressBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

	/**
	 * These setters look their views up lazily and cache them in fields; a missing view makes them
	 * do nothing.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so it can still be saved and restored.
	 */
	private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * With -1, the active colour comes from the toolbar theme's text colour, or stays unchanged
	 * when no toolbar theme is set; any other value is used as it is. The inactive colour is the
	 * theme's secondary colour for that active colour, or equals it without a theme. The controls
	 * get the active colour and both indicators the inactive one.
	 */
	private void applyColorTheme(int bestColor) {
		if (bestColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor =
						ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = bestColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils
					.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * on this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
	    boolean current = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (current) {
                playButton.setVisibility(View.GONE);
			} else {
                playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
			} else {
                pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Passes the fixed key "material" to the shared navigation helper.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog 2 shows the track details and dialog 3 a spinner while they are fetched. Dialog 2's
     * view is kept in trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not refilled
                        // after recreation.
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
            }

            case 3: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the fetch, clears the pending item and removes the dialog,
                    // so the next request builds a new one. With no task running, the dialog is
                    // only dismissed.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(id);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Preparing dialog 3 is
     * where the fetch starts, so showDialog(3) both shows the spinner and launches the task for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional field hides its heading, rule and text together when it is empty,
                // so no blank section remains.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; it is
                        // restored only when a description is present.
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
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A stream is fetched only when its uri differs from lastBadHtml. For a uri already
            // known as bad, the item is shown at once with an empty result, which means title and
            // description only.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        final AudioItem itemCopy = pendingItem;

                        pendingItem = itemCopy;

                        // onExecuteComplete marks the uri as bad when the result is null, so the
                        // next request skips the fetch, and then shows whatever came back.
                        BaseInfoTask.InfoListener callback = new BaseInfoTask.InfoListener() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onExecuteComplete(ExpansionResult result) {
                                if (result == null) {
                                    lastBadHtml = itemCopy.uri;
                                }
                                showTrackInfo(itemCopy, result);
                            }

                            @Override
                            public void onError(Exception error) {
                                // A page that StreamInfoListener has kept as bad shows the title
                                // and description; no page at all fails.
                                handler.post(isNewHtml(itemCopy.uri) ? new TrackInfoFailure() : new ItemInfoFallback(itemCopy));
                            }

                            @Override
                            public void onCancelled() {
                            }
                        };
                        // The task is kept in infoTask so cancelling the spinner or destroying the
                        // activity can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(callback, new StreamInfoListener(itemCopy));
                        infoTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, ExpansionResult.empty());
                    }
                } else {
                    // Files: assets are read through a file descriptor and other uris by path, and
                    // both report to a FileInfoListener.
                    final AudioItem itemCopy = pendingItem;

                    pendingItem = itemCopy;

                    BaseInfoTask.InfoListener callback = new BaseInfoTask.InfoListener() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onExecuteComplete(ExpansionResult result) {
                            showTrackInfo(itemCopy, result);
                        }

                        @Override
                        public void onError(Exception error) {
                            // FileInfoListener hears null and shows the item's own title and
                            // description.
                        }

                        @Override
                        public void onCancelled() {
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback, new FileInfoListener(itemCopy));
                        infoTask = task;

                        try {
                            String filePath = pendingItem.uri;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                            // empty folder opens the uri as it is.
                            String assetFolderPath = playlist != null ? playlist.folder : null;
                            filePath = (assetFolderPath == null || "".equals(assetFolderPath)) ?
                                    filePath : assetFolderPath + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(itemCopy, null);
                                    }

                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback, new FileInfoListener(itemCopy));
                        infoTask = task;

                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // Without a pending item, for example after a fetch ended before recreation, the
                // restored spinner is removed; the removal is posted rather than done during
                // preparation.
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
     * False for a null uri, so a stream without a uri is never fetched.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Receives one stream item's fetch outcomes; a successful expansion goes straight to
     * showTrackInfo.
     */
    final class StreamInfoListener implements MetadataFetchTask.ExpansionListener {
        final AudioItem item;

        StreamInfoListener(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Codes -3 and -1 keep the stream's uri in lastBadHtml. -2 and every other code are
            // ignored.
            switch (errorCode) {
            case -3:
            case -1:
                lastBadHtml = item.uri;
                break;
            case -2:
            default:
                break;
            }
        }

        @Override
        public final void onExpanded(ExpansionResult result) {
            showTrackInfo(item, result);
        }
    }

    /**
     * Shows file tags for one item. A null info gives an empty artist, album and year, while the
     * title and description come from the item and the stream section stays empty. It closes the
     * spinner and opens dialog 2.
     */
    final class FileInfoListener implements TrackInfoListener {
        final AudioItem item;

        FileInfoListener(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            removeDialog(3);
            hideRefreshProgress();
            trackInfoTitle = item.title;
            if (info == null) {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            } else {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Fills the same fields as FileInfoListener but with no tags at all: artist, album, year and
     * the stream section stay empty.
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
     * Closes the spinner and shows only a toast; dialog 2 is not opened.
     */
    final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio197923.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed when sharing is off.
     * Refresh is kept only when needRefreshAction is set, and refreshItem is stored so the spinner
     * can be swapped in; a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Swaps an indeterminate progress view into the refresh item. Before the menu exists, the
	 * request is remembered in progressPending instead.
	 */
	private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(
                    refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
	}

	/**
	 * Restores the refresh icon if the item exists, and always cancels a remembered request.
	 */
	private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
	}

	/**
	 * Shuffle entries leave handled false, so super also sees them, and repeat entries are handled
	 * only when a playlist exists. An intent built by a case is started after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
        switch (item.getItemId()) {
		case R.id.goto_current_track: {
            handled = true;
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
                handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		}

		// Saves the scroll position first, then rebuilds the list from resources through the
		// manager.
		case R.id.refresh: {
            handled = true;
            saveListState();
            expandPlaylist();
            break;
        }

		// With a prepared service, the text is listening_to filled with the now-playing text
		// (skipped when it is empty or no_track), followed by the uri of a remote item. For
		// example, now-playing "Song" and a remote item give the filled string, a space and the
		// uri. Otherwise the playlist's current item is used, and an empty result falls back to
		// the stream's name.
		case R.id.share: {
            handled = true;
            String defaultText = "";
            String shareItem = "";
            if (audioService != null && audioService.isPrepared()) {
                shareItem = audioService.getNowPlayingText();
                if (shareItem != null && shareItem.length() > 0 &&
                        !shareItem.equals(getString(R.string.no_track))) {
                    defaultText =
                            getString(R.string.listening_to, shareItem);
					
				}
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
						if (defaultText.length() > 0) {
							defaultText += " ";
						}
						defaultText += audioItem.uri;
					}
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                defaultText = buildNowPlayingText(audioItem);
            }
			if (defaultText.length() == 0) {
				defaultText =
						getString(R.string.listening_to, NowPlayingNames
								.getName(this, colorTheme));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, defaultText);
			break;
		}

		case R.id.stop: {
            handled = true;
            if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		}
		}
		if (intent != null) {
            startActivity(intent);
        }
		if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }
		return (handled);	
	}

    /**
     * This builds the share text for an item. For example, title "Song", album "A", no genre and
     * year "1999" give "Song (A, 1999)". A remote item then gets a space and its uri appended. An
     * untitled item uses its uri, and with neither the text is empty. The result is wrapped in the
     * listening_to string, or empty, so the callers fall back to the stream's name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying;

        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String itemInfoAlbum = audioItem.album;
                String itemInfoGenre = audioItem.genre;
                String itemInfoYear = audioItem.year;
                boolean hasAlbum = (itemInfoAlbum != null) && itemInfoAlbum.length() > 0;
                boolean hasGenre = (itemInfoGenre != null) && itemInfoGenre.length() > 0;
                boolean hasYear = (itemInfoYear != null) && itemInfoYear.length() > 0;

                if (hasAlbum || hasGenre || hasYear) {
                    String extraInfo = nowPlaying + " (";
                    if (hasAlbum) {
                        extraInfo += itemInfoAlbum;
                        if (hasGenre) {
                            extraInfo += ", " + itemInfoGenre;
                        }
                        if (hasYear) {
                            extraInfo += ", " + itemInfoYear;
                        }
                    } else if (hasGenre) {
                        extraInfo += itemInfoGenre;
                        if (hasYear) {
                            extraInfo += ", " + itemInfoYear;
                        }
                    } else if (hasYear) {
                        extraInfo += itemInfoYear;
                    }
                    nowPlaying = extraInfo + ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            } else {
                nowPlaying = "";
            }
        } else {
            nowPlaying = "";
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Remembers the type and index before asking, since the answer arrives later. The request code
     * equals the type, which onRequestPermissionsResult maps back to a ringtone type. With the
     * permission already held, the sound is set at once and the pending values are cleared.
     */
    private void requestSavePermission(int type, final int index) {
        pendingRingtoneType = type;
        pendingRequestIndex = index;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first.
            // OK requests the permission, while cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio197923.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, that there is a playlist and an item at a valid
     * index, that it is not a live stream, and, for a ringtone, that there is a phone radio. The
     * live-stream and no-phone failures show their own toast; the others set errorMessage, which
     * is shown at the end. On success SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int index, final int ringtoneType) {
        boolean successful = true;
        AudioItem audioItem = null;
        String errorMessage = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this, this.getString(
                                R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        successful = false;
                    } else if (!hasTelephony()) {
                        int message;
                        switch (ringtoneType) {
                        case RingtoneManager.TYPE_RINGTONE:
                            message = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, message,
                                    Toast.LENGTH_LONG).show();
                            successful = false;
                            break;
                        default:
                            break;
                        }
                    }
                } else {
                    successful = false;
                    errorMessage =
                        this.getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                successful = false;
                errorMessage =
                    this.getString(R.string.error_no_playlist);
            }
        } else {
            String ringtoneName = getTypeName(ringtoneType);
            errorMessage = this.getString(
                        R.string.unable_to_set_no_external_storage, ringtoneName);
            successful = false;
        }

        if (successful) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        } else {
            if (errorMessage != null) {
                Toast.makeText(this, errorMessage,
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(final int ringtoneType) {
        String ringtoneName = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneName = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneName = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Keeps one Toast and replaces its text, so quick mode changes update a single message; null
     * or empty text shows nothing.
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
     * Clears the task and the pending item at once, so a save made before the post runs will not
     * restart the fetch. It then posts the UI work to the handler, so task callbacks may call it.
     */
    void showTrackInfo(final AudioItem item, final ExpansionResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // A null result, or one identical to ExpansionResult.empty(), shows only the
                    // item's title and no stream statistics.
                    if (result != null && result != ExpansionResult.empty()) {
                        // The song title from the result goes under the item title after a blank
                        // line. The stream section lists on- or offline (a status other than 0
                        // means online), current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (result.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream details carry no tags, and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio197923.this.showDialog(2);
                }

            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; dismissal
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only with a bound cache service, a non-empty uri, and a file at the path the service
     * maps that uri to.
     */
    private boolean isCachedFilePresent(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getPath(fromUri)).exists();
    }

    /**
     * Stores the type and index, then asks the user to open the system screen that grants the
     * write-settings right to this package. That screen returns with request code 50 to
     * onActivityResult; declining or dismissing drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingRequestIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                                Audio197923.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * The mode is applied to the local playlist and to the service's playlist, and persisted. The
     * service's playlist is shuffled separately only when hasSameOrder reports it differs from
     * the local one, or there is no local playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local list every time; SEQUENTIAL only sets the mode
            // and reorders nothing here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !current.hasSameOrder(playlist) : true) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is written to the shared AudioActivity preferences that getPlaylistMode reads.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, resets the plain icon and dims it; SHUFFLE keeps the
     * current icon and lights it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, repaints the indicator and persists
     * REPEAT_MODE. The toast appears only for a non-empty message, so menu choices, which pass
     * null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon lit, and ALL_TRACKS
     * the plain icon lit.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(
                        ThemeUtils.resolveColor(Audio197923.this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Repaints both indicators from the persisted modes.
     */
    private void updateRepeatAndPlaylistIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores a list built only from the id, the modes and the class name as the manager's current
     * playlist. It then sends EXPAND with the resource array ids and the file name and asks for a
     * save afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner shows in the
     * meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197923_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio197923/playlist_671516_640835_197923";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio197923_PlaylistManager.setCurrentPlaylist(
                expander.build());
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio197923_track_files);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio197923_track_titles);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio197923_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio197923_track_types);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",
                "Audio197923_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The list itself travels through the manager's static current playlist, and the SAVE intent
     * names only the file. A later PLAYLIST_SAVED broadcast changes nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197923.PlaylistManager.action.SAVE",
                null, Audio197923.this, Audio197923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197923_playlist.json");
        Audio197923_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache records with the playlist in doInBackground, off the main thread. The
     * activity field must be set before execute. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio197923 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            // Nothing is checked without both a playlist and the cache service; the result is then
            // false and no redraw follows.
            if (activity.playlist != null && activity.cacheService != null) {
                // The cache settings are read once per run.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is not playing this list, AudioItem.empty() is compared
                    // with each item instead of the service's current item.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem =
                            playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(audioItem);
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // A cached record stays cached only while caching is allowed
                                    // and its file is still present.
                                    boolean noLongerCached = !(cachingEnabled && activity.isCachedFilePresent(fileName));
                                    if (noLongerCached) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        updated = true;
                                    }
                                }
                                // With auto-download on, a QUEUED record of a cacheable, non-live
                                // item starts its download. A PLAYING or STREAMING record that is
                                // not the service's current track on this list is marked STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistPlaying || (!currentlyPlaying)) {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record then mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // the record as it is.
                            if (playlistPlaying && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached records are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    boolean noLongerCached = !(cachingEnabled && activity.isCachedFilePresent(fileName));
                                    if (noLongerCached) {
                                        activity.cacheService.setDownloaded(fileName, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True when any record changed, which triggers one redraw.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only after a run that was not cancelled and changed a record.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
