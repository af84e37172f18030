/*
 * Shows a list of audio tracks with player controls, relaying choices to a playback service and a
 * cache service bound in onStart and released in onStop. The list comes from resource arrays or,
 * when they need expanding, from the playlist manager service, whose broadcasts return it through
 * PlaylistManagerReceiver and syncServicePlaylist. Commands go out as start-service intents;
 * service broadcasts drive the seek bar, title, buttons and paused-time blink. Shuffle and repeat
 * modes live in one preferences file and apply to this list and the service's. Track menus cover
 * sounds, sharing, caching and an info dialog filled by background tasks.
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
 * Serves as click listener for the control buttons and as both track listeners of
 * TrackListAdapter. refreshList builds the adapter with this activity as context and as both
 * listeners, so row taps arrive in onTrackClick and long-presses in onCreateTrackContextMenu.
 */
public class Audio197917 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static ParentLinkHelper navHelper = new ParentLinkHelper();
    /**
     * Background colour from the toolbar swatch, stored by onToolbarSwatchReady and painted onto
     * the music controls bar.
     */
    private int swatchColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string when the service stops.
     */
    private String statusText;
    /**
     * At most one sync pass is referenced here: a new LOADED broadcast cancels the previous task
     * before starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Passed to NowPlayingNames.getName to build the fallback share text when no track can be
     * described.
     */
    int colorTheme = -1;
    /**
     * Metadata task currently fetching info for the track info dialog; cancelling the progress
     * dialog or destroying the activity cancels it, and showTrackInfo clears it when results
     * arrive.
     */
    BaseInfoTask infoTask;
    /**
     * Track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the fetch, and it is saved as "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * Uri of the one live stream whose info page last failed with code -1 or -3; isNewHtml
     * compares against it, and volatile makes a write from any thread visible to those reads.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Track info dialog view and the texts shown in it
    View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * In dialog 2 an empty or null value hides its heading, divider and text, except the title,
     * which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Service instance taken from the binder's serviceRef; it stays null until the first
     * connection and is cleared again in onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is filled and registered in onStart only when null, and unregistered and
     * nulled in onStop, so a non-null field means its receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only once the cache connection arrives, and cleared on disconnect or when onStop
     * unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; the list
     * then comes from the playlist manager, onStop saves it and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the player connection starts track 0; onCreate starts each
     * instance with it false.
     */
    private boolean needsReload;
    /**
     * Set true when the activity retains its instance for a configuration change and false again
     * in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * lists and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Dialog 2 fills its views only while this is true; the dialog's OK and cancel clear it, and
     * it is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * List shown in the recycler; it can be replaced by the service's own instance when the two
     * match, or by a list delivered from the playlist manager.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm sound, held with
     * pendingTrackIndex across the confirm dialog, the system settings screen and the permission
     * prompt; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a fresh message replaces the text of the shown one instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, whereas bindRequested turns true as soon
     * as bindService is called; onStop unbinds when either is set, so a bind still waiting for its
     * connection is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * a false flag hides the entry and makes a click on its group do nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShare = true;
    /**
     * Flipped by the blink runnable on each tick, so the current time alternates between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity; dialog work from the
     * metadata callbacks is posted to it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service; on connect it hands over or adopts the playlist and
     * brings the seek bar, blink and mode indicators up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A paused service starts the time blinking at once; no state broadcast comes for it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // With no list or an empty one in the service, this activity's list is handed over
            // without autoplay; a matching list in the service is adopted instead, so the rows
            // show the service's current index and state. A different, non-matching list in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A reload that refreshList left pending because it needed the service is carried
                // out here by playing track 0.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }
            // The indicators are repainted from the saved modes once the connection is up.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each control becomes an intent to the playback service; prev and next go through the service
     * only while it plays this list, and otherwise just move this list's current index and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The play intent carries the list's current index, or 0 with no list, so playback
                // starts on the track last selected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Example: with the service playing another list, prev calls playlist.previous()
                // and only the highlighted row changes; nothing is sent to the service.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Shuffle has two states and toggles between them, with the toast naming the new
                // state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // press while ONE_TRACK is saved stores ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
            }
        }
    }

    /**
     * Connection to the cache service; on connect it points the service at this activity's record
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.useCacheFile("Audio197917_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    public Audio197917() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers the four receivers; the player bind is skipped while a
     * bind is pending or done, and each receiver is created only when its field is null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getDefaultPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action goes with the bind, and BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each filter lists the broadcasts its receiver tells apart by action; every registration
        // here pairs with an unregistration in onStop.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.ERROR");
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

        // audioService may still be null at this point, in which case the seek bar is disabled
        // until the connection calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already busy, cancels the
     * cache sync, unbinds both services, stops the blink, unregisters the receivers and forgets
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save is not started on top of one
        // already running.
        if (playlistExpandable) {
            if (!Audio197917_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Nulling these forces fresh lookups; a null trackTitleView makes the next updateSeekBar
        // reload the title from the service, and a null seekBar stops the progress updater at its
        // next run.
        trackTitleView = null;
        seekBar = null;

        // The progress action is removed and the pending request cleared, so a stopped activity
        // does not come back showing a spinner.
        hideRefreshAction();
    }

    /**
     * Checks the sub-item that matches each saved mode before the menu is shown; an unexpected
     * repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int subItemId;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to this list and then to the service's, repaints the indicator, saves
     * the mode and shows the message; this list is reshuffled first so the service list can be
     * compared with its new order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled unless hasSameOrder reports it already in this
            // activity's order, so it isn't reshuffled away from the list shown here.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // This preferences file also backs loadShuffleMode and loadRepeatMode; commit writes
        // synchronously, so a following load already sees the new value.
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);

        SharedPreferences.Editor ed = pref != null ? pref.edit() : null;
        if (ed != null) {
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
        }
        // Options menu callers pass null, so their mode changes show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and this list directly; the indicator, saved
     * preference and optional toast then follow as in setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);

        SharedPreferences.Editor ed = pref != null ? pref.edit() : null;
        if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * True only when the service and this list both exist and this list matches the service's; the
     * controls, the seek bar and AudioServiceReceiver all depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener);
        Dialog dlg = builder.create();

        dlg.show();
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system screen that grants this
     * package the right to write settings, with request code 50 so onActivityResult can resume the
     * flow; cancel or back drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this application's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the sound flow. Without storage write permission it asks for it, through a
     * rationale dialog when the system advises one, using request code 1, 2 or 3 so
     * onRequestPermissionsResult knows the sound type; with permission granted it sets the sound
     * at once and clears the pending request.
     */
    private void handleWriteStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String requestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio197917.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes match the context menu groups: 1 is the ringtone, 2 the notification sound and
            // 3 the alarm sound; any other code only clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Example: code 2 with grantResults holding PERMISSION_GRANTED sets the notification sound for
     * pendingTrackIndex, while an empty result array sets nothing. The pending state is cleared
     * after every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 comes back from the write-settings screen; its result code is ignored and
     * canWriteSettings is checked again, so only a real grant moves on to the storage step with
     * the stored code and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleWriteStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The adapter reports positions; a negative index is ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Each entry stores its action as the group id and the track index as the item id, which
     * onContextItemSelected reads back; groups 1 to 4 and 6 are added here, the player and cache
     * entries by TrackListAdapter.addTrackEntries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Group 6 opens the track info dialog; it is offered only when the list has an
                // item at this index.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices whose telephony service reports no
            // phone type.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The player's entries follow the state of the track it plays from this list; the
            // cache entries of a remote file follow its record.
            if (track != null) {
                // current holds only when the service plays this list, this row is its current
                // index and playback is not stopped; it and the playing flag are passed to the
                // adapter, which adds the entries.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped();
                TrackListAdapter.addTrackEntries(menu, trackIndex, track, current, current && audioService.isPlaying(), cacheService);
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action; an item id of -1 or an
     * unknown group goes to super, while every listed group reports the item as handled even when
     * its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Writing the sound needs two grants, write settings first and then external
                    // storage; the break inside skips the settings request when settings can
                    // already be written.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleWriteStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            handleWriteStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            handleWriteStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    if (canShare) {
                        Intent shareIntent;
                        // Example: a track titled "Song" by "Artist" shares the listening_to text
                        // built from "Song (Artist)"; a track with neither title nor uri falls
                        // back to the name from NowPlayingNames.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String listening = describeTrack(track);
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to,
                                            NowPlayingNames.getName(this, colorTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog for that id reads it to start the fetch.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads the track and asks for it to play when done, group 12 only
                // downloads; the third argument to download and the AUTOPLAY extra carry the same
                // flag. Live streams and tracks that aren't cacheable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                                break;
                            }
                            // Without a bound cache service the request travels as a DOWNLOAD
                            // intent built on the application context; when a cache broadcast
                            // carries AUTOPLAY true with the track's uri,
                            // AudioCacheServiceReceiver plays it.
                            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound service; there is no intent path for it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the track at this index through playTrack.
                case 14:
                    playTrack(itemId);
                    break;

                case 15:
                    playTrack(itemId);
                    break;

                // Pause and stop act only when the row is the current track of the list the
                // service is playing; on other rows the click does nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restarts from the beginning: the playing track is seeked to 0 and its stored
                // cache position reset too, while any other track only has its cache position
                // reset, which needs the cache service. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(itemId), 0);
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
                    break;

                // Group 19 deletes the cached copy, through the bound service or else a DELETE
                // intent to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Reached from every listed group through break, so these items count as handled
            // whether or not anything was done.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the menu, keeps share as an always-shown action when showShare is set, and keeps
     * refresh only when needRefreshAction is set, applying a progress request that arrived before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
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
            // The item is kept so showRefreshAction and hideRefreshAction can swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Looks the view up on first use and keeps it; the field stays null until the controls are
     * inflated.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each run flips the current time between visible and invisible, starting with invisible since
     * blinkOn begins false; BlinkController decides when runs happen, and the callers that stop it
     * set the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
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
     * Gives the recycler this list, creating the adapter the first time, scrolls to the row saved
     * by savePlaybackState and then carries out a pending reload if the service is available.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio197917));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity and is the store savePlaybackState writes
            // "listIndex" to; a missing key scrolls to row 0.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The flag is cleared only when the list and service both exist; otherwise it stays
            // set so onServiceConnected can start the track once bound.
            if (needsReload) {
                if (playlist != null && audioService != null) {
                    boolean sameAsService = playlist.matches(audioService.getPlaylist());
                    // Example: with the service paused on another list, track 0 of this list
                    // starts; paused on this same list, nothing is restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                    needsReload = false;
                }
            }
        }
    }

    /**
     * Marks the track as current, then, if the adapter has an item at that index and the service
     * is known, hands the list to the service and sends a play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // An out-of-range index or a missing adapter gives no item, and nothing is sent; the
        // current index was already changed above.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // startPosition is reset to 0 and autoPlay cleared on every handoff; the track index
            // travels in the intent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar read the now-playing
            // text again.
            trackTitleView = null;
            // When the connection has dropped, the play intent doubles as a new bind request;
            // otherwise the seek bar is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the dimmer iconColor; shuffle keeps the current
     * drawable and tints it with textColor to mark it on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the repeat icon in iconColor; one-track swaps in the repeat-one icon and
     * all-tracks uses the repeat icon, both ending tinted with textColor to mark them on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Before Android M apps needed no runtime grant to write system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A null TelephonyManager counts as having telephony; otherwise a phone type of
     * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, returns false and hides the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks the text colour, from the toolbar theme when the argument is -1 and from the swatch
     * otherwise, derives a secondary iconColor from the same theme, then tints every control; the
     * shuffle and repeat indicators get iconColor here.
     */
    private void applyTheme(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // When the toolbar_theme attribute resolves to 0, textColor keeps its previous
                // value.
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = swatchTextColor;
        }
        // iconColor starts equal to textColor and is replaced only when a toolbar theme exists.
        iconColor = textColor;
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other value
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int whichType) {
        String typeName;
        switch (whichType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + whichType);
        }
        return typeName;
    }

    /**
     * Runs its checks in order: mounted external storage, a list, a valid index, a track that is
     * not a live stream and, for ringtones only, telephony. SetRingtoneService then receives the
     * track, the list's folder and the type, and answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneFor(int trackIndex, int whichType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index gives null and the could-not-get-selected-item toast.
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(whichType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && whichType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", whichType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(whichType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an empty list shell carrying the id, source, saved modes and class name, stores it as
     * the manager's current list and asks the manager service to expand it from the four resource
     * arrays and save the result; progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197917_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio197917/playlist_671516_640835_197917";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The shell is stored before startService so the service finds it when it handles the
        // EXPAND action.
        Audio197917_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197917_track_files);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197917_track_titles);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197917_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197917_track_types);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197917_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager service to load the saved list from the JSON file with the given maximum
     * age in milliseconds; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.LOAD", null, this, Audio197917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197917_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Id 2 is the track info dialog, whose content view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; id 3 is the indeterminate progress dialog shown
     * while a fetch runs. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog builder attaches it through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later prepare of dialog 2 leaves its views alone and the saved
                                // state records it closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the track and
                        // removes the dialog so the next request builds a new one; with no task
                        // running nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * Runs each time a managed dialog is shown: id 2 fills its views from the trackInfo fields,
     * and id 3 starts the metadata fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, shoutcast and description each follow this pattern: a
                    // non-empty value shows heading, divider and text; otherwise all three are
                    // gone.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored in a posted runnable so it runs
                            // after the dialog is laid out; it is applied only when a description
                            // is shown.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // A live stream's page is fetched only when its uri is not the one recorded as
                    // bad; a known bad page shows the track's own title and description at once.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            BaseInfoTask.InfoListener listener = new BaseInfoTask.InfoListener() {

                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onExecuteComplete(ExpansionResult result) {
                                    showTrackInfo(track, result);
                                }

                                @Override
                                public void onError(Exception error) {
                                    showToast(error.getMessage());
                                    // A page that StreamInfoListener has kept as bad shows the
                                    // title and description; no page at all fails.
                                    handler.post(isNewHtml(track.uri) ? new TrackInfoFailure() : new ItemInfoFallback(track));
                                }

                                @Override
                                public void onCancelled() {
                                }
                            };
                            // StreamInfoListener receives the expansion from the fetch task and
                            // records bad pages, so a failing uri is not fetched again.
                            MetadataFetchTask task = new MetadataFetchTask(listener, new StreamInfoListener(track));
                            infoTask = task;
                            task.execute(new String[] {track.uri});
                        } else {
                            showTrackInfo(track, ExpansionResult.empty());
                        }
                    } else {
                        pendingTrack = track;
                        BaseInfoTask.InfoListener listener = new BaseInfoTask.InfoListener() {

                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onExecuteComplete(ExpansionResult result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void onError(Exception error) {
                                showToast(error.getMessage());
                            }

                            @Override
                            public void onCancelled() {
                            }
                        };
                        // Assets are opened by name, prefixed with the list's folder when it has
                        // one: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        if (track.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener, new FileInfoListener(track));
                            infoTask = task;
                            try {
                                String name = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + '/' + name;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(name)});
                            } catch (IOException ioe) {
                                // A missing asset clears the pending state, closes the progress
                                // dialog and shows the uri as a toast, posted to the handler.
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(track.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other local tracks are read by their uri string.
                            FileMetadataTask task = new FileMetadataTask(listener, new FileInfoListener(track));
                            infoTask = task;
                            task.execute(new String[] {track.uri});
                        }
                    }
                } else {
                    // Without a pending track no fetch starts; a could_not_get_track_info toast is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.could_not_get_track_info));
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the handler closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2; posting lets task callbacks call it.
     */
    private void showTrackInfo(final AudioItem track, final ExpansionResult expansionResult) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // The empty result is compared by reference with ExpansionResult.empty(), so
                    // that instance counts as no metadata.
                    if (expansionResult != null && expansionResult != ExpansionResult.empty())  {
                        if (expansionResult.getSongTitle().length() > 0) {
                            // Example: track "Radio One" with song title "Tune" gives "Radio One",
                            // a blank line and then "Tune".
                            trackInfoTitle = track.title + newLine + newLine + expansionResult.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Online when the status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (expansionResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(expansionResult.currentListeners), Integer.valueOf(expansionResult.uniqueListeners)) + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(expansionResult.peakListeners)) + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(expansionResult.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(expansionResult.bitrate));
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on this path and the description comes
                    // from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Only one bad uri is remembered: a second failing stream replaces the first, which then
     * counts as new again; a null uri never counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Passes expansion results to the activity. On error codes -1 and -3 the stream's uri is kept
     * in lastBadHtml, so its page isn't fetched again; other codes are ignored.
     */
    final class StreamInfoListener implements MetadataFetchTask.ExpansionListener {
        /**
         * Track the expansion belongs to, used when the result or error arrives.
         */
        final AudioItem item;

        StreamInfoListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onExpanded(ExpansionResult result) {
            showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Codes -1 and -3 mark the page bad; the case labels fall through to the same
            // assignment.
            switch (errorCode) {
                case -3:
                case -1:
                    lastBadHtml = item.uri;
            }
        }
    }

    /**
     * Receives the tag data read by the file or asset task and opens dialog 2 with the track's own
     * title and description plus any artist, album and year; a null TrackInfo leaves those three
     * empty.
     */
    final class FileInfoListener implements TrackInfoListener {
        final AudioItem item;

        FileInfoListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed directly, not posted, before the info dialog opens.
            removeDialog(3);
            hideRefreshAction();
            trackInfoTitle = this.item.title;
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
            trackInfoDescription = this.item.description;
            // showDialog(2) fills the info views from these fields in onPrepareDialog, which
            // needs showingTrackInfo set.
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Posted when a stream fetch fails for a page already recorded as bad; it shows the item's own
     * title and description with the other fields blank.
     */
    final class ItemInfoFallback implements Runnable {
        final AudioItem item;

        ItemInfoFallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void run() {
            removeDialog(3);
            hideRefreshAction();
            trackInfoTitle = this.item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = this.item.description;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Posted when a stream fetch fails for a page not recorded as bad; it only closes the progress
     * dialog and shows a toast.
     */
    final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio197917.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "Song (Artist, Album, 1999)", skipping missing parts: only a year gives "Song
     * (1999)", none gives "Song". An item that shows its uri gets it appended after a space; an
     * empty title falls back to the uri alone. The result is wrapped in the listening_to string,
     * or empty when the item names nothing, so the callers fall back to the stream's name.
     */
    private String describeTrack(AudioItem playingItem) {
        String title;
        if (playingItem != null) {
            title = playingItem.title;
            if (title != null && title.length() > 0) {
                String artist = playingItem.artist;
                String album = playingItem.album;
                String year = playingItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "Art", no album and year "1999" give "Song (Art,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The remote check applies with or without the parenthesised details, so a remote
                // item titled "Song" becomes "Song" followed by a space and its uri.
                if (playingItem.isRemote()) {
                    StringBuilder sb = new StringBuilder(title);
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(playingItem.uri);
                    title = sb.toString();
                }
            } else {
                if (playingItem.uri != null && playingItem.uri.length() > 0) {
                    title = playingItem.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service, enabling the
     * bar only while the service plays this list, and installs a listener that seeks when the user
     * drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service reports a prepared track only the progress is reset; max and
                // times keep their old values.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when the cached view was cleared, as
                    // by playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The progress updater is posted once per call and re-posts itself every
                        // 1000 ms while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the updater and the
                        // broadcasts, so only a drag seeks; the time label follows the drag even
                        // when the service has since switched lists.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Utility method to load the saved shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);

        Playlist.ShuffleMode mode = null;
        if (pref != null) {
            // The stored name defaults to SEQUENTIAL when the key is missing; valueOf throws
            // IllegalArgumentException for a name that is not a ShuffleMode.
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The fallbacks apply only when no preferences object is returned.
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
     * Utility method to load the saved repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);

        Playlist.RepeatMode mode = null;
        if (pref != null) {
            // As for shuffle, a missing key gives OFF and an unknown stored name throws.
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so it still reaches the saved state and
        // the Stopped check.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Once both views are found exactly one of play and pause is visible: pause only while the
     * argument is true and the service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the bar and current time to the service's position and re-posts itself every 1000 ms
     * while the service plays; it stops once playback stops or onStop clears the seek bar field.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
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
    };

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's player state
     * and current index in this activity's preferences; refreshList scrolls back to the row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);

            SharedPreferences.Editor ed = pref != null ? pref.edit() : null;
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Hands this list to the manager through its static current-list slot, then starts a SAVE to
     * the same JSON file that loads read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.SAVE", null, this, Audio197917_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197917_playlist.json");
        Audio197917_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present its action view becomes the progress layout; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu build shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        showRefreshProgress = false;
    }

    /**
     * Brings a newly loaded playlist in line with the one the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both receiver call sites the field playlist already points at newPlaylist, so
        // isEqualTo below compares the service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list is not equal to the new one but still matches it, the
                // service's current track is located in the new list so the highlight follows the
                // playing track.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that does not match returns early, leaving the service
                    // untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 2 holding a different item than getCurrentItem makes
                    // the search use indexOf on the new list, then indexOfUri with the playing
                    // uri; -1 from both leaves the new list's index alone.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            trackIndex = newPlaylist.indexOf(playingTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state whether or not its index was
                // moved above.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, so the new list is handed over then too;
            // startPosition goes back to 0 on every handoff.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Share builds text from the service's now-playing text and remote uri, else from the list's
     * current track, else the stream name; refresh saves position and re-expands; shuffle items
     * also fall through to super, and repeat items count as handled only with a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                handled = true;
                String listening = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, track);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        StringBuilder listeningBuf = new StringBuilder(listening);
                        if (listeningBuf.length() > 0) {
                            listeningBuf.append(" ");
                        }
                        listeningBuf.append(nowPlaying.uri);
                        listening = listeningBuf.toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = describeTrack(playlist.getCurrentItem());
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to,
                            NowPlayingNames.getName(this, colorTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, so refreshList returns to it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the info dialog state and texts, the refresh flags, the expandable flag and the status
     * text so onCreate can restore them; the scroll offset is read from the live view only while
     * the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View theScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (theScrollView != null) {
                trackInfoScrollY = theScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the controls, wires the buttons and recycler, restores saved state, then gets the
     * list: from the manager for an expandable list or built straight from resources otherwise,
     * unless the manager is already loading or expanding, whose results then come through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197917_activity_title);

        // NO_ID as the inflated id lets the inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes don't alter the recycler's own size, letting it skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsReload = false;
        // Example: a fresh start with expandable arrays asks for the saved list no older than one
        // day; if a track info dialog was showing or loading, maxAge 0 is passed instead.
        if (!Audio197917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197917_track_types,
                    R.array.Audio197917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS; // 24 hours
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio197917/playlist_671516_640835_197917";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio197917_track_files,
                        R.array.Audio197917_track_titles,
                        R.array.Audio197917_track_descriptions,
                        R.array.Audio197917_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start with the manager busy the flags are computed here; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197917_track_types,
                        R.array.Audio197917_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, which PLAYLIST_EXPANDED or
            // ERROR_EXPANDING later hides.
            if (Audio197917_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colours.
        applyTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll row and current track for the next refreshList.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED manager status re-expands, a
        // SAVED status reloads with a one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus status = Audio197917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch task is cancelled, and the pending track and service reference are dropped
        // with the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls unpainted; a text colour of -1 makes applyTheme
        // use the toolbar theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyTheme(textColor);
        // The colours above paint both indicators as off; they then show the modes in force.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both ringtone service results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action at this time
            } else if ("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(action)) {
                // No action at this time
            }
        }
    }

    /**
     * LOADED and EXPANDED replace this list with the manager's, apply the saved modes, sync the
     * service and redraw; NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needUpdate = true;
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needUpdate is decided against the list held before replacement: false without a
                // service, or when the service holds a list that does not match it, so a service
                // playing an unrelated list is not handed this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needUpdate = false;
                }
                // The saved modes override any modes stored in the loaded list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio197917_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (needUpdate) {
                        // needUpdate can only stay true with a service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service restarts the blink once the new list is shown.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    needUpdate = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio197917_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager had no list to hand back.
                hideRefreshAction();
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the five cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded records are lined up with the list, and a download asked to play its track
            // plays it once the file is in the cache. Every cache broadcast redraws the rows.
            if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action)) {
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                // The task reads the activity fields through its activity reference, which is set
                // before execute.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio197917.this;
                cacheSyncTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null) {
                // indexOfUri gives -1 when the downloaded uri is not in this list, and then
                // nothing plays.
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
                if (trackIndex >= 0) {
                    playTrack(trackIndex);
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * All player broadcasts are dropped unless the service is playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing: {
                            // updateSeekBar sets the new duration and restarts the progress
                            // updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // Paused keeps the progress where it is and starts the blink; Stopped
                        // resets it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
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
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it is the no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the current track's state
                    // shows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: empty text shows no_track; non-empty text with the service stopped
                    // and a title other than no_track shows blank.
                    String title = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title.
                    String message = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Walks the list once in the background and lines each track's cache record up: records whose
     * cached file is gone, or all cached records when caching is disabled, are marked not
     * downloaded; queued tracks download when auto download is on; stale PLAYING or STREAMING
     * marks become STOPPED; the now-playing track gets its live state. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio197917 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Against another list no track counts as now playing, so AudioItem.empty() is
                    // compared instead.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // trackNumber is 1-based and reads index trackNumber - 1, so a list of 3 reads
                    // 0, 1 and 2; cancellation is checked before each track.
                    int trackNumber = 1;
                    int trackCount = activity.playlist.size();
                    boolean cont = !isCancelled();
                    while (trackNumber <= trackCount && cont) {
                        AudioItem listTrack = activity.playlist.getItem(trackNumber - 1);
                        if (listTrack != null) {
                            String cachedFrom = listTrack.uri;
                            boolean sameAsNowPlaying = listTrack.isSameTrack(nowPlaying);
                            boolean inCache = activity.cacheService.contains(cachedFrom);
                            CacheItem cacheItem = inCache ? activity.cacheService.getItem(cachedFrom) : null;
                            if (inCache) {
                                // cacheItem is non-null whenever inCache is true. A cached record stays
                                // cached only when caching is enabled and its cached file exists;
                                // otherwise it is released.
                                if (cacheItem.cached) {
                                    boolean canRemove = true;
                                    // With caching disabled the record is released without looking
                                    // at the file.
                                    if (cachingEnabled) {
                                        File cachedFile = null;
                                        if (activity.cacheService == null || cachedFrom == null || cachedFrom.length() <= 0) {
                                        } else {
                                            cachedFile = new File(activity.cacheService.getPath(cachedFrom));
                                        }
                                        if (cachedFile != null && cachedFile.exists()) {
                                            canRemove = false;
                                        }
                                    }
                                    if (canRemove) {
                                        activity.cacheService.setDownloaded(cachedFrom, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued track is downloaded without autoplay when auto download
                                // is on; live streams and tracks that aren't cacheable stay
                                // queued.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listTrack.isCacheable() && !listTrack.type.isLiveStream()) {
                                        activity.cacheService.download(listTrack.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track the service
                                    // isn't playing from this list is reset to STOPPED.
                                    if (!samePlaylist || !sameAsNowPlaying) {
                                        activity.cacheService.setState(cachedFrom, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service changes nothing here.
                            if (samePlaylist && sameAsNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(cachedFrom, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.setState(cachedFrom, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(cachedFrom, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                        trackNumber++;
                        cont = !isCancelled();
                    }
                } else {
                    // Without the player service only cached records are checked.
                    int trackNumber = 1;
                    // Same walk as above, limited to releasing cached records whose file is gone
                    // or when caching is disabled.
                    int trackCount = activity.playlist.size();
                    boolean cont = !isCancelled();
                    while (trackNumber <= trackCount && cont) {
                        AudioItem listTrack = activity.playlist.getItem(trackNumber - 1);
                        if (listTrack != null) {
                            String cachedFrom = listTrack.uri;
                            boolean inCache = activity.cacheService.contains(cachedFrom);
                            CacheItem cacheItem = inCache ? activity.cacheService.getItem(cachedFrom) : null;
                            if (inCache && cacheItem.cached) {
                                boolean canRemove = true;
                                if (cachingEnabled) {
                                    File cachedFile = null;
                                    if (activity.cacheService == null || cachedFrom == null || cachedFrom.length() <= 0) {
                                    } else {
                                        cachedFile = new File(activity.cacheService.getPath(cachedFrom));
                                    }
                                    if (cachedFile != null && cachedFile.exists()) {
                                        canRemove = false;
                                    }
                                }
                                if (canRemove) {
                                    activity.cacheService.setDownloaded(cachedFrom, false);
                                    needRefresh = true;
                                }
                            }
                        }
                        trackNumber++;
                        cont = !isCancelled();
                    }
                }
            } else {
                boolean haveList = activity.playlist != null;
                boolean haveCacheService = activity.cacheService != null;
                // Without a list or a cache service there is nothing to reconcile.
                needRefresh = false;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Results of a cancelled task are ignored; otherwise rows are redrawn only when the
            // pass changed a record.
            Boolean refresh = (Boolean) result;
            if (!isCancelled()) {
                if (refresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
