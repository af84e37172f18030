/*
 * Runs a music screen that lists a fixed playlist in a RecyclerView and plays it through a bound
 * AudioService, while a bound AudioCacheService keeps a record of downloaded copies of the tracks.
 * The playlist is built at once from resource arrays, or, when it is expandable, loaded, expanded
 * and saved by Audio197918_PlaylistManager, which returns the result through a static getter and
 * announces it by broadcast. Services are bound and receivers registered in onStart and released
 * in onStop, so handlers check the service references for null. Shuffle and repeat modes persist
 * in shared preferences and are copied onto both the screen's playlist and the service's. Track
 * details are fetched by background tasks and shown through managed dialogs 2 and 3.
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
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's two callback interfaces so each row reports its clicks and builds its
 * own context menu, while the control buttons route through onClick; all three paths end in
 * playTrack, a service intent or a change to the local playlist index.
 */
public class Audio197918 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Passed to NowPlayingNames.getName when a share text has no track details to describe;
     * nothing in this class changes it from -1.
     */
    int colorTheme = -1;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It decides whether the playlist is saved in onStop and refreshed in onRestart, and it is
     * kept in the saved state so a recreated screen does not recompute it while the manager is
     * busy.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set when the progress spinner is asked for before the options menu has created
     * refreshMenuItem; onCreateOptionsMenu shows the spinner then and clears it. Saved across
     * recreation so a spinner requested before a rotation appears again afterwards.
     */
    private boolean progressIndicatorPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable, since only
     * an expanded playlist can be refreshed.
     */
    private boolean refreshNeeded;
    /**
     * When true, the next call to refreshPlaylistView or the next player connection starts track 0
     * and clears it again; onCreate always resets it to false.
     */
    private boolean refreshPending;
    private CacheLoader cacheLoader;
    /**
     * The list shown on screen. It is replaced by the manager's loaded or expanded result, or by
     * the service's own list when the two match, so a reference taken earlier may no longer be the
     * one shown.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Request code (1 to 3) of the sound-setting action that waits for a permission or settings
     * result, with -1 meaning none; it is always set and cleared together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track index of the pending request, with -1 meaning none.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text put in the title view, kept even when no view is found. It is saved across
     * recreation and compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * The control colours: primary for active items and texts, secondary for the shuffle and
     * repeat icons when their mode is off. Both start as a partly transparent white until
     * applyToolbarTheme resolves them from the theme or a swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * These flags gate both the context menu entries and their handlers for setting a track as
     * ringtone, notification or alarm sound and for sharing it; an entry that is not added cannot
     * be chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private boolean blinkVisible = false;
    /**
     * Only the newest cache task is kept: a LOADED broadcast cancels the previous one before
     * starting another, and onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Created together with the activity on the main thread, so runnables that task callbacks post
     * to it run on that thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Uri of the last live stream whose info page failed with error -1 or -3; isNewHtml compares
     * against it so that page is not fetched again. It is volatile, so a write made on another
     * thread is seen by the UI thread.
     */
    private volatile String lastBadHtml;
    /**
     * State of the track info dialog (id 2), kept in fields and in the saved bundle so the dialog
     * refills after recreation. gettingTrackItem is the item whose info is being fetched while the
     * progress dialog (id 3) is up, and its presence marks a fetch in progress.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    BaseInfoTask metadataTaskRef;
    private int lastRotation = -1;
    private static ParentLinkHelper parentChecker = new ParentLinkHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197918_activity_title);

        // If the layout has no stub, the controls are expected to be present already; every lookup
        // that follows checks for null either way, so a layout without some control still works.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id instead of taking a
            // replacement from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other controls are only wired to onClick and are looked up again when
        // needed.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Several handlers use trackRecycler without a null check, so the layout must contain
        // R.id.recycler. setHasFixedSize tells the RecyclerView that adapter changes don't change
        // its own size, so it skips a full relayout for them.
        trackRecycler = findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);
        // Records that a track info fetch was under way when the activity was recreated; together
        // with showingTrackInfo it lifts the age limit for the saved playlist that loadPlaylist is
        // given below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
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
                // Puts the saved title text back at once, before the services reconnect and send
                // fresh text.
                setTrackTitleText(statusText);
            }
            progressIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // refreshPending never survives recreation, so a restored screen never autostarts track 0
        // through it.
        refreshPending = false;

        // Three cases. With no manager work running and an expandable playlist, the manager is
        // asked to load the saved file and answers later by broadcast; with a plain playlist, it
        // is built here from the four resource arrays. If the manager is already busy, for example
        // when a rotation interrupts a load, playlist stays null until its broadcast arrives, and
        // only the spinner is shown while it expands.
        if (!Audio197918_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197918_track_types, R.array.Audio197918_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // while a track info dialog is being restored, any saved playlist is loaded; otherwise only one under a day old
                long maxAgeMillis =  !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // Built with the same id, source, modes and class name as in expandPlaylist, but
                // filled from the resource arrays at once on the UI thread rather than in the
                // manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio197918/playlist_671516_640835_197918";
                expander = expander.fromResources(this,
                        R.array.Audio197918_track_files,
                        R.array.Audio197918_track_titles,
                        R.array.Audio197918_track_descriptions,
                        R.array.Audio197918_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                // Attaches the adapter and scrolls to the row stored by the last
                // savePlaylistState.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they came from the
            // bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197918_track_types, R.array.Audio197918_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio197918_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Makes the hardware volume keys on this screen adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
            super.onStart();

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // The bind creates the service if needed; audioService is only set when playerConnection
        // connects, so it is null for a while after this call, and the guard keeps a second bind
        // from starting while the first is pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheConnection names this screen's cache file once the service connects; until then
        // audioCacheService is null and the cache menu actions go by intent.
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a start and stop pair never registers one twice.
        if (audioServiceReceiver == null) {
            // Playback broadcasts; AudioServiceReceiver ignores all of them unless the service is
            // playing this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the load, save and expand requests that loadPlaylist, savePlaylist and
            // expandPlaylist send to the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Cache status broadcasts: LOADED starts a PlaylistCacheTask, the others may autoplay
            // a downloaded track, and every one of them redraws the rows.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Fills the seek bar now if the service is already bound; otherwise playerConnection calls
        // it again on connect.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding;
        // expandPlaylist asks it to save after expanding, so that work writes the file anyway.
        if (playlistExpandable && !Audio197918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled because the task reads this activity's services, which are unbound just below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection completed or only the bind was requested, and resets both
        // flags so onStart binds afresh.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }
        // The blink stops with the screen; the service connection starts it again while paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Dropping these cached views makes setTrackTitleText and updateSeekBar look them up again
        // after a restart; a null trackTitleView also makes updateSeekBar take the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressIndicatorPending, so a spinner requested while stopped is not shown
        // later by onCreateOptionsMenu.
        hideProgressIndicator();
     }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An info task still running is cancelled and its item dropped. For a configuration change
        // the bundle was saved earlier with gettingTrackItem, and the managed progress dialog is
        // prepared again in the new instance, which restarts the fetch there.
        if (metadataTaskRef != null) {
            metadataTaskRef.cancel(true);
            metadataTaskRef = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file with the given age limit.
     * The answer arrives as PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from the resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.LOAD", null, this, Audio197918_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197918_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Sends the screen's playlist to the manager to be written to the file; the intent carries
     * only the file name, so the list itself goes through a static setter. The PLAYLIST_SAVED
     * answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.SAVE", null, this, Audio197918_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197918_playlist.json");
        // Must happen before startService, so the list is in place when the service handles SAVE.
        Audio197918_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with id, source, modes and class name, plus the resource
     * ids from which it fills the tracks; SAVE_AFTER_EXPANDING makes it also write the file. The
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197918_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio197918/playlist_671516_640835_197918";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio197918_PlaylistManager.setPlaylist(expander.build());


        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197918_track_files);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197918_track_titles);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197918_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197918_track_types);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197918_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgressIndicator();
    }
    /**
     * On return from the background an expandable playlist is brought up to date from the
     * manager's last status: EXPANDED runs the expansion again and SAVED reloads the file if it is
     * under a day old, while any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio197918_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the scroll position and player state each time the screen leaves the foreground, so
     * refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is under way; onCreate treats its presence as an
        // interrupted fetch when it picks the age limit for the saved playlist.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view, so it is stored only while the info dialog
        // is up; otherwise no key is written and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
        // -1 means there is no primary swatch, in which case the controls bar keeps its background
        // colour.
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(secondarySwatchColor);
        // The colours above paint both indicators as off; they then show the modes in force.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets primaryColor from the swatch, or from the toolbar theme's text colour when the swatch
     * is -1, and derives secondaryColor from the theme's secondary text colour. If the theme
     * attribute resolves to 0, primaryColor keeps its previous value and secondaryColor equals it.
     * Play, pause, prev, next and the texts take the primary colour; shuffle and repeat take the
     * secondary colour, which the indicator updates may then change.
     */
    private void applyToolbarTheme(int secondarySwatchColor) {
        if (secondarySwatchColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            this.primaryColor = secondarySwatchColor;
        }
        secondaryColor = this.primaryColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), this.primaryColor);
        }

        // tint the player controls with the colors found above
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play gives the screen's playlist to the service and starts it at the playlist's
                // current index, or at 0 without a playlist; nothing happens before the service
                // has connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, the service moves to the other track;
                // otherwise only the screen's current index moves, and the rows are redrawn so the
                // highlight follows without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The icon toggles between sequential and shuffle; any mode other than SEQUENTIAL
                // counts as shuffle on and turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
                // toast.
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
            }
        }
    }


    /**
     * Creates the adapter on the first call and later swaps in the current playlist, then scrolls
     * to the row stored by savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                trackRecycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197918));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences opens a file private to this activity, so listIndex is kept
            // separately for this screen.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int position = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(position);
                }
            }
            // With refreshPending, track 0 starts only when the service is stopped, or paused on
            // another list; a service that is playing, or paused on this list, is left alone, and
            // the flag is cleared in every case.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whatever its playback state; most
     * controls use it to choose between commanding the service and moving the local index.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Codes 1 to 3 serve as permission request codes and as pendingPermissionRequest values, each
     * mapping to one sound type; 50 is the request code of the write-settings screen.
     */
    final private int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    final private int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    final private int REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    final private int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // the group id selects the action, the item id carries the track index
        if (playlist != null && playlist.isValidIndex(position)) {
            // Without an item at that index only the header and the allowed action entries appear,
            // with no info entry.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with a phone radio, as checked by
            // isCellularPhone.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The player's entries follow the state of the track it plays from this list; the
            // cache entries of a remote file follow its record.
            if (item != null) {
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                TrackListAdapter.addTrackEntries(menu, position, item, current, current && audioService.isPlaying(), audioCacheService);
            }
        }
    }

    /**
     * After the system write-settings screen, a pending request goes on to the storage step if
     * writing is now allowed and is dropped otherwise. The result code is not used, since
     * canWriteSettings asks the system directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a dismissed dialog or an earlier
                // permission result resets them to -1.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it reports true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The item id carries the track index and the group id the action, as set by
     * onCreateTrackContextMenu and TrackListAdapter.addTrackEntries. An item id of -1 and any
     * group not handled here go to the superclass; every handled group returns true, even when its
     * action does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Cases 1 to 3 first secure permission to write settings and then storage
                // permission before SetRingtoneService is started; either step may finish later in
                // a result callback, using the pending fields.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // The share text comes from describeTrack, or names the stream when
                            // the track has neither title nor uri.
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String description = describeTrack(selectedItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // showDialog(3) shows the progress dialog, and its onPrepareDialog starts the info
                // fetch for gettingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            gettingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Cases 11 and 12 differ only in the last flag and the AUTOPLAY extra: 11 asks for
                // the track to play once downloaded, which AudioCacheServiceReceiver does on a
                // broadcast carrying that extra. Live streams and items that are not cacheable are
                // skipped, and without a bound cache service the request goes by intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both entries start or restart the track through playTrack.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause and stop act only when the service is on this playlist and this row is its
                // current track; autoplay is switched off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart seeks the playing track to 0 and resets its stored cache position; for
                // any other track only the stored position is reset, which needs the cache
                // service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean audioItemChanged = false;
                        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                            }
                            audioItemChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                                audioItemChanged = true;
                            }
                        }
                        // redraw the list so the restarted track shows its new state
                        if (audioItemChanged) {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its share icon; when shareMenuVisible
        // is false it is removed instead.
        if (shareMenuVisible) {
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
        // The refresh item exists only when refreshNeeded is set; keeping its reference lets
        // showProgressIndicator and hideProgressIndicator swap its action view, and a spinner
        // asked for earlier is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Sharing prefers the prepared service's now-playing text plus the uri of its
                // current item when that is remote, even when the service plays another list; with
                // no prepared service, the screen's current track is described. For example, text
                // "Live Show" and a remote item give the listening_to text for "Live Show", then a
                // space and the uri. An empty result names the stream.
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                        description = describeTrack(audioItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Refresh stores the scroll state and expands the playlist again from the resources,
            // showing the spinner until the manager answers.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries need a playlist; without one they are passed on to the superclass.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each time the menu opens, the submenu entry for the stored mode is checked; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode from shared preferences, with SEQUENTIAL as the default; the playlist, the
     * service and the SEQUENTIAL constant serve only when the preferences object is null. A stored
     * name that isn't a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's list; turning shuffle on
     * always reshuffles the screen's list. The mode is stored under PLAYLIST_MODE, and a null or
     * empty message shows no toast, which is how the menu entries call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no screen list or
                // hasSameOrder reports that its order differs from the screen's.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so the next getShuffleMode reads the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same reading rules as getShuffleMode, with OFF as the default and valueOf throwing on a
     * stored name that isn't a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode call rather
     * than through its playlist; the screen's playlist field is set directly, and the mode is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off shows the shuffle icon in the secondary colour; on only tints it with the primary colour
     * and keeps whatever image is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ALL_TRACKS the plain icon in the
     * primary colour and ONE_TRACK the repeat-one icon in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistState() {
        if (trackLayoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible the position is
            // NO_POSITION, which is replaced by 0 so the restore in refreshPlaylistView scrolls to the top.
            int firstVisibleItemIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItemIndex);
                    // playerState and currentTrack are stored only when there is a playlist;
                    // listIndex is always written.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without one.
     */
    private boolean isCellularPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            // shown once the options menu provides the refresh item
            progressIndicatorPending= true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request to show the spinner.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressIndicatorPending = false;
    }


    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, and dialog 3 starts the
     * info fetch for gettingTrackItem. Managed dialogs are prepared again after recreation, so a
     * fetch interrupted by a rotation restarts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, made of heading, divider and text, shows only for a non-empty
        // value and is hidden otherwise, so a reused dialog keeps no lines from a previous track.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // showTrackInfo resets trackInfoScrollY to 0, and after recreation it
                        // holds the saved offset.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            BaseInfoTask.InfoListener listener;

            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams fetch their info page once per uri: a uri recorded in lastBadHtml
                // goes straight to an empty result, which shows only the item's title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        listener = new BaseInfoTask.InfoListener() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onExecuteComplete(ExpansionResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(Exception error) {
                                showToast(error.getMessage());
                                // A page that StreamInfoListener has kept as bad shows the title
                                // and description; no page at all fails.
                                uiHandler.post(isNewHtml(item.uri) ? new TrackInfoFailure() : new ItemInfoFallback(item));
                            }

                            @Override
                            public void onCancelled() {
                            }
                        };
                        // The task reports through two listeners: the InfoListener for completion
                        // and errors, and StreamInfoListener for the expansion result and the
                        // error codes that mark a page as bad.
                        MetadataFetchTask task = new MetadataFetchTask(listener, new StreamInfoListener(item));
                        metadataTaskRef = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ExpansionResult.empty());
                    }
                } else {
                    // Files and assets get artist, album and year through FileInfoListener's
                    // TrackInfo; an error only shows a toast.
                    gettingTrackItem = item;
                    listener = new BaseInfoTask.InfoListener() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onExecuteComplete(ExpansionResult result) {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onError(Exception error) {
                            showToast(error.getMessage());
                        }

                        @Override
                        public void onCancelled() {
                        }
                    };
                    // An asset is opened here to get a descriptor, under the playlist's folder
                    // when it has one; for example folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener, new FileInfoListener(item));
                        metadataTaskRef = assetMetadataTask;
                        try {
                            String filePath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                            assetMetadataTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTaskRef = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        Toast.makeText(Audio197918.this, getString(R.string.error_getting_metadata, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener, new FileInfoListener(item));
                        metadataTaskRef = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item the progress dialog is closed with an error toast.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            Toast.makeText(Audio197918.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A null uri counts as already failed, so no fetch is made for it.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Passes expansion results to the activity. On error codes -1 and -3 the stream's uri is kept
     * in lastBadHtml, so its page isn't fetched again; other codes are ignored.
     */
    final class StreamInfoListener implements MetadataFetchTask.ExpansionListener {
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
            switch (errorCode) {
                case -3:
                case -1:
                    lastBadHtml = item.uri;
            }
        }
    }

    /**
     * Turns a file's TrackInfo into the info fields and shows dialog 2; a null TrackInfo leaves
     * artist, album and year empty, which hides their sections.
     */
    final class FileInfoListener implements TrackInfoListener {
        final AudioItem item;

        FileInfoListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            removeDialog(3);
            hideProgressIndicator();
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
     * Shows dialog 2 with only the item's own title and description, for a live stream whose page
     * is known to be bad.
     */
    final class ItemInfoFallback implements Runnable {
        final AudioItem item;

        ItemInfoFallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void run() {
            removeDialog(3);
            hideProgressIndicator();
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
     * Closes the progress dialog and reports that no track info could be found.
     */
    final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio197918.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the fetch state at once, then builds the fields on the UI thread through uiHandler. A
     * non-empty result puts the song title under the item title after a blank line and builds the
     * listener statistics block; for example status 1, current 10, unique 8, peak 20, max 100 and
     * bitrate 128 give the online line followed by those numbers in their format strings. The
     * scroll offset resets to 0 for the new info.
     */
    private void showTrackInfo(AudioItem item, ExpansionResult result) {
        metadataTaskRef = null;
        gettingTrackItem = null;

        if (uiHandler != null) {
            final AudioItem audioItem = item;
            final ExpansionResult info = result;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != ExpansionResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        // Expects a non-null song title; an empty one leaves just the item title.
                        if (description.length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + description;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newLine
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                     } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queuing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // 2: track info, 3: progress while the track info is fetched
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                            .a()
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both OK and cancel clear showingTrackInfo, so the dialog is
                                    // not saved as open.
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
        } else if (id == 3) {
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and drops the pending item;
            // removeDialog discards the managed dialog so the next request creates a fresh one.
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (metadataTaskRef != null) {
                        metadataTaskRef.cancel(true);
                        metadataTaskRef = null;
                        gettingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDlg;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // kept for the permission and settings results
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE, an explanation dialog comes first when the system says a
        // rationale should show, otherwise the request goes out directly; in both cases the sound
        // is set later in onRequestPermissionsResult. With the permission held, the sound is set
        // at once and the pending state cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest as request code, so
                                    // the result maps back to the chosen sound type.
                                    ActivityCompat.requestPermissions(Audio197918.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map one to one to the RingtoneManager types.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // kept for the settings result
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

            // Only OK opens the system write-settings screen for this package; its result comes
            // back to onActivityResult with code 50, which goes on with the storage step.
            showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
    }

    /**
     * Every result, granted or not and for any request code, clears the pending request
     * afterwards; the track index comes from pendingTrackIndex, since the result doesn't carry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid item,
     * that it is not a live stream and, for the ringtone type, that the device is a phone; each
     * failure shows a toast. On success SetRingtoneService gets the item, the playlist's folder
     * and the type, and its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text. An empty title falls back to the URL with no metadata added.
     * Otherwise metadata is appended in brackets, and the URL follows for remote items. For
     * example, title "Song", artist "A", no album and year "1999", played remotely, gives "Song
     * (A, 1999) " followed by the URL, all passed to the listening_to string. An item with
     * neither title nor URL gives "", so the callers fall back to the stream's name.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            title = audioItem.title;
            if (title == null || title.length() == 0) {
                title = audioItem.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                } else {
                    title = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // appending any metadata
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // Present parts are joined with commas in the fixed order artist, album, year;
                    // for example only album "B" and year "2001" give " (B, 2001)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Moves the screen's current index, looks up the item through the adapter, and asks the
     * service to play that index from the start with autoplay off. When serviceBound is false
     * while audioService is still set, as after onStop, the play intent is also used to bind, so
     * playerConnection finishes the setup; otherwise the seek bar is refreshed now. Without a
     * service reference or an item, nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        TrackListAdapter adapter = (TrackListAdapter) trackRecycler.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
             if (audioService != null) {
                 audioService.setPlaylist(playlist);
                 audioService.startPosition = 0;
                 audioService.setAutoPlay(false);
                 Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                 intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", trackIndex);
                 startService(intent);

                 // Clearing trackTitleView makes the next updateSeekBar take the title from the
                 // service.
                 trackTitleView = null;
                 if (!serviceBound) {
                     serviceStarting = true;
                     bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                 } else {
                     updateSeekBar();
                 }
             }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. Callers pass the playlist field itself, so the equality test compares the service's
     * list with the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on
                    int savedTrackIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is kept if it still points at the service's current item;
                    // otherwise that item is looked up in the new list, first as an item and then
                    // by uri. For example, an item at index 4 of the old list that sits at index 7
                    // of the new one gives index 7.
                    if (savedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem savedTrack = audioService.getCurrentItem();
                        if (savedTrack != null) {
                            savedTrackIndex = newPlaylist.indexOf(savedTrack);
                            if (savedTrackIndex == -1) {
                                savedTrackIndex = newPlaylist.indexOfUri(savedTrack.uri);
                            }
                        } else {
                            savedTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(savedTrackIndex)) {
                        newPlaylist.setCurrentIndex(savedTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache path
     * for that uri.
     */
    private boolean isCachedFileAvailable(String trackUri) {
        return audioCacheService != null && trackUri != null && trackUri.length() > 0
                && new File(audioCacheService.getPath(trackUri)).exists();
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the screen's playlist,
     * takes the stored modes and is passed to the service; a failed load falls back to expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced; a service with no list
                // counts as playing it.
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio197918_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // audioService is non-null whenever isPlaylistPlaying is true, since that flag
                    // starts false without a service.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the blinking of the current time again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio197918_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app671516.Audio197918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING needs handling here: it stops the spinner started by
                    // expandPlaylist. A status name that is not a PlaylistStatus constant makes
                    // valueOf throw.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache service's records in line with the playlist on a background thread. Records
     * marked cached lose that mark when caching is off or the file is gone, queued tracks start
     * downloading when auto-download is on, and PLAYING or STREAMING marks move to STOPPED unless
     * the row is the service's current track, which takes PLAYING, STREAMING or PAUSED from the
     * service. Without a player service only the cached marks are checked, and the result tells
     * whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the activity's fields directly.
         */
        Audio197918 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean playlistUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside this list the track comparison is made against AudioItem.empty(),
                    // and every use of trackIsPlaying also requires isPlaylistPlaying.
                    AudioItem autoCachePlayingTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled once per track and stops early when cancelled.
                    for (int c = 0, size = activity.playlist.size(); c < size && !isCancelled(); c++) {
                        AudioItem track = activity.playlist.getItem(c);
                        if (track != null) {
                            String trackUri = track.uri;

                            boolean trackIsPlaying = track.isSameTrack(autoCachePlayingTrack);

                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // For example, a record marked cached while caching is disabled is
                                // reset, as is one whose file no longer exists.
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(trackUri))) {
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                    playlistUpdated = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A queued entry is never moved to STOPPED in this block: with
                                // auto-download it starts downloading, and without it no state
                                // change applies.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else {
                                    if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistPlaying || !trackIsPlaying) {
                                            activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                            playlistUpdated = true;
                                        }
                                    }
                                }
                            }

                            if (isPlaylistPlaying && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        playlistUpdated = true;
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        playlistUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int c = 0, size = activity.playlist.size(); c < size && !isCancelled(); c++) {
                        AudioItem track = activity.playlist.getItem(c);
                        if (track != null) {
                            String trackUri = track.uri;

                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(trackUri))) {
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return playlistUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistUpdated = (Boolean) result;
            // A cancelled task or a run with no changes skips the redraw.
            if (!isCancelled() && playlistUpdated && activity.trackRecycler != null) {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service when it plays
     * this list; otherwise the bar is disabled. Positions and durations come from the service and
     * are formatted by TimeFormatter, with -1 shown as 0:00. While playing, seekBarUpdater is
     * scheduled a second later and keeps rescheduling itself.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int fileLength = audioService.getDuration();
                    if (fileLength != -1) {
                        setTotalTimeText(TimeFormatter.format(fileLength));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only when it plays this list, and the
                // current time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause replaces play only when the caller reports playback and the service is on this list;
     * the parameter alone is not enough.
     */
    private void updatePlayPauseButtons(boolean isPlaylistPlaying) {
        boolean isCurrentTrackPlaying = isPlaylistPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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
     * Stores the text in statusText even when no title view is found, so onSaveInstanceState still
     * keeps it.
     */
    private void setTrackTitleText(String statusTextOverride) {
        statusText = statusTextOverride;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusTextOverride);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded records are lined up with the list, and a download asked to play its track
            // plays it once the file is in the cache. Every cache broadcast redraws the rows.
            if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action)) {
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new PlaylistCacheTask();
                cacheTask.activity = Audio197918.this;
                cacheTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null) {
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
                if (trackIndex >= 0) {
                    playTrack(trackIndex);
                }
            }
            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The service sends these broadcasts for any list it plays; each one is ignored unless it
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
                    // A missing or unknown STATE extra makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and time, stops the blink and blanks the title
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Preparing shows the new title and the pause button, with the time back
                        // at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar already cached, which updateSeekBar does
                    // when it runs.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text is blanked when the service is
                    // stopped and the title isn't no_track already.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title until the next text arrives.
                    String text = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; blinkVisible holds the
     * visibility the next tick applies.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the position display once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The chain ends once the service stops playing, and also once onStop has
                    // cleared seekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, the service reference is taken from the binder, the controls are refreshed and
     * the playlists are reconciled: an empty service gets the screen's list, and a matching
     * service list replaces the screen's one, so both share the same object and current index. A
     * different, non-empty service list is left as it is, and the controls act on the local index
     * until a track is played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            ServiceBinder audioServiceBinder = (ServiceBinder) boundService;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Skipped while playlist is still null; the manager's broadcast then passes the list
            // to the service through updateServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's own records file once connected, and keeps the
     * reference that the cache menu actions and PlaylistCacheTask use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) boundService;
            audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.useCacheFile("Audio197918_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            cacheLoader = null;
        }
    };

}
