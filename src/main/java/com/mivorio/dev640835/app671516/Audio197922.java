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
import android.widget.AdapterView;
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
 * The activity is itself the click listener for every control button and the track list's click
 * and context-menu listener, so onClick tells buttons apart by view id and the menu callbacks
 * receive row positions.
 */
public class Audio197922 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * Group ids for track context menu entries. onContextItemSelected picks the action from the
     * group id and reads the row position from the item id, so each action needs its own number;
     * groups 1, 2, 3, 4 and 6 are added by menu.add in onCreateTrackContextMenu.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATIONSOUND = 2;
    private static final int MENUGROUP_ALARMSOUND = 3;
    private static final int MENUGROUP_SHARE_TRACK = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_ADD_TO_CACHE = 11;
    private static final int MENUGROUP_CACHE_SAVE = 12;
    private static final int MENUGROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENUGROUP_PLAY_TRACK = 14;
    private static final int MENUGROUP_PLAY_ITEM = 15;
    private static final int MENUGROUP_PAUSE_ITEM = 16;
    private static final int MENUGROUP_STOP_ITEM = 17;
    private static final int MENUGROUP_RESET_ITEM = 18;
    private static final int MENUGROUP_DELETE_FROM_CACHE = 19;

    /**
     * Codes 1 to 3 serve both as the type argument of checkWritePermission and as the request code
     * passed to requestPermissions, so onRequestPermissionsResult can map a result straight back
     * to a ringtone type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS_ACTIVITY = 50;

    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable asks it
     * with the key "material".
     */
    private static ParentLinkHelper parentChecker = new ParentLinkHelper();

    private static boolean firstRun = true;

    /**
     * Receives the playback service's broadcasts registered in onStart and mirrors state,
     * position, title and errors onto the control bar. It exists only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped while the service plays another list or none, so the
            // controls only reflect playback of this activity's playlist; the row redraw at the
            // end is skipped too.
            if (!isPlayingCurrent())
                return;

            if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");

                // Enum.valueOf throws when the STATE extra is missing or is not one of the
                // PlaybackState names, so the service must send one of those names.
                switch(AudioService.PlaybackState.valueOf(stateStr))
                {
                    // A new track is starting: the title is read from the service, the pause
                    // button shown, the blinking stopped with the time left visible, and bar and
                    // time reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing re-reads duration and position through updateSeekBar, which also
                    // restarts the once-a-second progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink, which flips the
                    // current-time view on each tick until another state or onStop stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    // onStop clears seekBar, so it is looked up again here before it is reset. The
                    // title is cleared unless it already shows the no_track text, so that message
                    // survives a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the playing
                // row anew.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are in the same units as getDuration, which updateSeekBar set as the
                // bar's maximum. While seekBar is null the broadcast is ignored until
                // updateSeekBar looks the bar up again.
                if (seekBar != null)
                {
                    int curPos = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormatter.format(curPos));
                }
            }
            else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string. Otherwise, when the service
                // is stopped and the title shows anything but no_track, the title is blanked: a
                // stopped service sending "Song A" leaves "" on screen.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action))
            {
                // Reached only for ERROR; TRACK_CHANGED is registered in onStart but matches none
                // of these branches and changes nothing. A missing message keeps the current
                // title.
                String message = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receives the cache service's status, download, delete and load broadcasts registered in
     * onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded records are checked against the list, and a download asked to play its track
            // plays it once the file is in the cache. Every cache broadcast redraws the rows.
            if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action))
            {
                // Any running refresh is cancelled first so at most one PlaylistCacheTask works on
                // the cache records at a time; the activity reference must be set before execute
                // because doInBackground reads every value through it.
                if (cacheTask != null)
                    cacheTask.cancel(true);
                cacheTask = new PlaylistCacheTask();
                cacheTask.activity = Audio197922.this;
                cacheTask.execute();
            }
            else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null)
            {
                // indexOfUri gives a negative index when the uri is not in the current list, in
                // which case nothing plays.
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
                if (trackIndex >= 0)
                    playTrack(trackIndex);
            }

            // This redraw runs for every cache broadcast, LOADED included, before the background
            // task reports its own changes.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ringtone results need no handling here
        }
    }

    /**
     * Handles the replies of Audio197922_PlaylistManager to the LOAD, EXPAND and SAVE requests
     * sent by loadPlaylist, expandPlaylist and savePlaylistFile.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it must compare against the old
                // instance. A service with no playlist counts as a match, so it is handed the new
                // list.
                boolean currentMatchesCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().matches(playlist));

                // Modes are taken from preferences, not from the loaded list, so the user's saved
                // choice wins over whatever the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static current-playlist slot rather
                // than in the broadcast; a null there leaves the list on screen unchanged.
                Playlist newPlaylist = Audio197922_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the new instance here, so syncTrackPosition
                    // compares the service's list with it; the index is carried over before
                    // setupList hands the list to the adapter.
                    syncTrackPosition(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, which also puts this
                    // instance into its current-playlist slot.
                    savePlaylistFile();

                    if (currentMatchesCurrent)
                    {
                        // the service plays this playlist, so hand it the new instance
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and the blink are set up again, since whether this list is the
                    // one playing may have changed with the swap.
                    updateSeekBar();
                    if (audioService != null &&
                            isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No list came from the file, so it is rebuilt from the resource arrays; the
                // spinner shown by expandPlaylist stays until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for PLAYLIST_LOADED but without saving here, since expandPlaylist
                // asked the manager to save after expanding.
                boolean currentMatchesCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio197922_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncTrackPosition(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentMatchesCurrent)
                    {
                        // the service plays this playlist, so hand it the new instance
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideProgress();
            }
            else if (!"com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED needs no action. valueOf throws
                // on a status name that PlaylistStatus lacks, and only ERROR_EXPANDING hides the
                // spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set only in onServiceConnected and cleared in onDestroy, so every use checks it for null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrack do not bind twice while the connection is
     * pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The checks below allow the reference taken from the binder to come back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed as soon as the service is reachable; a paused service
            // restarts the blink that onStop stopped.
            updateSeekBar();
            if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            // Nothing is reconciled until both a playlist and the service exist; a list that
            // arrives later is matched up by the playlist receiver instead.
            if (playlist != null && audioService != null)
            {
                // this is the playlist instance we need to use because it contains
                // things like the currently playing track index
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps it, and this activity adopts that instance
                // only when it holds the same items, so the service's current index survives. A
                // service with no list or an empty one is handed ours. A service playing a
                // different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // compare our playlist instance with the one the service has
                    if (playlist.matches(servicePlaylist))
                    {
                        // they contain the same items, so go ahead and switch
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched too, otherwise the rows would keep reading the
                        // activity's old instance.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track once the playlist is in the service,
                // and the flag is cleared so this happens once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Both indicators are redrawn from the modes stored in preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop; onContextItemSelected falls back to intents while it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Each bind points the cache service at this activity's record file, whose records
            // PlaylistCacheTask later checks against the list.
            audioCacheService.useCacheFile("Audio197922_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache loader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so one instance of each is registered per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Passed to NowPlayingNames.getName to name the share text when no track text is available.
     */
    int colorTheme = -1;

    /**
     * -1 in both fields means no ringtone request is waiting. They are filled before a permission
     * dialog or the settings screen appears and read when the answer arrives in a later callback.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private CacheLoader cacheLoader;
    private PlaylistCacheTask cacheTask;

    private Playlist playlist;

    /**
     * Only sharing is switched on: with these three flags false, the ringtone, notification and
     * alarm entries are not added to the context menu and their handlers do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * trackIndex carries the track position from the context menu. Both values
     * are kept in fields because the permission result and the rationale dialog answer later, in
     * other callbacks. Every finishing path resets them to -1.
     */
    private void checkWritePermission(int type, final int trackIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        // check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is shown when the system says the user refused before; only OK goes on
            // to the request, using the stored code, while Cancel or a dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio197922.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
        else
        {
            // Permission already granted: act at once and clear the pending values, as no
            // permission callback will come.
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 map back to ringtone types and use the row stored in pendingTrackIndex; an
     * empty result array counts as refused. The pending values are cleared for every code,
     * including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // control views
    private ImageButton playButton;
    /**
     * The control views are looked up lazily. onStop clears trackTitleView and seekBar and
     * playTrack clears trackTitleView, so they are found again; updateSeekBar then reloads the
     * title from the service because the view field is null.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing, saved in the bundle
     * and compared with no_track by the receivers.
     */
    private String statusText;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by showToast so a new mode message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by onToolbarSwatchReady and used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Tints for active and inactive controls; applyToolbarColor replaces both from onCreate
     * onward, and the shuffle and repeat indicators switch between them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Both time setters look the view up on first use and do nothing when the layout lacks it.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText is stored before the view lookup so it is saved across recreation even when the
     * view is absent.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    // toggles the current time view while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; the fetch callbacks use it to
     * touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms through the seek bar while the service reports playing, so the
     * chain ends by itself after a pause or stop, or when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 means the service has no position; the time then shows 0:00.
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The index is set on the list first so the service starts from it; the service then gets our
     * list, autoplay off and a play intent carrying the index. A missing adapter or row item means
     * nothing is sent, though the list's current index has already moved.
     */
    private void playTrack(final int clickedIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(clickedIndex);
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(clickedIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The same intent serves for startService and, when not yet bound, for bindService, so
            // playback starts even before the connection exists.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", clickedIndex);
            startService(intent);

            // Clearing the title view makes the next updateSeekBar read the new track's title from
            // the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    public Audio197922()
    {
    }

    /**
     * Fixed label this activity reports to the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "Live", artist "Band", no
     * year gives "Song (Live, Band)", and a URL item then adds a space and its uri. An item with
     * no title uses its uri, or "" when that is empty. Other text goes through the listening_to
     * string; "" stays "", so the callers fall back to the stream's name.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String title = "";
        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                if (includeAlbum || includeArtist || includeYear)
                {
                    title += " (";
                    if (includeAlbum)
                    {
                        title += album;
                        if (includeArtist)
                            title += ", " + artist;
                        if (includeYear)
                            title += ", " + year;
                    }
                    else if (includeArtist)
                    {
                        title += artist;
                        if (includeYear)
                            title += ", " + year;
                    }
                    else if (includeYear)
                        title += year;

                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
            }
            else
            {
                // if the audio has no title, use the url or filename as the description
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    title = audioItem.uri;
                }
                else
                    title = "";
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Asks the manager service to load the JSON playlist file, passing expiredAgeInMillis as the
     * MAX_AGE_MILLISECS extra. The answer comes back to the playlist receiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiredAgeInMillis)
    {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.LOAD", null,
                this, Audio197922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197922_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredAgeInMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197922_activity_title);

        // The control bar is inflated from a stub; NO_ID leaves the inflated root with the id from
        // its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // The activity listens to each control that exists in the layout; a missing button is
        // skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must provide this view: the receivers and playTrack use recyclerView without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state holds an item whose info was being fetched, or a track
        // info dialog that was showing.
        boolean trackInfoNotDismissed = false;
        if (savedInstanceState != null)
        {
            // Track info state is restored before the playlist is chosen, because a dialog in
            // progress changes the maximum file age used below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                trackInfoNotDismissed = true;
            else
                trackInfoNotDismissed = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These flags are restored because the options menu is rebuilt and needs them to
            // decide on the refresh entry and its spinner.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh starts false on every creation.
        pendingRefresh = false;
        // build the playlist unless the playlist manager is already working on it
        if (!Audio197922_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is judged from the track type and file arrays.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio197922_track_types, R.array.Audio197922_track_files);
            if (playlistExpandable)
            {
                // The refresh menu entry is kept for expandable lists.
                needRefreshAction = true;

                // try to load playlist file
                long oneDayMillis = DateUtils.DAY_IN_MILLIS;
                // A restored info dialog loads with maximum age 0, otherwise with one day
                // (DateUtils.DAY_IN_MILLIS).
                loadPlaylist((showingTrackInfo || trackInfoNotDismissed) ? 0 : oneDayMillis);
            }
            else
            {
                // A list that is not expandable is built at once from the four resource arrays
                // with a fixed id, modes from preferences and this class's name, then shown
                // without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio197922/playlist_671516_640835_197922";
                playlistExpander =
                        playlistExpander.fromResources(this,
                                R.array.Audio197922_track_files, R.array.Audio197922_track_titles,
                                R.array.Audio197922_track_descriptions, R.array.Audio197922_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();

                setupList();
            }
        }
        else
        {
            // While the manager is busy, its current job's broadcast will deliver the list. A
            // fresh start decides whether the refresh entry shows; a restore keeps the saved flag.
            // Only an expansion shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio197922_track_types, R.array.Audio197922_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio197922_PlaylistManager.isExpanding(this))
                showProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.loadBanner(this, adLayout);

        // The rotation is recorded when a display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColor to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play resumes from the list's current index, or 0 without a list; it does nothing before
        // the service is bound, unlike playTrack, which binds.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the list's current index moves and the rows are redrawn, without starting
            // playback. Next works the same way.
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, the current state read back from
            // preferences.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (getRepeatMode())
            {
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
     * Content of the track info dialog; onPrepareDialog shows each non-empty field and
     * onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
     * is pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    BaseInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose fetch failed with code -3 or -1. Volatile, so a write on one
     * thread is visible to reads on another.
     */
    volatile String lastBad7Html;

    /**
     * True for a non-null uri other than the one kept in lastBad7Html. Example: with lastBad7Html
     * set to uri U, isNewHtml(U) is false and onPrepareDialog shows info without a new fetch.
     */
    private boolean isNewHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Listens for a metadata fetch for one item. On success it shows track info; on codes -3 and
     * -1 it keeps the stream's uri in lastBad7Html.
     */
    final class StreamInfoListener
    implements MetadataFetchTask.ExpansionListener {
        private final AudioItem item;

        StreamInfoListener(final AudioItem item) {
            this.item=item;
        }

        @Override
        public final void onExpanded(final ExpansionResult result) {
            showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(final String html, final int reason) {
            // Keep the uri for these failure codes
            switch (reason) {
                case -3:
                case -1:
                    lastBad7Html=item.uri;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills the track info fields from the fetched track info and shows the track info dialog.
     */
    final class FileInfoListener
    implements TrackInfoListener {
        private final AudioItem item;

        FileInfoListener(final AudioItem item) {
            this.item=item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Closes the progress dialog before the info dialog opens.
            removeDialog(3);

            // Title and description always come from the item, never from the fetched info. Every
            // field is set, so none from the previous track stays behind; the shoutcast field is
            // always cleared here.
            trackInfoTitle=this.item.title;
            if (info!=null) {
                trackInfoArtist=info.artist;
                trackInfoAlbum=info.album;
                trackInfoYear=info.year;
            } else {
                trackInfoArtist="";
                trackInfoAlbum="";
                trackInfoYear="";
            }

            trackInfoShoutcast="";
            trackInfoDescription=this.item.description;

            showingTrackInfo=true;
            showDialog(2);
        }
    }

    /**
     * Shows the item's title and description with every fetched field empty.
     */
    final class ItemInfoFallback
    implements Runnable {
        private final AudioItem item;

        ItemInfoFallback(final AudioItem item) {
            this.item=item;
        }

        @Override
        public final void run() {
            removeDialog(3);

            trackInfoTitle=this.item.title;

            trackInfoArtist="";
            trackInfoAlbum="";
            trackInfoYear="";
            trackInfoShoutcast="";

            trackInfoDescription=this.item.description;

            showingTrackInfo=true;
            showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and reports with a toast that no track info could be had.
     */
    final class TrackInfoFailure
    implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio197922.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialogs: id 2 is the track info view, id 3 the progress dialog whose onPrepareDialog
     * starts the fetch. removeDialog(3) after each fetch makes the next showDialog(3) build a new
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so onSaveInstanceState
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
                break;
            // Cancelling stops the running task and removes the dialog, so a new request starts
            // from scratch; without a task the cancel only closes it.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    View trackInfoView;
    /**
     * True while the track info dialog is open; set when it is shown, cleared by OK or cancel, and
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Task and item are cleared at once, on whatever thread delivers the result; the dialog work
     * is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ExpansionResult metadata)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // line.separator is the platform's newline string.
                    String sep = System.getProperty("line.separator");
                    // Empty metadata is tested by identity with ExpansionResult.empty().
                    if (metadata == null || metadata == ExpansionResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves the item title
                        // alone.
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += sep + sep + metadata.getSongTitle();
                        // One line each: online or offline by status being non-zero, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        sep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        sep + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    }

                    // Stream info has no artist, album or year, so those sections are hidden; the
                    // scroll starts at the top.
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
     * The settings screen's result code is not used; canWriteSettings is asked instead. When
     * granted with a request pending, the flow continues to the storage permission check;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_ACTIVITY:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        checkWritePermission(permissionRequestCode, pendingTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id is the track position given in onCreateTrackContextMenu. The group id picks the
        // action.
        int menuIndex = item.getItemId();
        // INVALID_POSITION as item id means no row, and the item goes to super.
        if (menuIndex != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                // The three sound groups first need permission to write system settings, then
                // storage permission; each step stores the type and row so the flow can resume
                // from its callback.
                case MENUGROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            checkWritePermission(REQUEST_SET_RINGTONE, menuIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, menuIndex);
                    }
                    break;
                case MENUGROUP_NOTIFICATIONSOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            checkWritePermission(REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, menuIndex);
                    }
                    break;
                case MENUGROUP_ALARMSOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            checkWritePermission(REQUEST_SET_ALARM_SOUND, menuIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, menuIndex);
                    }
                    break;
                // The share text comes from getListeningText; when that is empty, the name
                // NowPlayingNames gives is used instead.
                case MENUGROUP_SHARE_TRACK:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(menuIndex);
                            if (trackItem != null)
                            {
                                String subject = getListeningText(trackItem);
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to,
                                            NowPlayingNames.getName(this, colorTheme));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only remembers the item and opens the progress dialog; onPrepareDialog starts
                // the fetch.
                case MENUGROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(menuIndex);
                        if (item2 != null)
                        {
                            gettingTrackInfo = item2;
                            showDialog(3);
                        }
                    }
                    break;

                // Non-cacheable items and live streams are skipped. A bound service is called
                // directly; otherwise the service is started with a DOWNLOAD intent carrying
                // AUTOPLAY true, and the cache receiver plays the track for any broadcast carrying
                // that extra while its uri is in the list.
                case MENUGROUP_ADD_TO_CACHE:
                    if (playlist != null)
                    {
                        AudioItem cacheableItem = playlist.getItem(menuIndex);
                        if (cacheableItem != null && cacheableItem.isCacheable())
                        {
                            if (!cacheableItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                    audioCacheService.download(cacheableItem.uri, false, true);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", cacheableItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Like the entry above, but the intent carries AUTOPLAY false, so the track is
                // only stored.
                case MENUGROUP_CACHE_SAVE:
                    if (playlist != null)
                    {
                        AudioItem saveableItem = playlist.getItem(menuIndex);
                        if (saveableItem != null && saveableItem.isCacheable())
                        {
                            if (!saveableItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                    audioCacheService.download(saveableItem.uri, false, false);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", saveableItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; there is no intent route for cancelling.
                case MENUGROUP_REMOVE_FROM_CACHE:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem uncacheableItem = playlist.getItem(menuIndex);
                        if (uncacheableItem != null)
                            audioCacheService.cancelDownload(uncacheableItem.uri);
                    }
                    break;
                // Both play groups start the row's track the same way.
                case MENUGROUP_PLAY_TRACK:
                    playTrack(menuIndex);
                    break;
                case MENUGROUP_PLAY_ITEM:
                    playTrack(menuIndex);
                    break;
                // Pause and stop act only on the row the service is playing from this list; for
                // any other row they do nothing.
                case MENUGROUP_PAUSE_ITEM:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.matches(servicePlaylist);
                        boolean playing = isPlaying && playlist.isCurrentIndex(menuIndex);
                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case MENUGROUP_STOP_ITEM:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.matches(servicePlaylist);
                        boolean playing = isPlaying && playlist.isCurrentIndex(menuIndex);
                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // The row's saved position is reset to 0. On the playing row the player also seeks
                // to 0, and the rows are redrawn then even when the cache service is unbound; on
                // another row the reset and redraw need the cache service.
                case MENUGROUP_RESET_ITEM:
                {
                    boolean playing = false;
                    boolean cacheUpdated = false;
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.matches(servicePlaylist);
                        playing = isPlaying && playlist.isCurrentIndex(menuIndex);
                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getItemUri(menuIndex), 0);
                            cacheUpdated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getItemUri(menuIndex), 0);
                            cacheUpdated = true;
                        }
                        if (cacheUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case MENUGROUP_DELETE_FROM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem deletableItem = playlist.getItem(menuIndex);
                        if (deletableItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(deletableItem.uri);
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", deletableItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
        }
        else
            handled = false;

        // Unhandled groups and invalid positions fall through to the base class.
        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Stores the request, then asks the user to open the system's write-settings page for this
     * package; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS_ACTIVITY.
     * Cancel or a dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the settings page for the
                                // package named in the data uri.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTIVITY);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the view from the trackInfo
     * fields; for id 3 it starts the fetch whose result later replaces the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty title shows the track_has_no_title text.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                // Each of the artist, album, year, shoutcast and description sections shows its
                // heading, line and text only when its field is non-empty, and hides all three
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is the offset saved before recreation, or 0
                            // from showTrackInfo.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied into a final local so the callbacks keep it after the field is
            // cleared.
            if (gettingTrackInfo != null)
            {
                final AudioItem gettingTrackInfoCopy = gettingTrackInfo;
                if (gettingTrackInfoCopy.type.isLiveStream())
                {
                    // A stream whose uri already failed is not fetched again; it goes straight to
                    // showTrackInfo with empty metadata, so only title and description appear.
                    if (!isNewHtml(gettingTrackInfoCopy.uri))
                        showTrackInfo(gettingTrackInfoCopy, ExpansionResult.empty());
                    else
                    {
                        gettingTrackInfo = gettingTrackInfoCopy;
                        BaseInfoTask.InfoListener streamCallback =
                                new BaseInfoTask.InfoListener()
                                {
                                    @Override
                                    public void onPreExecute()
                                    {
                                    }

                                    @Override
                                    public void onExecuteComplete(ExpansionResult result)
                                    {
                                        showTrackInfo(gettingTrackInfoCopy, result);
                                    }

                                    @Override
                                    public void onError(Exception error)
                                    {
                                        trackInfoTask = null;
                                        gettingTrackInfo = null;
                                        if (handler != null)
                                        {
                                            // A page that StreamInfoListener has kept as bad shows
                                            // the title and description instead.
                                            handler.post(!isNewHtml(gettingTrackInfoCopy.uri) ? new ItemInfoFallback(gettingTrackInfoCopy) : new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    Toast.makeText(Audio197922.this,
                                                            getString(R.string.error_getting_track_info,
                                                                    getString(R.string.unknown_error)),
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled()
                                    {
                                    }
                                };
                        // The fetch task reports through both listeners: streamCallback for
                        // completion and errors, StreamInfoListener for the expanded result and
                        // the failure codes kept in lastBad7Html.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamCallback,
                                new StreamInfoListener(gettingTrackInfoCopy));
                        // Stored before execute so a cancel of the progress dialog can reach it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{gettingTrackInfoCopy.uri});
                    }
                }
                else
                {
                    gettingTrackInfo = gettingTrackInfoCopy;
                    BaseInfoTask.InfoListener fileCallback =
                            new BaseInfoTask.InfoListener()
                            {
                                @Override
                                public void onPreExecute()
                                {
                                }

                                @Override
                                public void onExecuteComplete(ExpansionResult result)
                                {
                                    showTrackInfo(gettingTrackInfoCopy, result);
                                }

                                @Override
                                public void onError(Exception error)
                                {
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Audio197922.this,
                                                        getString(R.string.error_getting_track_info,
                                                                getString(R.string.unknown_error)),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled()
                                {
                                }
                            };

                    if (gettingTrackInfoCopy.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback, new FileInfoListener(gettingTrackInfoCopy));
                        trackInfoTask = assetTask;

                        try
                        {
                            // Asset paths are relative to the playlist's folder: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; without a folder the uri is used
                            // as it is.
                            String assetPath = gettingTrackInfoCopy.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;
                            // openFd throws IOException when the asset cannot be opened, which
                            // ends in the file_not_found toast.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // The failure is handled like a fetch error: pending state cleared,
                            // dialog closed on the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio197922.this,
                                                getString(R.string.error_getting_track_info,
                                                        getString(R.string.file_not_found)),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other files are read by path from the item's uri.
                        FileMetadataTask fileTask = new FileMetadataTask(fileCallback, new FileInfoListener(gettingTrackInfoCopy));
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{gettingTrackInfoCopy.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is closed with an unknown error
                // toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio197922.this,
                                    getString(R.string.error_getting_track_info, getString(R.string.unknown_error)),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share entry shows as an action with its icon, or is removed when sharing is off. The
     * refresh entry exists only when needRefreshAction is set; a spinner requested before the menu
     * existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running fetch is cancelled so its callbacks find nothing pending; the service reference is
     * dropped, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    /**
     * Stores the first fully visible row, 0 when none is, and, with a playlist, the player state
     * name and current index, into this activity's private preferences. commit writes
     * synchronously. Nothing is saved without a layout manager.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        // Set true again in onRetainCustomNonConfigurationInstance, which runs after onPause
        // during a configuration change.
        retainingInstance = false;
    }

    /**
     * When true, the first track starts once both the service and the list are ready; onCreate
     * resets it.
     */
    private boolean pendingRefresh;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read live only while the info dialog
     * shows; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending, so a restored null means none was.
        if (gettingTrackInfo!= null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds the playback service with a START intent unless a bind is done or pending, binds the
     * cache service unless bound, and registers the four receivers. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only once the connection arrives.
        if (!cacheBound)
        {
            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter lists the actions its receiver tests, with the default category.
        if (audioReceiver == null)
        {
            // start listening for broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // start listening for broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // start listening for broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null)
        {
            // start listening for broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // The seek bar is refreshed here too; with the service not yet connected this only
        // disables it.
        updateSeekBar();
    }

    /**
     * Order: save the list unless the manager is already saving or expanding, cancel the cache
     * task, unbind playback, stop the blink, unbind the cache, unregister receivers, forget cached
     * views and hide the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio197922_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, because bindRequested is set before
        // bindService.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The blink stops with the screen; the service connection starts it again while paused.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // A spinner left on the refresh item is cleared, and progressPending with it.
        hideProgress();
    }

    /**
     * True only when the service's playlist has the same items as this activity's.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    // moves the service's current track position onto a freshly loaded playlist
    private void syncTrackPosition(Playlist newPlaylist)
    {
        // Nothing happens without a service or a list; a service with no list just receives the
        // new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Callers assign newPlaylist to playlist first, so this asks whether the service
                // already holds the new instance; then only the player state is copied. A service
                // list with other items returns without touching the service.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service list's index is trusted only when its item is the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // object, then by uri. Example: service index -1, current item's uri at
                    // position 2 of the new list, so index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index not found or out of range leaves the new list's own index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The list's player state copies the service's whenever the service has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new instance and starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with the cache service bound, a non-empty uri, and a file at the service's path
     * for it.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * The bar is looked up on every call, refilling the field that onStop cleared. It is enabled
     * only while the service plays this list.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                // A prepared player supplies the maximum, progress and times, and the updater runs
                // if playing; an unprepared one leaves progress at 0.
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is read from the service only when the view field was cleared,
                    // after onStop or playTrack.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list plays; the time text follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Play and pause take turns: pause shows only when playing and this list is the one playing,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Only then does
     * SetRingtoneService get the item, the playlist folder and the type. Each failure shows a
     * toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // check if the file can be written
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null)
                {
                    // Live streams cannot be stored as a sound, and a ringtone is refused on a
                    // device without telephony.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // write disabled
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A background of -1 leaves the controls' background as it is; the text color goes to
     * applyToolbarColor either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
        // The colours above paint both indicators as off; they then show the modes in force.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void applyToolbarColor(int textColor)
    {
        // With -1 the active color comes from the toolbar theme's text color; if the theme
        // attribute resolves to 0, the previous activeColor stays.
        if (textColor == -1)
        {
            int toolbarThemeResourceId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0)
            {
                activeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
            }
        }
        else
        {
            activeColor = textColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color derived from it when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResourceId), activeColor);
        }

        // The play, pause, previous and next icons and the three text views take the active color.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start out with the inactive tint; updateShuffleIcon and
        // updateRepeatIcon then mark the modes in force.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The adapter is made once and afterwards handed the new playlist. The list then scrolls to
     * the row saved by savePreferences.
     */
    private void setupList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                TrackListAdapter adapter =
                        new TrackListAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio197922);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // listIndex is the row savePreferences wrote on pause or refresh; 0 when none was
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts the first track only when the service is stopped, or paused
            // on some other list; it is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.matches(servicePlaylist);

                boolean rebuildService = audioService.isStopped();
                if (!rebuildService)
                    rebuildService = audioService.isPaused() && !isPlaying;

                if (rebuildService)
                    playTrack(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Every entry's item id is the row position, which onContextItemSelected reads back. Nothing
     * is added for an invalid position or without a playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                // The header is the track title; only a non-null item gets the track info entry.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENUGROUP_NOTIFICATIONSOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENUGROUP_ALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENUGROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);

            // The player's entries follow the state of the track it plays from this list; the
            // cache entries of a remote file follow its record.
            if (audioItem != null)
            {
                // The row counts as current when the service plays this list from this row and is
                // not stopped; the playing argument adds that the service is actually playing.
                boolean current = isPlayingCurrent() && playlist.isCurrentIndex(position)
                        && !audioService.isStopped();
                // The adapter adds the player and cache entries for this row, given whether it is
                // current, whether it plays, and the cache service, which may be null.
                TrackListAdapter.addTrackEntries(menu, position, audioItem, current, current && audioService.isPlaying(), audioCacheService);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; an unlisted repeat mode falls to
     * OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null)
            {
                int shuffleSubId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selected = sub.findItem(shuffleSubId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatSubId;
                switch (mode)
                {
                    default:
                    case OFF:
                        repeatSubId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSubId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = sub.findItem(repeatSubId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        switch (id)
        {
            // Refresh saves the scroll position first, since setupList restores it after the
            // expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                break;
            case R.id.share:
                String subject = "";
                // With a prepared player the share text is its now-playing text, unless that
                // equals no_track, plus the uri of a remote item; otherwise the list's current
                // item; failing both, the name NowPlayingNames gives.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    subject = getListeningText(playlist.getCurrentItem());
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Menu changes give no toast. The shuffle entries return false so the base class also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; otherwise the base class gets them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Applies the mode to the service and this list, redraws the indicator, stores the name under
     * REPEAT_MODE in the shared AudioActivity preferences, then shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * SHUFFLE reshuffles this list on every call. The service list is shuffled separately only
     * when hasSameOrder says its order differs from ours. The mode name is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean generate = playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist);
                if (generate)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * SHUFFLE only changes the tint to active; other modes reset the drawable and use the inactive
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode picks its drawable and tint: the repeat-one icon for ONE_TRACK, the plain repeat
     * icon for the others, and the active tint for all but OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins; valueOf throws if an unknown name was stored. The playlist, the
     * service or SEQUENTIAL are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                            ;
        if (shuffleMode == null)
        {
            // try using the current playlist to determine the shuffle mode
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode, stored under REPEAT_MODE with default OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                    ;
        if (repeatMode == null)
        {
            // use the repeat mode of the current playlist
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The list reaches the manager through its static current-playlist slot, filled before the
     * SAVE intent is sent.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.SAVE", null,
                this, Audio197922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197922_playlist.json");
        Audio197922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An empty expander with the same id, modes and class name as in onCreate goes into the
     * manager's slot, and the intent carries the resource ids of the four arrays. The manager is
     * asked to save after expanding, and the spinner shows until the receiver hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197922.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197922_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio197922/playlist_671516_640835_197922";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio197922_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197922_track_files);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197922_track_titles);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197922_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197922_track_types);

        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197922_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgress();
    }

    /**
     * refreshItem exists only after onCreateOptionsMenu. progressPending records a spinner
     * requested before then, and needRefreshAction decides whether the refresh entry stays.
     */
    private MenuItem refreshItem;
    private boolean progressPending, needRefreshAction;

    /**
     * Without the menu item the request is remembered; onCreateOptionsMenu shows the spinner
     * later.
     */
    private void showProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears both the shown spinner and any pending request for one.
     */
    private void hideProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }

    private boolean playlistExpandable;

    /**
     * On return from the background an expandable list is brought up to date from the manager's
     * last status: EXPANDED expands again, SAVED reloads a file up to a day old, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBanner.refresh();

            PlaylistStatus status = Audio197922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                // reuse the saved playlist file if it is less than a day old
                long oneDayMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(oneDayMillis);
            }
        }
    }

    // refreshes the cache state of every playlist item in the background
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by the cache receiver before execute; all activity state is read through it.
         */
        Audio197922 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Nothing is checked without a playlist or a bound cache service, and the task then
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(), so no row is treated as current.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled so a newer task started by the receiver can stop
                    // this one partway.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached is unmarked when caching is off or its
                                // file is missing.
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                // Queued records download when auto-download is on. A record left
                                // in PLAYING or STREAMING for a row that is not the playing one is
                                // set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            // The result is boxed because the task uses raw Object parameters; onPostExecute casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only for an uncancelled task that changed a record.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
