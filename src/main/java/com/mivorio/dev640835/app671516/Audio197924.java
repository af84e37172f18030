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

public class Audio197924 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Ids for the managed dialogs. DIALOG_FETCHING_TRACK_INFO is shown first, and its
     * onPrepareDialog step starts the metadata task whose callbacks remove it and then show
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    private static boolean sDebugEnabled = true;
    /**
     * Background colour received in onToolbarSwatchReady; it is also painted onto the music
     * controls bar so that bar matches the toolbar.
     */
    private int toolbarColor;

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Moves the playlist's current index to the chosen row, gives the whole playlist to the
     * service, and sends the service a play intent carrying the same index. If the service is not
     * bound yet, it binds, and onServiceConnected then refreshes the seek bar. Otherwise the seek
     * bar is refreshed at once. Without an adapter item or a service, only the playlist index
     * changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before setPlaylist so the service receives a list that already
            // points at the chosen track.
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        // The item comes from the adapter, so a position the adapter cannot resolve stops here
        // with no play request.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Playback starts from the beginning of the track, and auto-play is turned off before
            // the explicit play intent is sent.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateSeekBar call refill the title
            // from the service's now-playing text, because it does that only when the view is
            // null.
            trackTitleView = null;
            // bindRequested marks the pending bind so onStart does not bind a second time and
            // onStop still unbinds before the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog. The same listener receives both buttons and tells them apart by
     * its which argument; cancelListener covers back and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences, defaulting to OFF when
     * nothing is stored. Enum.valueOf throws IllegalArgumentException if the stored name is not a
     * RepeatMode constant. The chain below is used only when mode is still null: the activity
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // This file is shared by getShuffleMode and setShuffleMode, under the key PLAYLIST_MODE,
        // and by setRepeatMode, under REPEAT_MODE.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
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
     * Applies a repeat mode in a fixed order: service, activity playlist, indicator icon,
     * persisted preference, then an optional toast. Because the preference is written here, the
     * next getRepeatMode call returns this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns a success flag, which is not checked
                // here.
                edit.commit();

            }
        }

        // Menu callers pass null so the change is silent; the repeat button passes a message so
        // the new mode is announced.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Joins the title and its metadata, then wraps the result in R.string.listening_to. Examples:
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" and year "1999"
     * without an artist give "Song (B, 1999)"; a title alone gives "Song". A web link's uri is
     * appended after a space. Without a title the uri is used alone and nothing is appended; with
     * neither, the result is empty, so the callers fall back to the stream's name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        String artist = "";
        String album = "";
        String year = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                // Null and empty strings are treated the same, so an item with artist "" and year
                // "1999" reads as "Song (1999)".
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = audioItem.title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = audioItem.title;
                }

                // Append the link, if the item is one
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // We don't have a title for this one, just use the uri.
                nowPlayingText = audioItem.uri;
            }
        }

        // The joined text becomes the argument of R.string.listening_to; an empty text returns ""
        // unformatted so callers can detect it and use their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Shows the shuffle state on the indicator button. SHUFFLE only re-tints the current drawable
     * with selectedTint, while SEQUENTIAL and any other value reset the shuffle icon with
     * defaultTint. Both tints come from applyThemeColors.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state. ONE_TRACK switches to the repeat-one icon, ALL_TRACKS uses the plain
     * repeat icon, both with selectedTint, and OFF or any other value resets the plain icon with
     * defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the current Playlist object to the manager through its static setter, not through the
     * intent, and then starts the SAVE action naming the JSON file. The manager's PLAYLIST_SAVED
     * reply is received, and no work follows it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.SAVE", null, this,
                Audio197924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",
                "Audio197924_playlist.json");
        Audio197924_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A fresh shell
     * playlist carrying the list id, source, current shuffle and repeat modes and this class name
     * is stored statically first, so the expansion result keeps the user's modes.
     * SAVE_AFTER_EXPANDING asks the manager to write it to the same JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197924_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        // This is the same id string that onCreate gives a playlist built directly from the
        // arrays.
        playlistExpander.id = "Audio197924/playlist_671516_640835_197924";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio197924_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio197924_track_files);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio197924_track_titles);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio197924_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio197924_track_types);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197924_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is started last. The receiver stops it on PLAYLIST_EXPANDED or on an ERROR
        // whose status is ERROR_EXPANDING.
        startProgressSpinner();
    }

    /**
     * Records the text in statusText before showing it. statusText is saved across recreation and
     * compared with R.string.no_track by the service receiver, so it must be kept in step with the
     * visible title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // The view is looked up lazily and cached. playTrack and onStop clear the cache, which
        // forces a fresh lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the elapsed-time label; setTotalTimeText
     * below does the same for the total-time label.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only when both the service and the activity playlist exist and Playlist.matches reports
     * that the service's playlist is this one. Most player UI updates are gated on this, so
     * another list playing in the service leaves this screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * A single Toast instance is created once and reused; each call resets its text and shows it
     * again. Null or empty text does nothing.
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

    /**
     * Snapshot of the track-info dialog contents. onPrepareDialog fills the dialog from these
     * fields, and onSaveInstanceState stores them, so the dialog can be rebuilt after recreation.
     * trackInfoScrollY holds the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it before showing the fetching
     * dialog, it is saved as the "GettingTrackInfo" parcelable, and it is cleared when a result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    BaseInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose page fetch failed with code -1 or -3. It is volatile so a write
     * made in a task callback is seen by later reads on other threads.
     */
    volatile String lastErrorHtml;

    /**
     * True when the uri is non-null and is not the recorded failed uri; a null uri gives false.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to uiHandler, so it
     * runs on the main thread whichever thread delivered the result. A null or empty result shows
     * only the item title. Otherwise the title gains the song title after two line breaks, and the
     * listener statistics fill the stream section.
     */
    private void showTrackInfo(final AudioItem item, final ExpansionResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);

                    final String NL = System.getProperty("line.separator");
                    // The second test compares by identity with the object returned by
                    // ExpansionResult.empty(), which is the value onPrepareDialog passes for a uri
                    // that already failed.
                    if (result == null || result == ExpansionResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online; 0 counts as offline.
                        String status = result.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Builds five lines: status, current and unique listeners, peak, maximum,
                        // and bitrate, each from its own format string.
                        trackInfoShoutcast = status + NL +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens scrolled to the top; only a restored dialog keeps its
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Receives the MetadataFetchTask expansion callbacks for one live-stream item. It records
     * failing page uris so they are not fetched again and forwards successful results to
     * showTrackInfo.
     */
    final class StreamInfoListener implements MetadataFetchTask.ExpansionListener {
        final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onError(String html, int errorCode)
        {
            // Only codes -3 and -1 keep the stream's uri in lastErrorHtml, so its page isn't
            // fetched again; other codes are dropped.
            switch (errorCode) {
                case -3:
                case -1:
                    lastErrorHtml = item.uri;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onExpanded(ExpansionResult result)
        {
            // showTrackInfo posts to the UI thread itself, so this may run on whatever thread the
            // task uses.
            showTrackInfo(item, result);
        }
    }

    /**
     * Receives file or asset tag results for one item. It fills artist, album and year when a
     * TrackInfo arrives, or blanks them for null, and then shows the info dialog.
     */
    final class FileInfoListener implements TrackInfoListener {
        final AudioItem item;

        FileInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // stack.
            removeDialog(DIALOG_FETCHING_TRACK_INFO);

            stopProgressSpinner();

            // Display info if it's not empty
            trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
            } else
            {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            // File tracks have no stream statistics, so that section stays hidden.
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;

            showingTrackInfo = true;

            showDialogNow();
        }

        private void showDialogNow()
        {
            // Calls showDialog directly rather than posting through uiHandler as showTrackInfo
            // does.
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted through uiHandler when a stream fetch errors but its uri has already been recorded as
     * a failure. It shows the dialog with only the item's title and description.
     */
    final class ItemInfoFallback implements Runnable {
        final AudioItem item;

        ItemInfoFallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run()
        {
            removeDialog(DIALOG_FETCHING_TRACK_INFO);

            stopProgressSpinner();

            // Display info with no additional info
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;

            showingTrackInfo = true;

            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when a stream fetch errors for a uri not recorded as failed. It closes the progress
     * dialog and shows a long toast instead of the info dialog.
     */
    final class TrackInfoFailure implements Runnable {
        @Override
        public void run()
        {
            removeDialog(DIALOG_FETCHING_TRACK_INFO);
            Toast.makeText(Audio197924.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Phase of the blink; it is flipped on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Each time BlinkController runs this runnable, the elapsed-time label is shown or hidden
     * according to blinkOn, which then flips, so the time flashes while paused. Every place that
     * stops the controller also sets the label back to VISIBLE, so it is not left hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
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
     * Reference to the bound audio service, taken from the binder in onServiceConnected and
     * cleared in onDestroy. Most callers check it for null because it is absent until the first
     * connection.
     */
    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // the service's methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Initialize stuff that needs audioService
            updateSeekBar();
            // If the service is already paused when the activity connects, the elapsed time starts
            // blinking at once instead of waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    // If paused, make sure the seek time blinks
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists on connect. A service with no list or an empty one
            // receives the activity's list. A matching list is adopted, so the activity and
            // service share one instance and its current index and order. A different list is left
            // alone because the service is playing another list.
            if (playlist != null && audioService != null) {
                // Check if we are playing a different playlist
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the current list of tracks
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance so the rows show the
                            // service's current track.
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                // If we were waiting until the service to be created to start
                // playing the refreshed playlist, start it up now.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Indicators are redrawn after the connection because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound cache service, set in cacheServiceConnection. Direct calls are used while it is bound,
     * and the context menu falls back to start-service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // Points the cache service at this activity's own cache file, so its records cover
            // this list's tracks.
            audioCacheService.useCacheFile("Audio197924_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheLoader is dropped with the connection.
            cacheLoader = null;
        }
    };

    // Broadcast receiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless
     * isPlayingThisPlaylist is true, so another list playing in the service does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
                    // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing: the title comes from the service, the pause button shows,
                        // blinking stops, and both the seek bar and the elapsed time reset to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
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
                        // Stopped: the seek bar is looked up again because onStop may have cleared
                        // it. Position resets to 0:00 and the play button shows.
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
                            // A title of R.string.no_track is kept; any other title is blanked, so
                            // a stopped player shows no stale track name.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: the play button returns and the elapsed time starts blinking
                        // until the next Preparing, Stopped or Playing state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // All rows are redrawn after every state change so each row's playing, paused
                    // or stopped look follows the service.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar's maximum, which
                        // updateSeekBar sets to the service's duration, and TimeFormatter turns it
                        // into the label.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is Stopped, unless the current status is already no_track, which
                    // matches the Stopped handling above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Broadcast receiver for AudioCacheService
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded records are lined up with the list, and a download asked to play its track
            // plays it once the file is in the cache. Every cache broadcast redraws the rows.
            if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action)) {
                // A pass that is still running is cancelled before a new one starts, so only the
                // newest CacheSyncTask can redraw the list.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio197924.this;
                cacheSyncTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && playlist != null) {
                // The uri from the broadcast is looked up in this playlist; -1 means the
                // downloaded track belongs to another list, and it is not played.
                int position = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
                if (position >= 0) {
                    playTrack(position);
                }
            }
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Broadcast receiver for Audio197924_PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the activity's
     * playlist, keeps the user's current modes, goes to the service and refreshes the rows.
     * Not-loaded starts an expansion. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we are playing this playlist now (i.e., it's not disconnected),
                // switch to the newly-loaded playlist instance.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's current shuffle and repeat choice rather than whatever it was saved
                // with.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio197924_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // This must run after playlist is replaced, because applyPlaylistToService
                    // compares the service's list against the playlist field.
                    applyPlaylistToService(playlist);

                    // Always refresh the list so the checkmark displays properly.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back so the saved file carries the current modes.
                    savePlaylist();

                    // wasPlaying is also true when the service had no playlist at all, so a
                    // service that had none receives the new list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the seek bar and blinking are resynchronised, because the
                    // adopted list may be the one the service is paused on.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // If paused, make sure the seek time blinks
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that it could not load a playlist, a fresh expansion is
                // started, which also starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If we are playing this playlist now (i.e., it's not disconnected),
                // switch to the newly-created playlist instance.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio197924_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    applyPlaylistToService(playlist);

                    // Always refresh the list so the checkmark displays properly.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                stopProgressSpinner();
            } else if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws for a status string that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING needs a response, which is stopping the spinner that
                // expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Without a bound service or a new list, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both callers assign playlist = newPlaylist first, so this compares the service's
                // list with the new one. When they are equal, only playerState is copied and the
                // list is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that does not match the new one belongs to another screen, so
                    // the method returns without replacing it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is found in the new list by indexOf, then
                    // by uri. For example, an index of -1 with the current item's uri at row 2 of
                    // the new list selects row 2.
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectedIndex = newPlaylist.indexOf(audioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The player state is copied so savePlaybackPosition and the saved playlist record
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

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
     * Same lookup as getRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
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
     * Applies a shuffle mode to the activity playlist, then to the service's list, then to the
     * indicator, the stored preference, and an optional toast. Choosing SHUFFLE reshuffles the
     * activity list at once. SEQUENTIAL only sets the mode; no reordering happens in this method.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder reports false or there is no
                // activity playlist, so a list already shuffled above is not shuffled a second
                // time.
                boolean sameOrder = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app671516.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();

            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private CacheLoader cacheLoader;

    /**
     * On Android 6.0 (API 23) and later, writing system settings, which ringtone changes need, is
     * a special permission checked with Settings.System.canWrite. Earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, as on a device
        // with no phone radio, gives false, which hides the ringtone entry and refuses
        // TYPE_RINGTONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * shareEnabled gates the context menu's share entry and its handling; shareMenuVisible keeps
     * or removes the toolbar share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The activity's current list. It is replaced by manager broadcasts, can be swapped for the
     * service's matching instance on connect, and is read by almost every handler, so most code
     * checks it for null.
     */
    private Playlist playlist;

    /**
     * Passed to NowPlayingNames.getName to build the fallback share text when no track text is
     * available.
     */
    int colorTheme = -1;
    private int lastRotation = -1;

    protected RecyclerView playlistView;
    /**
     * -1 in both fields means no ringtone request is pending. pendingRingtoneType holds the sound
     * kind (1 to 3) and pendingTrackIndex the track position.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Play and pause occupy the same spot; updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, saved under "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * The latest cache reconciliation pass, replaced on each LOADED broadcast and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // True if the cached file for the uri exists on storage.
    private boolean isCachedFileAvailable(String uri) {
        // getPath maps the uri to the cache service's file path; an absent service or an empty uri
        // gives false without touching the file system.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and the
     * player. For each track it clears the downloaded mark when caching is off or the file is
     * gone, starts queued downloads when auto-download is on, moves PLAYING or STREAMING records
     * that are not the player's current track to STOPPED, and sets the current track's state from
     * the player. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache receiver before execute; every step reads the activity's fields through
         * this reference.
         */
        Audio197924 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled on every step, so cancel(true) from the receiver
                    // or from onStop ends the pass early.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(playingAudioItem);

                            // Get the current state of the cached audio item
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses that mark unless caching is enabled
                                // and its file exists, so turning caching off resets every cached
                                // record on the next pass.
                                if (cacheItem.cached &&
                                        !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading only for cacheable tracks that
                                // are not live streams, with the same arguments the context menu's
                                // download-only entry uses.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // For the playing track, set the appropriate cache state.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // We are not connected to the audio service; just check the cache.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).cached &&
                                    !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            // Runs on the main thread after the pass. The rows are redrawn only when something
            // changed and the pass was not cancelled.
            if (!isCancelled()) {
                if (playlistChanged && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors from onCreate and from onToolbarSwatchReady.
     */
    private int selectedTint = 0xdfffffff;
    private int defaultTint = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested is
     * true from each bindService call until onStop, so onStop unbinds even when the connection has
     * not arrived yet.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;
    /**
     * These flags gate both the sound entries in onCreateTrackContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * ringtoneType picks the sound kind (1 ringtone, 2 notification sound, 3 alarm sound) and is
     * also the permission request code that onRequestPermissionsResult switches on. trackIndex
     * carries the track position from the context menu, and setRingtoneOfType later receives it as
     * its position. Both are parked in pendingRingtoneType and pendingTrackIndex because the
     * rationale and permission paths finish in later callbacks.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Writing the track file for RingtoneManager needs WRITE_EXTERNAL_STORAGE. A denied
        // permission goes through the rationale dialog or a direct request; a granted one sets the
        // sound at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the request is made only after the user confirms.
            // The negative button, any other button and cancelling all clear the pending pair, so
            // a later onActivityResult does not resume it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The dialog callback runs later, so it reads the request
                                        // code from pendingRingtoneType rather than from the
                                        // method argument.
                                        ActivityCompat.requestPermissions(Audio197924.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

                // The result is handled in onRequestPermissionsResult.
            }
        } else {
            // We already have permission, so set the ringtone.
            switch (ringtoneType) {
                // The pending index was stored from trackIndex just above. Types 1, 2 and 3 map to
                // ringtone, notification and alarm; any other value does nothing before the pair
                // is cleared.
                case 1: setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the request, then opens the system screen where the user allows this app to modify
     * system settings, using request code 50. onActivityResult checks the permission again and
     * continues into requestRingtonePermission with the stored type and index. Declining or
     * cancelling clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                            Audio197924.this.startActivityForResult(intent, 50);

                            // The result is handled in onActivityResult.
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Set a track as a ringtone, notification sound, or alarm sound.
     *
     * @param position
     * @param type
     */
    private void setRingtoneOfType(int position, int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony present when the type is TYPE_RINGTONE. The first check
        // that fails shows a toast naming the sound kind; passing all of them starts
        // SetRingtoneService with the item, the playlist's folder and the type.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            describeRingtoneType(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range position gives null and the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            describeRingtoneType(type)), Toast.LENGTH_LONG).show();
                } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra(
                            "com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra(
                            "com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Describe a ringtone type. The call must not be made with an unknown ringtone type.
     *
     * @param type
     * @return
     */
    private String describeRingtoneType(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            default:
                // Callers pass only the three RingtoneManager constants; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;

    /**
     * Looked up again on every updateSeekBar call and cleared in onStop; other users check it for
     * null.
     */
    private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so every post through it runs on the main
     * looper; the metadata callbacks rely on this to touch dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ParentLinkHelper sParentChecker = new ParentLinkHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the helper for the key "material".
        return sParentChecker.isReachable(this, "material");
    }

    // Handling for Toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the toolbar colours are known. A background of -1 leaves the controls bar
     * unpainted, and a tint of -1 makes applyThemeColors fall back to the toolbar theme's text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
        // The colours above paint both indicators as off; they then show the modes in force.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Derives the two tints and applies them. selectedTint is the given colour, or, for -1, the
     * toolbar theme's text colour, and stays unchanged when there is no toolbar_theme. defaultTint
     * starts equal to it and becomes the theme's secondary text colour when a theme exists.
     * Controls and labels take selectedTint, and both indicators take defaultTint, the off look,
     * until their update methods run.
     */
    private void applyThemeColors(int color) {
        // Set the text and icon colors of the control buttons
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                selectedTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            selectedTint = color;
        }
        defaultTint = selectedTint;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            defaultTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), selectedTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        // The play variable is reused for the pause button; both receive the same tint.
        play = (ImageView) findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(selectedTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(selectedTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        // Set the tint colors of the indicators
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(selectedTint);
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the track index and its group id names
     * the action, and onContextItemSelected reads both: 6 for info, 1 to 3 for sounds, 4 for
     * share, plus the player and cache entries that TrackListAdapter.addTrackEntries adds. An
     * invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a header and the other entries, but no info entry and no
                // player or cache entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneOfType.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_share);
            }

            // The player's entries follow the state of the track it plays from this list; the
            // cache entries of a remote file follow its record.
            if (item != null) {
                // current is true only for the playlist's current row while the service plays this
                // list and is not stopped; the playing flag adds isPlaying, so the menu can offer
                // pause for a playing track and play for a paused one.
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex) && !audioService.isStopped();
                TrackListAdapter.addTrackEntries(menu, itemIndex, item, current, current && audioService.isPlaying(), audioCacheService);
            }
        }
    }

    /**
     * Dispatches on the group id, using the item id as the track index. An item id of -1 and any
     * unknown group go to super. Every recognised group reports handled, even when a check inside
     * skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Write-settings permission comes first. With it, the storage-permission
                        // step runs; without it, the user is sent to the settings screen, and the
                        // flow resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // When the item yields no text, the share falls back to
                                // listening_to with the name from NowPlayingNames.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            NowPlayingNames.getName(this, colorTheme));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the fetching dialog reads pendingTrackItem to start the matching
                            // task.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download and play. With the cache service bound, it is called directly.
                // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY true, and when a
                // later cache broadcast comes back with AUTOPLAY and the uri, the cache receiver
                // plays that row.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Download only: the same two paths with AUTOPLAY false. Live streams and items
                // that are not cacheable are skipped.
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both player entries play the row through playTrack.
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pause acts only when the row is the current track of the list the service is
                // playing, so pausing a row that is not playing does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean runningThisStream = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (runningThisStream) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean runningThisStream = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (runningThisStream) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Start over: for the row now playing, it seeks the player to 0 and resets the
                // cached position; for any other row, it resets only the cached position when the
                // cache service is bound. Both paths redraw the rows.
                case 18: // start over
                    if (audioService != null && playlist != null) {
                        boolean runningThisStream = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (runningThisStream) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(itemId), 0);
                            }

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(itemId), 0);
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete from cache, sent directly when bound or as a DELETE intent that starts
                // the cache service.
                case 19: { // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Returning here skips the handled flag below, so super's answer is returned
                    // as is.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as start-service
     * intents; prev and next step the service when it plays this list, or else move only the local
     * selection. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this activity's list, even if another list was
                    // playing, and starts the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When another list is playing, the step changes only which row is current here,
                // and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio197924.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio197924.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Save the listIndex, playerState, and currentTrack to shared preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, which occurs for example when no
            // row is fully visible, is stored as 0, and refreshList scrolls back to this value.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // getPreferences is the activity's own private file, separate from the shared file
            // that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Pause shows and play hides only when started is true and the service plays this list;
     * otherwise play shows. For example, a Playing broadcast while another list is playing leaves
     * the play button visible.
     */
    private void updatePlayPauseButtons(boolean started) {
        final boolean isPlayingThisPlaylist = started && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtoneType values passed by requestRingtonePermission, so
        // each maps back to one RingtoneManager type, and pendingTrackIndex still holds the track
        // position at this point. An empty grantResults array, which arrives when the request is
        // interrupted, counts as a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending request in all cases.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request code 50 comes from the write-settings screen opened in
        // requestWriteSettingsPermission. Its result code is not used; the permission is read
        // again with canWriteSettings.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both pending values must still be set; the cancel paths of the dialogs reset
                    // them to -1.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the current playlist,
     * then scrolls to the row saved by savePlaybackPosition. If a refresh is pending and the
     * service is bound, it may start track 0.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio197924));
            } else {
                TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Track 0 starts only when the player is stopped or is paused on another list, so
                // a paused track of this list is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Rebuilds the seek bar state from the service. It is enabled only while the service plays
     * this list, its maximum is the duration, and a position or duration of -1 shows as 0:00.
     * While playing, the first update is posted one second later, and the drag listener and
     * play/pause buttons are set up. In every other case the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean seekBarDisabled = true;
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // Make sure the seek bar is enabled if we are playing
                    seekBarDisabled = false;
                    seekBar.setEnabled(true);

                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is filled only when the cached view is null, which happens
                        // after playTrack or onStop clear it, so a later text is not overwritten.
                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormatter.format(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekProgressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // Register listeners for user changes to the seekbar
                    seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags count. The player seeks only while it plays
                                    // this list, but the time label follows the thumb in either
                                    // case.
                                    if (fromUser && audioService != null){
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {}
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {}
                            });

                    // Make sure the appropriate play and pause buttons are visible.
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
            if (seekBarDisabled) {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time to the service's position, then posts itself again after
     * 1000 ms while the service is playing; it stops by not reposting once playback stops.
     */
    private Runnable seekProgressUpdater = new Runnable() {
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

                    // Keep the progress updater running until playback stops
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressUpdater, 1000);
                    }
                }
            }
        }
    };

    private TextView trackTitleView;
    /**
     * Whether the resource arrays describe an expandable playlist. It is saved across recreation
     * and decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or refreshList call starts track 0, and then it is
     * cleared.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is meant to be open. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Load the playlist, expanding it if necessary.
     * @param maxAgeMillis
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the receiver
        // registered in onStart.
        Intent intent = new Intent("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.action.LOAD", null, this,
                Audio197924_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME",
                "Audio197924_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views are found and wired, the playlist is built or requested, and
        // the theme tints are applied last, once the control views exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197924_activity_title);

        // The stub is replaced by the music controls layout. NO_ID keeps the id given in the
        // inflated layout, and if inflation gives no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set all of the onClick listeners ourselves.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView must exist in the layout; the calls below use it without a null check.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restores the dialog snapshot, the failed-stream uri, the pending fetch item, the title,
        // and the spinner and refresh flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistRefresh = false;

        // When the manager is idle, an expandable list is requested from it and arrives by
        // broadcast; any other list is built at once from the arrays and shown.
        if (!Audio197924_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio197924_track_types,
                            R.array.Audio197924_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Ask the playlist manager to load the playlist; it broadcasts when it is ready.
                if (!showingTrackInfo && pendingTrackItem == null) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Build the playlist from the embedded arrays.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio197924/playlist_671516_640835_197924";

                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
                        R.array.Audio197924_track_files,
                        R.array.Audio197924_track_titles,
                        R.array.Audio197924_track_descriptions,
                        R.array.Audio197924_track_types);

                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = this.getClass().getName();

                playlist =
                        tracksExpander.build();

                refreshList();
            }
        } else {
            // The manager is still working. On a fresh start, expandability is checked so the
            // refresh item shows; after recreation the saved flags are already set.
            if (savedInstanceState == null) {
                // A load or expand is still running; check whether the playlist
                // is expandable so that we show a refresh icon.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio197924_track_types,
                        R.array.Audio197924_track_files);
            }
            // Only a running expansion shows the spinner; a running load does not.
            if (Audio197924_PlaylistManager.isExpanding(this)) {
                startProgressSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgressSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                // An unexpected repeat value checks the off entry.
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, NowPlayingNames.getName(this, colorTheme))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so refreshList can return to
                // the same row when the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries return false, so super.onOptionsItemSelected also receives
                // them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; without one they fall
                // through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist before unbinding from the service,
        // unless the playlist manager is busy with it.
        if (playlistExpandable && !Audio197924_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only bindRequested is set balances a bindService call whose
        // connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        // The blink stops with the screen; the service connection starts it again while paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        // Dropping these views forces fresh lookups, and updateSeekBar refills the title, when the
        // activity starts again.
        trackTitleView = null;
        seekBar = null;

        stopProgressSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive broadcasts from AudioService
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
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
            // Register to receive broadcasts from SetRingtoneService
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register to receive broadcasts from Audio197924_PlaylistManager
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app671516.Audio197924.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            // Register to receive broadcasts from AudioCacheService
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // This dialog is filled in by onPrepareDialog.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as open.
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
            case DIALOG_FETCHING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If the fetcher is running, cancel it
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                // Fill in the contents of the track info view
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows R.string.track_has_no_title rather than a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Only show the following if present
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only show the following if present
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only show the following if present
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only show the following if present
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Only show the following if present
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would have no height to scroll into.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Live streams are fetched with MetadataFetchTask unless their uri already failed, in
            // which case an empty result shows the title only. Asset items are read through an
            // AssetFileDescriptor, and other items go to FileMetadataTask by uri.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                new BaseInfoTask.InfoListener() {
                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onExecuteComplete(ExpansionResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(Exception error) {
                                // A page that StreamInfoListener has kept as bad shows the title
                                // and description; no page at all fails.
                                uiHandler.post(isNewErrorHtml(audioItem.uri) ? new TrackInfoFailure() : new ItemInfoFallback(audioItem));
                            }

                            @Override
                            public void onCancelled() {
                            }
                        }, new StreamInfoListener(audioItem));
                        trackInfoTask = metadataFetchTask;
                        // The task is stored before execute so the dialog's cancel handler can
                        // stop it.
                        metadataFetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ExpansionResult.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    BaseInfoTask.InfoListener metadataListener =
                            new BaseInfoTask.InfoListener() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onExecuteComplete(final ExpansionResult result) {
                            showTrackInfo(audioItem, result);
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

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener, new FileInfoListener(audioItem));
                        trackInfoTask = assetMetadataTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is joined to the uri, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3" from the assets.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetMetadataTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // dropped, and the progress dialog is removed through a post, without
                            // showing any info dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask =
                                new FileMetadataTask(metadataListener, new FileInfoListener(audioItem));
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example when the dialog is shown again after
                // recreation without a saved item, the progress dialog is closed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio197924_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base class to supply this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Records a spinner request made while the refresh menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner later and the flag is saved across recreation.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;

    /**
     * With the refresh item present, its view is replaced by an indeterminate progress view and
     * the deferred flag is cleared; without it, the request is only remembered.
     */
    private void startProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Restores the refresh item's normal view and cancels any deferred request.
     */
    private void stopProgressSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
}
