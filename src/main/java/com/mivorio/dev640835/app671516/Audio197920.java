/*
 * Shows a Playlist in a RecyclerView and controls a bound AudioService through start intents,
 * following its state through broadcast receivers that update the seek bar, times, title and
 * play/pause buttons. The playlist is built from resource arrays in onCreate, or loaded or
 * expanded by Audio197920_PlaylistManager, which answers by broadcast; syncPlaylist then hands it
 * to the service. onStart binds both services and registers the receivers, and onStop undoes this,
 * so the code checks service and view fields for null. Shuffle and repeat modes persist in shared
 * preferences. Per-track context menus lead to info dialogs, cache actions and system sound
 * settings.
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
 * The click listener serves the transport and indicator buttons, and the two adapter callbacks
 * serve row taps and row context menus, so updateTrackList can pass this activity to the
 * TrackListAdapter for both roles.
 */
public class Audio197920 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener
{
    private static boolean enabled = true;
    /**
     * These three codes serve twice: as the pendingRingtoneType value and as the requestCode given
     * to requestPermissions, so onRequestPermissionsResult and startSetSound can map each one back
     * to a RingtoneManager type (ringtone, notification or alarm).
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it and continues the pending sound request. Its value differs from
     * the three sound codes, so the two result paths cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * key "material".
     */
    private static ParentLinkHelper helper = new ParentLinkHelper();

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Registered in onStart for five AudioService broadcasts and unregistered in onStop. A
     * receiver registered this way runs onReceive on the main thread, so it can change views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent workIntent)
        {
            String action = workIntent.getAction();

            // This check also drops every broadcast that arrives before onServiceConnected sets
            // audioService, and every broadcast while the service plays a playlist that does not
            // match this one, so other playback leaves these controls alone.
            if (!isPlayingThisPlaylist())
                return; // not interested in other playlists

            if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = workIntent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
                // The state arrives as an enum name; a missing or unknown extra makes valueOf
                // throw, since no default is supplied.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Stopped:
                    {
                        // onStop sets seekBar to null, so after a restart the bar is looked up
                        // again before it is reset to the start.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        // Stopping ends the paused-time blink. The blink may have left the time
                        // view invisible, so it is forced visible again after the blinker stops.
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        // A null statusText, meaning no title was ever set, also leaves the view
                        // untouched.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Preparing:
                    {
                        // During preparation the title is taken from the service and the pause
                        // button is shown before the track is ready; the time display is reset to
                        // 0:00 and any blink is stopped as in the Stopped case.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updateSeekBar reads duration and position from the service, refreshes
                        // both time labels and, while playing, posts progressRunnable so the bar
                        // keeps moving once a second.
                        updateSeekBar();
                        updatePlayPause(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts the blinker, which keeps
                        // toggling the current-time view until a later Stopped, Preparing or
                        // Playing broadcast or onStop stops it.
                        updatePlayPause(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                // trackList is set in onCreate, so only the adapter can be missing here; every
                // handled state change redraws all rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as getDuration, which updateSeekBar set as
                    // the bar's maximum; a broadcast without the extra moves the bar and label
                    // back to 0.
                    int newPosition = workIntent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = workIntent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by an empty title when the service has stopped and the title is not
                // already no_track, matching what the Stopped case does.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action))
            {
                // The error message replaces the track title; an ERROR broadcast without a message
                // changes nothing on screen.
                String error = workIntent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Registered in onStart for five cache broadcasts (status change, downloaded, already in
     * cache, deleted, loaded) and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent workIntent)
        {
            String action = workIntent.getAction();
            // Loaded records are lined up with the list, and a download asked to play its track
            // plays it once the file is in the cache. Every cache broadcast redraws the rows.
            if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action))
            {
                // At most one CacheUpdateTask is kept: a new LOADED cancels the previous pass
                // before starting a fresh one, so the newest records are the ones reconciled with
                // the list.
                if (cacheUpdateTask != null)
                    cacheUpdateTask.cancel(true);
                cacheUpdateTask = new CacheUpdateTask();
                // The task reads everything through this field, and doInBackground dereferences it
                // at once, so it must be set before execute.
                cacheUpdateTask.activity = Audio197920.this;
                cacheUpdateTask.execute();
            }
            else if (workIntent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && (playlist != null))
            {
                // indexOfUri gives a negative index for a URI that is not in this playlist; such a
                // broadcast plays nothing, and only a matching track is started through playTrack.
                int trackIndex = playlist.indexOfUri(workIntent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
                if (trackIndex >= 0)
                    playTrack(trackIndex);
            }
            // This runs for every cache action, LOADED included, so rows are redrawn at once and
            // again by the task if it changes records.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent workIntent)
        {
            String action = workIntent.getAction();

            if ("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. The new playlist is not carried in the intent; it is
     * read from the manager's static current playlist, which the manager or this screen set before
     * the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent workIntent)
        {
            String action = workIntent.getAction();

            if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: the service counts as playing this
                // screen's list when it has no playlist or its playlist matches the old one. Only
                // then is it switched to the new list below, so other playback keeps its own list.
                boolean playingOriginalPlaylist = ((audioService != null)
                                              && ((audioService.getPlaylist() == null)
                                                  || (audioService.getPlaylist().matches(playlist))));
                // Shuffle and repeat modes come from the preferences, not from the loaded file, so
                // the last choice made on the indicators wins over whatever the saved playlist
                // held.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio197920_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before updateTrackList, so the current index carried over
                    // from the service is already set on the list when the adapter receives it.
                    syncPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // The loaded list is saved back at once; sendSaveIntent also registers it as
                    // the manager's current playlist. The EXPANDED branch sends no save because
                    // the EXPAND intent already asks the manager to save.
                    sendSaveIntent();
                    if (playingOriginalPlaylist)
                    {
                        // Every handover to the service in this class resets startPosition to 0
                        // together with setPlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time starts blinking again, since
                    // the reload path does not otherwise restart it.
                    if (audioService != null)
                        if (isPlayingThisPlaylist())
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                }
            }
            else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist to load, the manager is asked to build one from the
                // resource arrays; that answer comes back as PLAYLIST_EXPANDED.
                startExpansion();
            }
            else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for PLAYLIST_LOADED, but without the save request and without
                // restarting the blink.
                boolean playingOriginalPlaylist = ((audioService != null)
                                                   && ((audioService.getPlaylist() == null)
                                                       || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio197920_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (playingOriginalPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a playlist came back, so an
                // expansion that yields nothing still stops it.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on: it stops the spinner that startExpansion
                // showed. Other statuses and a missing status change nothing; an unknown name
                // would make valueOf throw.
                String status = workIntent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;
                if (status != null)
                    playlistStatus = PlaylistStatus.valueOf(status);
                if (playlistStatus != null)
                {
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist on a background thread. Cached records whose
     * file is missing, or all cached records when caching is off, are marked not downloaded;
     * queued items start downloading when auto-download is on; and PLAYING, STREAMING and PAUSED
     * states are moved to the track the service plays. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the background thread reads the activity's playlist
         * and services through it without any locking.
         */
        Audio197920 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service the pass touches nothing and reports no
            // change.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound the pass also corrects play states; without it only
                // the file check in the else branch below runs.
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item so a newer LOADED pass or onStop can
                    // end the loop between records.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playingThisItem = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    // A cached record keeps its flag only when caching is enabled,
                                    // the URL is non-empty and a file exists at getPath for it.
                                    // Example: with caching turned off in the settings, every
                                    // cached row in the list is marked not downloaded on the next
                                    // pass.
                                    boolean safeToDelete = cachingEnabled && (activity.cacheService != null) && (url != null) && (url.length() > 0);
                                    if (safeToDelete)
                                        safeToDelete = new File(activity.cacheService.getPath(url)).exists();
                                    if (!safeToDelete)
                                    {
                                        // The record is marked not downloaded and the pass notes a
                                        // change so the rows are redrawn afterwards.
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams start downloading, with the same arguments as
                                // context action 12.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it belongs to the service's current item in this
                                    // playlist.
                                    if (!playingThisPlaylist || !playingThisItem)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record then follows the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves it as it is. This runs whether or not contains(url)
                            // was true above.
                            if (playingThisPlaylist && playingThisItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached-file check runs; play states in
                    // the records are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean safeToDelete = cachingEnabled && (activity.cacheService != null) && (url != null) && (url.length() > 0);
                                    if (safeToDelete)
                                        safeToDelete = new File(activity.cacheService.getPath(url)).exists();
                                    if (!safeToDelete)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService acs = activity.cacheService;
            }
            // The raw AsyncTask hands results to onPostExecute as Object, so the flag is boxed
            // here and cast back there.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when the pass changed at least one record and the list view still
            // exists.
            if (!isCancelled() && changed && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The reconcile pass in progress, if any; replaced on each LOADED broadcast and cancelled and
     * cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * True between the cache service's connection and onStop's unbind (or a disconnect); onStart
     * binds only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold what dialog 2 shows. The info callbacks fill them before
     * showDialog(2), and they are saved and restored with the instance state so the dialog can be
     * filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3), cleared when a result
     * or failure arrives or the dialog is cancelled, and saved so onCreate can tell that a fetch
     * was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so cancelling dialog 3 or onDestroy can stop it.
     */
    BaseInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch ended with code -1 or -3. It is volatile so a
     * write from any thread is seen by isNewHtml, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays are expandable; then the playlist comes from the manager by
     * broadcast, and onRestart and onStop refresh or save it.
     */
    private boolean playlistExpandable;
    private boolean pendingPlay;
    private boolean retainingConfig;
    int colorTheme = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The refresh action, or null when the menu is not built yet or refresh is not offered;
     * showRefreshProgress puts a spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu honours it,
     * and it survives recreation in the saved state.
     */
    private boolean showProgress;
    /**
     * Whether the refresh action stays in the menu; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * pendingRingtoneType holds a REQUEST_* code and pendingItemIndex a list index while a
     * permission or settings answer is awaited; -1 means none, and every path that ends the
     * request resets both together.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast is reused by showToast, so a new message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the transport controls, title, times and active indicators; applyThemeColors
     * replaces this start value with a theme or toolbar color.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive indicators, derived from accentColor in applyThemeColors.
     */
    private int dimColor = -536870913;
    /**
     * Menu switches: the three system-sound entries start off and both share entries on.
     * onCreateTrackContextMenu and onContextItemSelected both read them, so an entry that is off
     * is neither shown nor acted on, and onCreateOptionsMenu removes the share action when
     * optionsShareEnabled is off.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    // Hands the new playlist to the service, carrying over the current track when the service already plays it
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below; otherwise its
            // current track is carried over first.
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one; when they are equal only the player state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing an unrelated list keeps it: the method returns before
                    // setPlaylist, so that playback is not replaced.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service list's own index is used only when the item at it is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first with indexOf and then by URI. Example: if the service list
                    // reports -1 while a track is current, that track's position in the new list
                    // is looked up.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1, or out of range for the new list, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, which saveListPosition
                // later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no list and after the index was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", detail1 "A", detail2 empty and
     * detail3 "C" give "Song (A, C)", followed by a space and the URL when the item shows its URL.
     * With no title the URL alone is used and the details are skipped. A null item gives an empty
     * part. The result is wrapped in the listening_to string, or empty when there is no part,
     * so the callers fall back to the stream's name.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details are joined with ", " in the order artist, album, year, and empty ones
                // are skipped. Example: no artist, album "B" and year "1999" add " (B, 1999)"
                // after the title.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The URL is appended only for remote items; local files share their text without
                // a path.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                nowPlaying = "";
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    nowPlaying = item.uri;
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Carries a system-sound request through the storage permission. It records the request, then
     * either asks for WRITE_EXTERNAL_STORAGE (with an explanation dialog first when Android
     * suggests one) or, when the permission is held, sets the sound at once. The REQUEST_* code is
     * used as the permission request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void startSetSound(int pendingRingtoneType, int pendingItemIndex)
    {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true when the user has denied the permission
            // before; only then is the explanation dialog shown before asking.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
            }
            else
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored fields are read here rather than the parameters; they
                                // hold the same request until a result or cancel clears them.
                                ActivityCompat.requestPermissions(Audio197920.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio197920.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request.
                            default:
                                Audio197920.this.pendingRingtoneType = -1;
                                Audio197920.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        Audio197920.this.pendingRingtoneType = -1;
                        Audio197920.this.pendingItemIndex = -1;
                    }
                });
            }
        }
        else
        {
            // With the permission held, the REQUEST_* code maps straight to a RingtoneManager
            // type; an unknown code sets nothing, and the request is cleared either way.
            switch (pendingRingtoneType)
            {
                case REQUEST_RINGTONE:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while a
     * track-info dialog is open or pending and one day otherwise, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio197920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197920_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a stream metadata result into the track-info fields and swaps progress dialog 3 for
     * info dialog 2. The request fields are cleared at once, so a later cancel of dialog 3 finds
     * no task, and the dialog work is posted to handler so it runs on the main thread whichever
     * thread calls this.
     */
    private void showTrackInfo(AudioItem item, ExpansionResult results)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio197920.this.removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // An empty result, null or the ExpansionResult.empty() instance compared by
                    // identity, shows only the item's title and no stream section.
                    if ((results == null) || (results == ExpansionResult.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A song title from the stream follows the item title after a blank line.
                        // Example: item "Radio" and song "Song" give "Radio", an empty line, then
                        // "Song".
                        if (results.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + results.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 reads as offline and any other value as online; four more
                        // lines list listener counts, peak, maximum and bitrate.
                        trackInfoShoutcast = (results.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, results.peakListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, results.maxListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, results.bitrate);
                    }
                    // Artist, album and year are cleared so values from an earlier file dialog do
                    // not show up for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: accent for SHUFFLE, dim with the plain shuffle icon otherwise. The
     * SHUFFLE case keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and the
     * preference, then shows toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders at once; SEQUENTIAL just records the mode on the list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when it is not in the same order as the
                // local list, so a list that already matches the local shuffle is not shuffled
                // again.
                boolean shuffleService = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);
                if (shuffleService)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // getShuffleModePref reads this preference back, so the write decides the mode of every
        // later playlist and of the indicator; commit writes synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK gets the repeat-one icon in accent, ALL_TRACKS the
     * plain icon in accent, and OFF or any other mode the plain icon in the dim color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service directly, then to the local list, the indicator and the
     * preference read by getRepeatModePref, followed by the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; dismissing with back
     * or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener buttonListener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of the play and pause buttons. playing is forced false when the service plays
     * another list, so this screen then always offers play.
     */
    private void updatePlayPause(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();
        // Both buttons are looked up again when their references are missing, so this works from a
        // broadcast whatever the lookup state.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for null and for the URL that last failed, so onPrepareDialog shows the plain item
     * info instead of fetching that page again.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * This forwards expansion results for one item to the activity. On error codes -3 and -1 the
     * stream's URL is kept in lastBadHtml, so its page is not fetched again; other codes are
     * ignored.
     */
    final class StreamInfoListener implements MetadataFetchTask.ExpansionListener
    {
        final AudioItem item;

        StreamInfoListener(AudioItem audioItem)
        {
            this.item = audioItem;
        }

        @Override
        public final void onExpanded(ExpansionResult result)
        {
            // Success goes through showTrackInfo, which posts the dialog switch to the main
            // thread.
            showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            switch (errorCode)
            {
                case -3: // NB fall through
                case -1:
                {
                    lastBadHtml = this.item.uri;
                    break;
                }
            }
        }
    }

    /**
     * Receives tag info for a file or asset track; the dialog title and description still come
     * from the playlist item, only artist, album and the third field from the tags.
     */
    final class FileInfoListener implements TrackInfoListener
    {
        final AudioItem item;

        FileInfoListener(AudioItem audioItem)
        {
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed and the request cleared before the info fields are filled.
            removeDialog(3);
            trackInfoTask = null;
            gettingTrackInfo = null;
            trackInfoTitle = this.item.title;
            if (trackInfo != null)
            {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.genre;
            }
            else
            {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = this.item.description;
            // onPrepareDialog fills dialog 2 from these fields.
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Posted when the stream metadata task fails for a URL that lastBadHtml already holds.
     */
    final class ItemInfoFallback implements Runnable
    {
        final AudioItem item;

        ItemInfoFallback(AudioItem audioItem)
        {
            this.item = audioItem;
        }

        @Override
        public final void run()
        {
            // This does the same steps as a null onTrackInfo. Only title and description get
            // values.
            removeDialog(3);
            trackInfoTask = null;
            gettingTrackInfo = null;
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
     * Posted when the stream metadata task fails for a URL not recorded as bad: it closes the
     * progress dialog and shows a long toast instead of dialog 2.
     */
    final class TrackInfoFailure implements Runnable
    {
        @Override
        public final void run()
        {
            removeDialog(3);
            Toast.makeText(Audio197920.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request and, on OK, opens the system screen that grants write-settings
     * access to this app's package. onActivityResult with REQUEST_WRITE_SETTINGS checks the access
     * again and continues through startSetSound; Cancel or a dismiss drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and then only
     * retexted.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out accentColor and dimColor and tints the controls. A path1Color of -1 means the
     * toolbar theme's text color, and the accent is left as it was when the theme attribute is
     * missing; any other value is used as given. onCreate passes -1 and onToolbarSwatchReady
     * passes the swatch text color.
     */
    private void applyThemeColors(int path1Color)
    {
        if (path1Color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = path1Color;
        }
        // dimColor starts equal to the accent and becomes the theme's secondary text color for it
        // when the toolbar theme exists.
        dimColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(accentColor);
        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(accentColor);
        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(accentColor);
    }

    /**
     * Checks every precondition for a system sound and then starts SetRingtoneService with the
     * item, the playlist folder and the type. Checks run in order: external storage mounted,
     * playlist present, valid index with an item, item not a live stream, and for ringtones a
     * phone; each failure shows its own long toast.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on any device.
                        if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Starts a track by index: marks it current in the local list, hands the list to the service
     * and sends the play action with TRACK_INDEX. When the adapter yields no item or the service
     * is unbound, only the local index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction());
            intent.setClass(this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes updateSeekBar fetch the new title from the service on
            // its next run.
            trackTitleView = null;
            // If the connection was lost, the same play intent, with its action and class, is used
            // to bind again; otherwise the seek bar is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts; any other value throws, and
     * the callers here pass only the three types.
     */
    private String getTypeLabel(int type)
    {
        String label = null;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * serviceBound is true while connected. serviceBinding is set when a bind is requested and is
     * cleared only in onStop, so together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy, so it can be null
     * before the first connection.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The connection callback runs on the main thread after bindService; it reads the
            // service from the binder and refreshes the seek bar before reconciling playlists.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            // An empty service receives this playlist. A service already holding a matching list
            // keeps its own instance, and this screen adopts it, so both share one object and its
            // current index.
            if ((playlist != null) && (audioService != null))
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist == null) || (newPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(newPlaylist))
                {
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }
                if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            // Indicators are refreshed from the preferences once the service is available.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. Before the intent is sent, a playlist built without the arrays, carrying this
     * screen's id, modes and class name, is set as the manager's current one. The result arrives
     * with PLAYLIST_EXPANDED, and the spinner runs until then or until an ERROR_EXPANDING reply.
     */
    private void startExpansion()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.EXPAND");
        Context context = getApplicationContext();
        intent.setClass(context, Audio197920_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // onCreate builds its direct playlist with the same id, so both paths describe the same
        // list.
        builder.id = "Audio197920/playlist_671516_640835_197920";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.className = getClass().getName();
        Audio197920_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197920_track_files);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197920_track_titles);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197920_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197920_track_types);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197920_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Before the menu exists this only records the request in showProgress for
        // onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved state and the stop
     * logic still see the current title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Binds the playlist to the list, creating the TrackListAdapter on first use with this
     * activity as click and context-menu listener and this screen's row layout, then scrolls to
     * the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void updateTrackList()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197920));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // getPreferences is this activity's own preference file, separate from the shared file
            // that holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingPlay && (playlist != null) && (audioService != null))
            {
                boolean sameTrack = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
                {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * Returns the saved repeat mode, OFF when none is stored. The fallbacks to the playlist, the
     * service or OFF apply only when the preferences object is null; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatModePref for the shuffle mode, stored under PLAYLIST_MODE and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private int rotation = -1;

    /**
     * Binding to the cache service is requested in onStart; on connection the service is pointed
     * at this screen's own record file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            String filename = "Audio197920_cache.dat";
            // The file name is fixed per screen, so each player screen keeps its records apart.
            cacheService.useCacheFile(filename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private boolean blinkOn = false;
    /**
     * Instance initializer: the blinker is built with the object, before onCreate runs. Each run
     * of its task flips the current-time view between visible and invisible, with blinkOn tracking
     * the phase; stopping does not reset the view, so every caller that stops it forces the view
     * visible.
     */
    private BlinkController blinker;
    {
        blinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state and current index
     * in the activity preferences; NO_POSITION, when no row is fully visible, stores 0. It runs in
     * onPause and before a refresh, and updateTrackList reads listIndex back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private Handler handler = new Handler();
    /**
     * Moves the seek bar and current time to the service's position and reposts itself every 1000
     * ms while the service is playing; after a pause or stop it is simply not reposted. A position
     * of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * False until the service is bound and the playlist exists; then true when this playlist
     * matches the one the service holds.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone; this controls the ringtone menu entry and check.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Write-settings access needs a separate grant only from API 23 (M); earlier versions report
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared helper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called once the toolbar colors are known: a swatch other than -1 colors the controls bar,
     * and textColor goes to applyThemeColors, where -1 again means the theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
        // The colours above paint both indicators as off; they then show the modes in force.
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Builds the controls, wires the click listeners and the list, restores dialog and refresh
     * state, then gets a playlist one of three ways: loading through the manager when the arrays
     * are expandable, building it directly from the arrays otherwise, or leaving it to the
     * broadcasts when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio197920_activity_title);
        // The controls stub is inflated in place; with NO_ID as inflated id the new root keeps the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            int layout = R.layout.music_controls;
            stub.setLayoutResource(layout);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip resizing itself when the adapter's contents change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // On recreation the dialog fields, title, refresh flags and expandable flag come back;
        // trackInfoPending notes that a track-info dialog was open or its fetch under way.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (gettingTrackInfo != null) || showingTrackInfo;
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
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        pendingPlay = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio197920_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197920_track_types, R.array.Audio197920_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A max age of 0 is passed while a track-info dialog is being restored, one day
                // otherwise.
                startPlaylistLoad((showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // bound at once; the service receives the list later in onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio197920/playlist_671516_640835_197920";
                builder = builder.fromResources(this, R.array.Audio197920_track_files, R.array.Audio197920_track_titles, R.array.Audio197920_track_descriptions, R.array.Audio197920_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModePref();
                builder.repeatMode = getRepeatModePref();
                builder.className = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        }
        else
        {
            // A fresh start while the manager is busy still works out whether refresh is offered;
            // after recreation these flags came from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197920_track_types, R.array.Audio197920_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Only a running expansion shows the spinner; a plain load does not.
            if (Audio197920_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // A first tint from the theme; onToolbarSwatchReady may repaint once toolbar colors are
        // known.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in trackInfoView and 3 is an
     * indeterminate progress dialog while info loads. OK and cancel on dialog 2 both clear
     * showingTrackInfo, so the dialog is not filled or restored again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio197920.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio197920.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the running task, clears the request and removes the
                // dialog; with no task running the cancel only dismisses it.
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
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
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu: share becomes an always-shown icon or is removed, and refresh is
     * kept only when refreshNeeded, in which case a spinner requested earlier through showProgress
     * is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Without refresh the item reference is dropped, so showRefreshProgress only records
        // requests.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and current index are saved on every pause, so they are stored even if the
     * process ends later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops any info task and drops the service reference; unbinding already happened in onStop.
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
     * Each time the menu opens, the submenu entries that match the saved modes are checked; an
     * unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                int itemToCheck = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheckItem = subMenu.findItem(itemToCheck);
                if (itemToCheckItem != null)
                    itemToCheckItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int itemToCheck;
                switch (repeatMode)
                {
                    case OFF:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheckItem = subMenu.findItem(itemToCheck);
                if (itemToCheckItem != null)
                    itemToCheckItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not marked handled go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they are passed to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle entries set the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved first, because updateTrackList scrolls to the saved row
            // when the expanded list arrives.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                startExpansion();
                break;
            case R.id.share:
                handled = true;
                // Share text: from a prepared service, the now-playing text unless it is no_track,
                // followed by the URL of a remote item; otherwise formatNowPlaying of the list's
                // current item. If both give nothing, listening_to is filled with a name from
                // NowPlayingNames. Example: text "Song" on a remote item gives listening_to of
                // "Song", a space and its URL.
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(currentItem);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            case R.id.stop:
            {
                handled = true;
                // Stop is sent to the service as an intent; before the service is bound the item
                // does nothing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is shown. For 3 it starts the info fetch for
     * gettingTrackInfo; for 2 it copies the info fields into trackInfoView and hides the heading,
     * divider and text of each empty section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View label;
        View line;
        switch (id)
        {
            case 3:
            {
                AudioItem item = gettingTrackInfo;
                // With no item to fetch, dialog 3 is removed in a posted runnable, after this show
                // has finished.
                if (item != null)
                {
                    boolean getInfoOK = true;
                    // Live streams fetch page metadata unless their URL last failed, in which case
                    // the plain item info is shown straight away.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackInfo = item;
                            // The task receives a general listener and a StreamInfoListener; both
                            // can pass a result to showTrackInfo, and the second records URLs that
                            // fail with -1 or -3.
                            MetadataFetchTask task = new MetadataFetchTask(new BaseInfoTask.InfoListener() {
                                @Override
                                public final void onPreExecute() {
                                }

                                @Override
                                public final void onExecuteComplete(final ExpansionResult results) {
                                    showTrackInfo(item, results);
                                }

                                @Override
                                public final void onError(Exception error) {
                                    showToast(error.getMessage());
                                    // A page that StreamInfoListener has kept as bad shows the
                                    // title and description; no page at all fails.
                                    handler.post(isNewHtml(item.uri) ? new TrackInfoFailure() : new ItemInfoFallback(item));
                                }

                                @Override
                                public final void onCancelled() {
                                }
                            }, new StreamInfoListener(item));
                            // Stored so cancelling dialog 3 or onDestroy can stop it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ExpansionResult.empty());
                        }
                    }
                    else
                    {
                        // Files and assets read their tags with a task, and FileInfoListener fills
                        // dialog 2; this listener only turns errors into a toast.
                        gettingTrackInfo = item;
                        BaseInfoTask.InfoListener listener = new BaseInfoTask.InfoListener()
                        {
                            @Override
                            public final void onPreExecute()
                            {
                            }

                            @Override
                            public final void onExecuteComplete(final ExpansionResult results)
                            {
                                showTrackInfo(item, results);
                            }

                            @Override
                            public final void onError(Exception error)
                            {
                                showToast(error.getMessage());
                            }

                            @Override
                            public final void onCancelled()
                            {
                            }
                        };
                        // Assets are opened by file descriptor, prefixed with the playlist folder
                        // when it is non-empty. Example: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener, new FileInfoListener(item));
                            trackInfoTask = assetTask;
                            AssetFileDescriptor fd = null;
                            try
                            {
                                String filename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null)
                                {
                                    if (!"".equals(assetFolder))
                                    {
                                        filename = assetFolder + "/" + filename;
                                    }
                                }
                                fd = getAssets().openFd(filename);
                            }
                            catch (IOException ex)
                            {
                                // When the asset cannot be opened, the title and description are
                                // shown without tags, as ItemInfoFallback does, and the scroll
                                // offset is reset.
                                ex.printStackTrace();
                                getInfoOK = false;
                            }
                            if (getInfoOK)
                                assetTask.execute(new AssetFileDescriptor[] {fd});
                            else
                            {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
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
                        }
                        else
                        {
                            // Other files pass their URI to FileMetadataTask.
                            FileMetadataTask fileTask = new FileMetadataTask(listener, new FileInfoListener(item));
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2:
            {
                // The fields are copied only while showingTrackInfo is set.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        // An empty title shows the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            view.setText(trackInfoTitle);
                        else
                            view.setText(getString(R.string.track_has_no_title));
                    }
                    // Each optional section shows or hides its heading, divider line and text
                    // together, depending on whether its value is empty.
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the new text is laid out.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Puts the indeterminate spinner on the refresh action; without the menu item, showProgress
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        else
        {
            showProgress = true;
        }
    }

    /**
     * Also clears a remembered request, so a spinner asked for before the menu existed is not
     * shown later.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        showProgress = false;
    }

    /**
     * Finds the seek bar again, since onStop drops it, and enables it only while the service plays
     * this playlist. With a prepared track it sets the maximum from the duration, fills both time
     * labels (-1 shows 0:00) and starts progressRunnable when playing; it then installs the drag
     * listener and syncs the buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null title view means onStop or playTrack dropped it, so the title is
                    // refreshed from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A drag seeks the service only while it still plays this list, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the manager to save the playlist to the JSON file; the list itself travels through the
     * manager's static current playlist, because the intent carries only the file name.
     */
    private void sendSaveIntent()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio197920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197920_playlist.json");
        Audio197920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the dialog fields, refresh flags and title so onCreate can rebuild them; the scroll
     * offset is read from the open info dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a fetch in progress is saved; onCreate reads the missing key as null.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back on screen with an expandable list, the ad is refreshed and the playlist updated:
     * EXPANDED starts a new expansion, SAVED reloads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio197920_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startExpansion();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Binds the audio service unless bound or binding, binds the cache service unless bound,
     * registers the four receivers and refreshes the seek bar. Each receiver is created only while
     * its field is null, and onStop sets the field back to null after unregistering.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayerType(this);
        // The bind intent carries the START action, so the service can tell this connection from a
        // play request.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without a separate binding flag; cacheServiceBound turns true
        // only once it connects.
        if (!cacheServiceBound)
        {
            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START");
            intent.setClass(this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app671516.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // If the service is not connected yet the bar is disabled here, and onServiceConnected
        // updates it again.
        updateSeekBar();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateTrackContextMenu.
        int itemIndex = item.getItemId();
        // An item id of -1 carries no track, so such items go straight to the superclass.
        if (itemIndex != -1)
        {
            handled = true;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a system sound: first write-settings access is checked or
                // requested, then startSetSound handles the storage permission.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            startSetSound(REQUEST_RINGTONE, itemIndex);
                        else
                            requestWriteSettings(REQUEST_RINGTONE, itemIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            startSetSound(REQUEST_NOTIFICATION, itemIndex);
                        else
                            requestWriteSettings(REQUEST_NOTIFICATION, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            startSetSound(REQUEST_ALARM, itemIndex);
                        else
                            requestWriteSettings(REQUEST_ALARM, itemIndex);
                    }
                    break;
                // Share builds its text with formatNowPlaying, falling back to listening_to with a
                // name from NowPlayingNames when that is empty.
                case 4:
                    if (contextShareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                {
                    playTrack(itemIndex);
                    break;
                }
                case 15:
                {
                    playTrack(itemIndex);
                    break;
                }
                // Groups 16 and 17 send pause or stop only when the service plays this list and
                // the chosen track is its current one; otherwise they do nothing.
                case 16:
                {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction());
                        intent.setClass(this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction());
                        intent.setClass(this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        // restartNow doubles as a "something changed" flag. With a matching,
                        // available item the service seeks to 0. In either branch, a bound cache
                        // service resets that URL's saved position, and the list is redrawn.
                        boolean restartNow = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (restartNow)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                            restartNow = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                            restartNow = true;
                        }
                        if (restartNow)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Track info records the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist.getItem(itemIndex);
                        if (trackInfoItem != null)
                        {
                            gettingTrackInfo = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download with autoplay: through the bound service, or when unbound through a
                // DOWNLOAD intent with AUTOPLAY set; AudioCacheServiceReceiver plays a track when
                // a cache broadcast carries AUTOPLAY true and its URI.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemIndex);
                        if (cacheItem != null)
                        {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.download(cacheItem.uri, false, true);
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD");
                                    cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Same as group 11 without autoplay.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemIndex);
                        if (cacheItem != null)
                        {
                            if (cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.download(cacheItem.uri, false, false);
                                else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD");
                                    cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound service; there is no intent path when it
                // is unbound.
                case 13:
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem cacheItem = playlist.getItem(itemIndex);
                        if (cacheItem != null)
                        {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file, by direct call or by a DELETE intent when the service
                // is unbound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(itemIndex);
                        if (cacheItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(cacheItem.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE");
                                cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups are passed to the superclass.
                default:
                {
                    handled = false;
                    break;
                }
            }
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters all four receivers and
     * drops view references that are looked up again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio197920_PlaylistManager.isSavingOrExpanding(this))
            sendSaveIntent();
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // serviceBinding covers a bind that was requested but has not connected yet, which still
        // needs unbindService.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blink stops with the screen; the service connection starts it again while paused.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Both views are found again on demand after a restart, by updateSeekBar and
        // setTrackTitle.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex)
    {
        if (trackIndex >= 0)
            playTrack(trackIndex);
    }

    /**
     * Builds a track's context menu. Each entry puts its action in the group id and the track
     * index in the item id, which onContextItemSelected decodes; only a valid index with a
     * playlist gets any entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs both the switch and a device with telephony.
            if (ringtoneMenuEnabled && isPhone())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            // The player's entries follow the state of the track it plays from this list; the
            // cache entries of a remote file follow its record.
            if (item != null)
            {
                // isPlayingThisPlaylist is false without a service, so audioService is only used
                // once it is known to be non-null.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped();
                TrackListAdapter.addTrackEntries(menu, trackIndex, item, current, current && audioService.isPlaying(), cacheService);
            }
        }
    }

    /**
     * The request code is the REQUEST_* sound type. A grant sets that sound for pendingItemIndex;
     * a denial or an empty result, as after an interrupted request, sets nothing, and the pending
     * request is cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen, access is checked again instead of reading
        // resultCode; with access and a pending request, startSetSound continues with the storage
        // step, and without access the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
                    startSetSound(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands this playlist to the service and plays its current index; 0 is used only when
        // there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction());
                intent.setClass(this, audioService.getClass());
                intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {

            // When the service plays another list, previous and next only move this list's current
            // index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode returns to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            switch (repeatMode)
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
}
