/*
 * Shows one fixed playlist as a scrolling track list, with transport controls, and keeps it in
 * step with a bound playback service (AudioService) and a bound cache service (AudioCacheService).
 * The list arrives either built at once from resource arrays or, for an expandable list, through
 * Audio197919_PlaylistManager, which loads, expands or saves it in the background and answers with
 * broadcasts that PlaylistManagerReceiver turns into a new list. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them. The receivers copy
 * playback state, position, titles and cache records into the seek bar, the buttons and the rows,
 * and ignore playback of any list other than this one. Long-press menus set ringtone, notification
 * or alarm sounds through a chain of write-settings and storage permission steps, share text,
 * fetch track info into a managed dialog, and drive downloads and the player for a single row.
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

public class Audio197919 extends MivorioActivity implements android.view.View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

   private static boolean enabledByDefault = true;

   /**
    * Handed to NowPlayingNames.getName by both share paths when no text could be built from a
    * track; nothing in this activity changes it from -1.
    */
   int colorTheme = -1;

   /**
    * Builds the share text. For example, title "Song", album "Live", artist "Band" and no year
    * give "Song (Live, Band)". For a remote item, " " and the URI follow. With no title the URI
    * alone is used, without the brackets, and an item with neither title nor URI gives empty text.
    * Other text is passed through the listening_to format; empty text stays empty, so the callers
    * fall back to the stream's name.
    */
   private String nowPlayingText(AudioItem audioItem) {
      String nowPlayingText = "";

      if (audioItem != null) {
         String trackName = audioItem.title;
         if (trackName == null || trackName.length() <= 0) {
            nowPlayingText = (audioItem.uri == null || audioItem.uri.length() <= 0 ? "" : audioItem.uri);
         } else {
            nowPlayingText = audioItem.title;

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Worked case: title "Song", no album, artist "Band", year "1999" takes the artist
            // branch and gives "Song (Band, 1999)"; with only a year the result is "Song (1999)".
            // The brackets are added only when at least one of the three is non-empty.
            if (haveAlbum || haveArtist || haveYear) {
               nowPlayingText += " (";
               if (haveAlbum) {
                  nowPlayingText += album;
                  if (haveArtist) {
                     nowPlayingText += ", " + artist;
                  }
                  if (haveYear) {
                     nowPlayingText += ", " + year;
                  }
               } else if (haveArtist) {
                  nowPlayingText += artist;
                  if (haveYear) {
                     nowPlayingText += ", " + year;
                  }
               } else if (haveYear) {
                  nowPlayingText += year;
               }
               nowPlayingText += ")";
            }
            // The remote check is reached only on the titled branch; a title-less remote item
            // already uses its URI as the whole text, so the URI is never appended twice.
            if (audioItem.isRemote()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += audioItem.uri;
            }
         }
      }

      return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
   }

   /**
    * Returns the localized label that the two setRingtone error toasts put in their message. Every
    * caller in this activity passes one of the three RingtoneManager types, so the default branch
    * is reached only if a new caller passes some other value.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      String ringtoneTypeName;

      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return ringtoneTypeName;
   }

   /**
    * The checks run in this order: external storage mounted, a playlist loaded, a valid row index,
    * not a live stream, and telephony present when the type is a ringtone. The first failing check
    * shows its own toast and nothing is written. Only when all of them pass is SetRingtoneService
    * started with the item, the playlist's folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (audioPlaylist != null) {
            AudioItem audioItem = null;
            // An out-of-range index leaves audioItem null, which is reported as "could not get
            // selected item" rather than throwing.
            if (audioPlaylist.isValidIndex(trackIndex)) {
               audioItem = audioPlaylist.getItem(trackIndex);
            }
            if (audioItem != null) {
               boolean blocked = false;
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(Audio197919.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  blocked = true;
               }
               if (!blocked) {
                  // A device without a phone radio can still take notification and alarm sounds;
                  // only the ringtone type is refused here.
                  if (!(hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Audio197919.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     blocked = true;
                  }
               }
               if (!blocked) {
                  // Actually set the ringtone
                  Intent serviceIntent = new Intent(Audio197919.this, SetRingtoneService.class);
                  // The three extras are the service's only inputs; the item travels as a
                  // Parcelable, the same way onSaveInstanceState stores an AudioItem.
                  serviceIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_ITEM", audioItem);
                  serviceIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                  serviceIntent.putExtra("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(serviceIntent);
               }
            } else {
               Toast.makeText(Audio197919.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio197919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio197919.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * A missing TelephonyManager counts as having telephony; only a manager that reports
    * PHONE_TYPE_NONE gives false. The result both hides the ringtone menu entry and refuses the
    * ringtone type in setRingtone.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = false;

      TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         hasTelephony = true;
      }

      return hasTelephony;
   }

   /**
    * Before Android 6.0 (API 23) WRITE_SETTINGS needs no user grant, so this returns true; from
    * API 23 on the user must allow it on the system settings page, and Settings.System.canWrite
    * reports whether they did.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Both buttons share buttonClickListener, which tells them apart by button id. cancelListener
    * handles dismissal by Back or by a tap outside, which sends no button id.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Puts a spinner in place of the refresh action. Before onCreateOptionsMenu has stored
    * refreshItem, the request is kept in progressPending instead, and onCreateOptionsMenu calls
    * this again once the item exists; the flag also survives recreation through the saved state.
    */
   private void showProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      } else {
         progressPending = true;
      }
   }

   /**
    * Removes the spinner if the item exists and always drops a pending request, so a spinner asked
    * for before the menu existed does not show up after the work has ended.
    */
   private void hideProgress() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      progressPending = false;
   }

   /**
    * Shuffle and repeat modes live in this named preferences file as enum names; saveListIndex
    * uses getPreferences instead, which is a separate file private to this activity.
    */
   private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev640835.app671516.AudioActivity";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   /**
    * Copies playback broadcasts from AudioService into the controls. Every action is ignored
    * unless the service is bound and playing a list that matches this activity's, so playback
    * started from another screen does not move this seek bar or title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (isPlayingCurrentPlaylist()) {
            if ("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(action)) {
               final String stateString = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
               // The STATE extra must be the exact name of a PlaybackState constant, since valueOf
               // converts it without any fallback.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
               switch (state) {
                  // A new track is starting: the title is taken from the service, the pause button
                  // shows, the blinking paused time stops and is left visible, and the position is
                  // reset to zero.
                  case Preparing:
                     // (Re)set title
                     if (audioService != null) {
                        showTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     // Stop the blinker animation
                     if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // Reset seekbar
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     // Reset times
                     setCurrentTime("0:00");
                     break;
                  case Playing:
                     // (Re)set seekbar
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     // Stop the blinker animation
                     if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused is the only state here that starts the blinking of the current-time
                  // label; Preparing, Playing and Stopped stop it and force the label visible, so
                  // it is not left hidden halfway through a blink.
                  case Paused:
                     updatePlayPauseButtons(false);
                     // Start the blinker animation
                     if (blinkController != null) {
                        blinkController.start();
                     }
                     break;
                  case Stopped:
                     // Reset seekbar
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     // Reset times
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     // Stop the blinker animation
                     if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // The title is cleared only when it is not already the no-track text, so that
                     // message survives a stop.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        showTitle("");
                     }
                     break;
                  default:
                     break;
               }
               // Rows are redrawn after every state broadcast, whichever state it named.
               // recyclerView is set in onCreate, before onStart registers this receiver, so it is
               // present here.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.mivorio.dev640835.app671516.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The position defaults to 0 when the extra is missing, and it is in the same
                  // units as the seek bar's maximum, which updateSeekBar takes from getDuration;
                  // both go through TimeFormatter.format.
                  int position = intent.getIntExtra("com.mivorio.dev640835.app671516.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            } else if ("com.mivorio.dev640835.app671516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no-track message. With text present but the service
               // stopped, the title is blanked unless it already shows no-track, which matches
               // what the Stopped state does.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               } else if (audioService != null) {
                  AudioService.PlaybackState playbackState = audioService.getState();
                  if (playbackState == AudioService.PlaybackState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                     }
                  }
               }
               // Set now playing title
               showTitle(nowPlayingText);
            } else if ("com.mivorio.dev640835.app671516.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev640835.app671516.broadcast.ERROR".equals(action)) {
               // Set title to an error message
               String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.ERROR_MESSAGE");
               // A broadcast without a message leaves the current title unchanged.
               if (errorMessage != null) {
                  showTitle(errorMessage);
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // Loaded records are lined up with the list, and a download asked to play its track plays
         // it once the file is in the cache. Every cache broadcast redraws the rows.
         if ("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED".equals(action)) {
            // Only one refresh runs at a time: a LOADED broadcast cancels the previous task, whose
            // loop then stops at its next isCancelled check and whose onPostExecute does nothing.
            if (cacheRefreshTask != null) {
               cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            // activity must be set before execute, since doInBackground reaches every field
            // through it.
            cacheRefreshTask.activity = Audio197919.this;
            cacheRefreshTask.execute();
         } else if (intent.getBooleanExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false) && audioPlaylist != null) {
            // A URI that is not in this list gives a negative index, and nothing plays.
            int trackIndex = audioPlaylist.indexOfUri(intent.getStringExtra("com.mivorio.dev640835.app671516.extra.FROM_URI"));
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
    * True only when the service and a list are both present and the service's list matches this
    * one. The controls and receivers use it to tell this screen's playback from playback of any
    * other list.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && audioPlaylist != null && audioPlaylist.matches(audioService.getPlaylist()));
   }

   /**
    * Needs the cache service bound; a null or empty URI counts as not cached without touching the
    * file system.
    */
   private boolean isCachedFileExisting(String audioUri) {
      return cacheService != null && audioUri != null && audioUri.length() > 0 && new File(cacheService.getPath(audioUri)).exists();
   }

   /**
    * Brings each track's cache record into line with the file system and with the player, off the
    * main thread, then redraws the list if any record changed. It is raw-typed, so the Boolean
    * result travels as an Object and onPostExecute casts it back.
    */
   final class CacheRefreshTask extends AsyncTask {

      Audio197919 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if (activity.audioPlaylist != null && activity.cacheService != null) {
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               // The snapshot is taken once, before the loop, so every row is compared with the
               // same playing item even if the service moves on during the loop. When this list is
               // not the one playing, the empty item is used, so no row matches it.
               boolean wasPlayingPlaylistBefore = activity.audioPlaylist.matches(activity.audioService.getPlaylist());
               AudioItem playingItemBefore = (wasPlayingPlaylistBefore ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int trackCount = activity.audioPlaylist.size();
               changed = false;
               // isCancelled is checked before each track, so cancel(true) from the receiver or
               // from onStop ends the loop early; records already changed keep their new values.
               for (int i = 0; i < trackCount && !isCancelled(); i++) {
                  AudioItem audioItem = activity.audioPlaylist.getItem(i);
                  if (audioItem != null) {
                     String audioUri = audioItem.uri;
                     boolean isPlayingItemBefore = audioItem.isSameTrack(playingItemBefore);
                     if (activity.cacheService.contains(audioUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                        // Clear the cached flag unless caching is on and the cached file exists.
                        if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileExisting(audioUri))) {
                           activity.cacheService.setDownloaded(audioUri, false);
                           changed = true;
                        }
                        CacheItem.CacheState oldState = cacheItem.state;
                        // A QUEUED record is sent to download only with auto-download on and for a
                        // cacheable, non-live item. This does not set changed, so a download
                        // request on its own does not trigger a redraw.
                        if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              // Queue it up for download
                              activity.cacheService.download(audioItem.uri, false, false);
                           }
                        }
                        else
                        if ((oldState == CacheItem.CacheState.PLAYING) || (oldState == CacheItem.CacheState.STREAMING)) {
                           // If the item is no longer in the playing playlist, or is no longer the playing item, then stop.
                           if (!wasPlayingPlaylistBefore || !isPlayingItemBefore) {
                              activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // This runs whether or not the cache holds a record for the URI. Example: on
                     // the playing row, a streaming service gives STREAMING, playback from a local
                     // source gives PLAYING and a paused service gives PAUSED; a stopped service
                     // leaves the record as the steps above set it.
                     if (wasPlayingPlaylistBefore && isPlayingItemBefore) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // With no bound audio service only the cached flag is reconsidered, and cache states
               // are left alone.
               int trackCount = activity.audioPlaylist.size();
               changed = false;
               for (int i = 0; i < trackCount && !isCancelled(); i++) {
                  AudioItem audioItem = activity.audioPlaylist.getItem(i);
                  if (audioItem != null) {
                     String audioUri = audioItem.uri;
                     if (activity.cacheService.contains(audioUri)
                        && activity.cacheService.getItem(audioUri).cached
                        && !(cachingEnabled && activity.isCachedFileExisting(audioUri))) {
                        // Clear the cached flag unless caching is on and the cached file exists.
                        activity.cacheService.setDownloaded(audioUri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without a list or a bound cache service nothing can be checked, so the result is
            // false and no redraw follows.
            changed = false;
         }

         Boolean result = new Boolean(changed);
         return result;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object o) {
         // Runs on the main thread; a cancelled task or an unchanged pass leaves the rows as they
         // are.
         Boolean result = (Boolean) o;
         if (!isCancelled()) {
            if (result) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }

   /**
    * Only SHUFFLE keeps the current drawable and switches to accentColor; SEQUENTIAL and any other
    * mode reset the drawable and use inactiveColor. Both colours come from applyToolbarColors, so
    * the tint is right only after that has run.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               // Change shuffle icon color only if shuffle is on
               indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's list and to the service's, then updates the indicator, the
    * preferences and an optional toast. The activity's list is shuffled first so hasSameOrder can
    * compare the service's list with the new order, and the service's list is shuffled again only
    * when it does not already have that order. The menu passes null text and so shows no toast;
    * the indicator tap passes a message.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      // Immediately change it on this activity's playlist
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            audioPlaylist.shuffle();
         }
      }
      // Set it on the service's playlist too
      Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (audioPlaylist == null || !playlist.hasSameOrder(audioPlaylist)) {
               playlist.shuffle();
            }
         }
      }
      // Update the indicator
      updateShuffleIndicator(shuffleMode);
      // Save the new shuffle mode for next time
      SharedPreferences activityPrefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
      if (activityPrefs != null) {
         SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
         if (activityPrefsEditor != null) {
            activityPrefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
            // commit writes to disk before returning; getShuffleMode reads the stored name back.
            activityPrefsEditor.commit();
         }
      }
      // If we're supposed to show an explanatory message, do so
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint, inactive against
    * accent; ONE_TRACK switches to the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         switch (repeatMode) {
            case OFF:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The service is updated through its setter whether or not it is playing this list, then the
    * activity's list, the indicator, the preferences and the optional toast, in the same pattern
    * as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      // If we're playing this playlist, change it there immediately
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      // Change it on this activity's playlist too
      if (audioPlaylist != null) {
         audioPlaylist.repeatMode = repeatMode;
      }
      // Update the indicator
      updateRepeatIndicator(repeatMode);
      // Save the repeat mode for next time
      SharedPreferences activityPrefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
      if (activityPrefs != null) {
         SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
         if (activityPrefsEditor != null) {
            activityPrefsEditor.putString(REPEAT_MODE, repeatMode.name());
            activityPrefsEditor.commit();
         }
      }
      // If we're supposed to show an explanatory message, do so
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // Get shuffle state from preferences, but default to audioPlaylist's shuffle mode, then the service's
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences activityPrefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
      if (activityPrefs != null) {
         String shuffleModeName = activityPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
         // Because the default is SEQUENTIAL, this is non-null whenever the preferences object
         // exists, so the fallbacks below apply only if getSharedPreferences returns null. The
         // stored text must be a constant name; setShuffleMode writes name(), for example
         // "SHUFFLE".
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
      }
      if (shuffleMode == null) {
         if (audioPlaylist != null) {
            shuffleMode = audioPlaylist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Same lookup as getShuffleMode: the stored name with OFF as default, then the activity's list,
    * then the service, and finally OFF if no preferences object is available.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences activityPrefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
      if (activityPrefs != null) {
         String repeatModeName = activityPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
      }
      if (repeatMode == null) {
         if (audioPlaylist != null) {
            repeatMode = audioPlaylist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * When both buttons exist, exactly one of them is visible. A playActive of true is overridden
    * to false when the service is not playing this list, so playback of another list shows the
    * play button here. The buttons are looked up on first use if not yet set.
    */
   private void updatePlayPauseButtons(boolean playActive) {
      // If we're no longer playing this playlist, we want the play button visible.
      boolean playing = playActive;
      if (playActive && !isPlayingCurrentPlaylist()) {
         playing = false;
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The list is handed over through a static setter before the service starts, as it is not put
    * in the intent; the SAVE request names the same file that loadPlaylist and expandPlaylist use.
    */
   private void savePlaylistFile() {
      Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.SAVE",
         null,
         Audio197919.this,
         Audio197919_PlaylistManager.class);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197919_playlist.json");
      Audio197919_PlaylistManager.setPlaylist(audioPlaylist);
      startService(serviceIntent);
   }

   /**
    * Builds a playlist holding only the id, source, stored modes and this class name, hands it to
    * the manager through the static setter, and asks the manager to fill it from the four resource
    * arrays and save it afterwards. The spinner shown at the end is hidden by
    * PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.EXPAND",
         null,
         Audio197919.this.getApplicationContext(),
         Audio197919_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio197919/playlist_671516_640835_197919";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Playlist playlist = expander.build();
      Audio197919_PlaylistManager.setPlaylist(playlist);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197919_track_files);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197919_track_titles);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197919_track_descriptions);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197919_track_types);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197919_playlist.json");
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);

      showProgress();
   }

   /**
    * Reuses a single Toast, so repeated taps on shuffle or repeat replace the text instead of
    * queueing several toasts; null or empty text shows nothing.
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
    * Moves the list's cursor to the row; then, if the service is present and the adapter yields an
    * item for the row, hands the whole list to the service and starts it with the play action and
    * the row as TRACK_INDEX. Start position 0 and auto-play off are set on the service before the
    * intent goes out.
    */
   private void playTrack(int position) {
      if (audioPlaylist != null) {
         audioPlaylist.setCurrentIndex(position);
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      TrackListAdapter listAdapter = (TrackListAdapter) adapter;
      AudioItem audioItem = (listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null);
      if (audioItem != null && audioService != null) {
         // Let the service know about the playlist
         audioService.setPlaylist(audioPlaylist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(),
            null,
            Audio197919.this,
            audioService.getClass());
         // Add the track index of the tapped row
         intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing titleView makes updateSeekBar call showTitle with the service's text, since it
         // does so only while titleView is null; showTitle then finds the view again.
         titleView = null;

         // Without a bound service the same intent is used to bind, and onServiceConnected
         // refreshes the seek bar later; bindRequested stops onStart from binding a second time
         // meanwhile.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   /**
    * True while the info dialog is open; saved in onSaveInstanceState and checked by
    * onPrepareDialog before it fills the dialog. The OK button and a cancel both clear it.
    */
   boolean showingTrackInfo;

   /**
    * Fills the info fields from a stream's metadata and opens the info dialog. It clears infoTask
    * and trackInfoItem at once, so a state save made afterwards does not restart the fetch, and it
    * posts the dialog work to handler, which runs it on the main thread.
    */
   private void showTrackInfo(final AudioItem audioItem, final ExpansionResult result) {
      infoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GET_TRACK_INFO);
               // Only a result other than the shared ExpansionResult.empty() object, compared by
               // reference, gives stream details. Example: item title "Radio" and song "Live set"
               // give "Radio", two line separators, then "Live set". A status of zero shows
               // offline, any other value online.
               if (result != null && result != ExpansionResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (result.getSongTitle().length() > 0) {
                     trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                  } else {
                     trackInfoTitle = audioItem.title;
                  }
                  String liveStreamStatus = "";
                  if (result.status != 0) {
                     liveStreamStatus = getString(R.string.metadata_status_online);
                  } else {
                     liveStreamStatus = getString(R.string.metadata_status_offline);
                  }
                  // Four lines follow the status: current and unique listeners, then peak, max and
                  // bitrate, each formatted by its own string resource.
                  trackInfoShoutcast = liveStreamStatus + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }
               // A stream fills no artist, album or year, so those sections are hidden;
               // trackInfoScrollY of 0 starts the description at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_VIEW_TRACK_INFO);
            }
         });
      }
   }

   /**
    * Set when a spinner was asked for before the refresh item existed; saved and restored across
    * recreation.
    */
   private boolean progressPending;

   /**
    * statusText keeps the last text even when the view is missing. The Stopped and now-playing
    * handlers compare it with the no-track text, and it is saved and shown again in onCreate.
    */
   private void showTitle(String effectiveText) {
      statusText = effectiveText;

      String titleText = effectiveText;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(titleText);
      }
   }

   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * currentTimeView is found on first use; unlike titleView and seekBar it is not cleared in
    * onStop, and the blink runnable and state handlers reuse it.
    */
   private void setCurrentTime(String currentPosition) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentPosition);
      }
   }

   private void setTotalTime(String totalDuration) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalDuration);
      }
   }

   /**
    * Stores the first fully visible row, or 0 when there is none, for refreshList to scroll back
    * to; player state and current index are added only when a list exists. Called from onPause and
    * before a refresh.
    */
   private void saveListIndex() {
      if (layoutManager != null) {
         int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (indexToSave == RecyclerView.NO_POSITION) {
            indexToSave = 0;
         }
         SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
         if (activityPrefs != null) {
            SharedPreferences.Editor edit = activityPrefs.edit();
            if (edit != null) {
               edit.putInt("listIndex", indexToSave);
               // Save the player state and current track if we have a playlist.
               if (audioPlaylist != null) {
                  edit.putString("playerState", audioPlaylist.playerState.name());
                  edit.putInt("currentTrack", audioPlaylist.getCurrentIndex());
               }
               edit.commit();
            }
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

   private int toolbarColor;

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
      // swatchColor is an RGBA integer, not an attr id.
      if (swatchColor != -1) {
         // The controls bar takes the swatch colour as its background; the text colour goes on to
         // applyToolbarColors, where -1 means the toolbar theme decides.
         toolbarColor = swatchColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(swatchTextColor);
      // The colours above paint both indicators as off; they then show the modes in force.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Both start with the same colour and are recomputed by applyToolbarColors, which onCreate
    * calls with -1 before any swatch arrives.
    */
   private int accentColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * Derives accentColor from the swatch text colour, or for -1 from the toolbar theme's text
    * colour (left as it was if the theme attribute is missing), then inactiveColor as the theme's
    * secondary text colour for that accent. Transport buttons and time labels get the accent and
    * both indicators the inactive colour; updateShuffleIndicator and updateRepeatIndicator later
    * tint the indicators for their modes.
    */
   private void applyToolbarColors(int swatchTextColor) {
      if (swatchTextColor == -1) {
         int toolbar_theme_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbar_theme_attr != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbar_theme_attr);
            accentColor = ThemeUtils.getTextColor(themedContext);
         }

      } else {
         accentColor = swatchTextColor;
      }
      inactiveColor = accentColor;
      int toolbar_theme_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbar_theme_attr != 0) {
         Context themedContext = ThemeUtils.getThemedContext(this, toolbar_theme_attr);
         inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
      }
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicatorView != null) {
         indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorView != null) {
         indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * On return from the write-settings page: if access is now granted and a request is pending,
    * the chain moves on to the storage permission with the saved type and row; otherwise the
    * pending request is dropped. The result code is not used, because canWriteSettings is asked
    * directly.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == MIN_SDK_M_REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingIndex != -1) {
               requestStoragePermission(pendingType, pendingIndex);
            }
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * First step of a sound change when settings cannot be written. The type and row are kept in
    * fields because the settings page comes back only through onActivityResult; any button except
    * the positive one, or a cancel, clears them.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex) {
      pendingType = type;
      pendingIndex = trackIndex;

      // Explain the request; the positive button opens the system settings screen.
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int buttonId) {
               switch (buttonId) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI opens the write-settings page for this app alone rather
                     // than the whole list of apps.
                     intent.setData(Uri.parse("package:com.mivorio.dev640835.app671516"));
                     startActivityForResult(intent, MIN_SDK_M_REQUEST_WRITE_SETTINGS);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               pendingType = -1;
               pendingIndex = -1;
            }
         });
   }

   private int pendingType = -1;
   private int pendingIndex = -1;
   private void requestStoragePermission(final int type, final int trackIndex) {
      // Save the parameters now because they won't be available during the callback from requestPermissions().
      pendingType = type;
      pendingIndex = trackIndex;

      // Three paths follow: not granted with a rationale due shows an explanation dialog first,
      // not granted otherwise asks at once, and already granted sets the sound now. The request
      // code is the type itself, 1 to 3, which onRequestPermissionsResult switches on.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(
         this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int buttonId) {
                     switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           // The result will be received in onRequestPermissionsResult().
                           ActivityCompat.requestPermissions(
                              Audio197919.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingType);
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               });
         }
         else {
            // The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         // We already have permission. Do the work now.
         switch (type) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_WRITE_SETTINGS_ALARM:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         // Since we got to do the work now, there are no pending requests.
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   /**
    * Request code for the write-settings page; it differs from 1 to 3, which serve as runtime
    * permission request codes.
    */
   private static final int MIN_SDK_M_REQUEST_WRITE_SETTINGS = 50;

   /**
    * Each value is both the pending type and the runtime permission request code;
    * onContextItemSelected picks one per menu group.
    */
   private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
   private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
   private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;

   /**
    * Ids for the managed dialogs: 2 is the filled info view and 3 the spinner shown while
    * fetching.
    */
   private static final int DIALOG_VIEW_TRACK_INFO = 2;
   private static final int DIALOG_GET_TRACK_INFO = 3;

   /**
    * Filled by showTrackInfo, FileInfoListener or ItemInfoFallback and read by onPrepareDialog;
    * all are saved and restored, so a recreated dialog shows the same text. A null or empty field
    * hides its section.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;

   String trackInfoDescription;
   /**
    * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach its
    * views.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private String statusText;

   /**
    * URI of the last stream that StreamInfoListener recorded on error code -1 or -3; isNewBad7Html
    * compares against it. volatile makes a write from any thread visible to later reads, and the
    * value is also saved across recreation.
    */
   volatile String lastBad7Html;
   /**
    * The item whose info is being fetched; it stays set from the menu tap until showTrackInfo, a
    * failed asset open, a spinner cancel or onDestroy clears it, and it is saved so a recreated
    * activity still knows which item the fetch was for.
    */
   AudioItem trackInfoItem;
   /**
    * The running fetch, kept so cancelling the spinner or onDestroy can cancel it.
    */
   BaseInfoTask infoTask;
   private boolean retainingInstance;

   /**
    * Each managed dialog is created once, and Android reuses it and calls onPrepareDialog on every
    * show. That is why removeDialog is used when a fetch ends: it drops the spinner, so the next
    * show creates and prepares a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case DIALOG_VIEW_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(Audio197919.this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(Audio197919.this).a().setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner stops the fetch and forgets the item, so no info dialog
            // follows.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
            });
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }
      return dialog;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * These flags gate both the menu entries and their handlers: with a flag false the entry is not
    * added and a stray selection does nothing. As set here, share is the only one enabled.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;

   private boolean showShareAction = true;

   private static ParentLinkHelper parentChecker = new ParentLinkHelper();

   // Play/Stop/Rewind, etc, controls

   private boolean blinkVisible = false;

   /**
    * Created together with the activity on the main thread, so runnables posted to it run on the
    * main thread.
    */
   private final Handler handler = new Handler();

   /**
    * Each run flips the current-time label between visible and invisible; the state handlers start
    * it on Paused and stop it, forcing the label visible, on the other states.
    */
   private BlinkController blinkController = new BlinkController(new Runnable() {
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

   private AudioService audioService;

   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private Playlist audioPlaylist;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private CacheRefreshTask cacheRefreshTask;
   private CacheLoader cacheLoader;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   /**
    * serviceBound is set only in onServiceConnected; bindRequested covers the gap between
    * bindService and that callback, and onStop unbinds if either is true.
    */
   private boolean serviceBound = false;
   private PlayerType playerType = PlayerType.STREAM;
   private boolean bindRequested = false;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private Toast toast = null;

   private int rotation = -1;

   private ServiceConnection playbackConnection = new ServiceConnection() {

      // On connection the seek bar and the blink catch up with the service's state, then the two
      // playlists are reconciled: a matching service list replaces the activity's own, so both
      // share the service's copy and cursor, and a missing or empty service list receives the
      // activity's. A non-empty service list that does not match is left playing.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // serviceRef.get() is read once here; the binder must be a ServiceBinder or the cast
         // throws.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         updateSeekBar();
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
               blinkController.start();
            }
         }

         // If we've got a playlist and we're connected to a service, maybe we need to update the playlist.
         if (audioPlaylist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // The service still holds an equal playlist; use its copy.
               if (audioPlaylist.matches(servicePlaylist)) {
                  audioPlaylist = servicePlaylist;
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  TrackListAdapter listAdapter = (TrackListAdapter) adapter;
                  if (listAdapter != null) {
                     listAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // The service has no playlist; give it ours.
               audioService.setPlaylist(audioPlaylist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }
            if (pendingRefresh) {
               playTrack(0);
               pendingRefresh = false;
            }
         }
         // The indicators are refreshed last, since getShuffleMode and getRepeatMode can fall back
         // to the service's modes.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * cacheLoader is cleared on disconnect but cacheService itself is kept, so isCachedFileExisting
    * may still call it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // Selects this screen's cache record file by name.
         cacheService.useCacheFile("Audio197919_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheLoader = null;
      }
   };

   /**
    * Asks the manager to read the saved playlist file. The answer comes back as PLAYLIST_LOADED,
    * or as PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver expands a fresh list. onCreate
    * passes a day, or 0 while track info is showing or being fetched; onRestart passes a day.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.action.LOAD",
         null,
         Audio197919.this,
         Audio197919_PlaylistManager.class);
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197919_playlist.json");
      serviceIntent.putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(serviceIntent);
   }

   /**
    * Finds the seek bar again on every call, enables it only while the service plays this list,
    * and once the service is prepared copies duration, position and both times from it; a value of
    * -1 from getCurrentPosition or getDuration shows 0:00. While playing it starts progressUpdater
    * one second later.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());

               if (titleView == null) {
                  String title = audioService.getNowPlayingText();
                  showTitle(title);
               }

               int position = audioService.getCurrentPosition();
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
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               // Service is running but not yet playing or paused.
               seekBar.setProgress(0);
            }
            // Installed on every call. setProgress from the service's updates reports fromUser as
            // false, so only drags by the user become seekTo calls, and only while this list is
            // the one playing; the time label follows the drag whenever the service is present.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }
            });
            // The buttons follow isPlaying even in the not-yet-prepared branch.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Polls the service once a second: each run copies the position into the seek bar and the time
    * label and posts itself again only while the service is playing, so pausing or stopping ends
    * the chain. A null seekBar, as after onStop, also ends it.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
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
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Play, pause and stop go to the service by intent. Previous and next do so only while this
    * list is playing; otherwise they just move the list's own cursor and redraw. Shuffle and
    * repeat taps flip or cycle the stored mode.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // First, let the service know about the list
               audioService.setPlaylist(audioPlaylist);
               audioService.startPosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(),
                  null,
                  Audio197919.this,
                  audioService.getClass());
               // Add the current track index when they tap the PLAY button
               intent.putExtra("com.mivorio.dev640835.app671516.extra.TRACK_INDEX", (audioPlaylist != null ? audioPlaylist.getCurrentIndex() : 0));
               // PLAYER_TYPE 0 is the same value onStart sends when it binds.
               intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // Without playback of this list, previous only moves the cursor; the service is not
            // told and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
               Intent prevIntent = new Intent(audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass());
               startService(prevIntent);
            } else if (audioPlaylist != null) {
               audioPlaylist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            // If we are already playing the playlist, go to the next track.
            if (isPlayingCurrentPlaylist()) {
               Intent nextIntent = new Intent(audioService.getNextAction(),
                  null,
                  this,
                  audioService.getClass());
               startService(nextIntent);
            } else if (audioPlaylist != null) {
               audioPlaylist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Show shuffle state after tapping shuffle.
            String toastText = "";
            // The tap toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its own toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               toastText = getString(R.string.audio_shuffle_is_on);
            } else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               toastText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastText);
         } else if (id == R.id.indicator_repeat) {
            // Show repeat state after tapping repeat.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step shows a toast naming
            // the new mode.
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
    * Menu entries carry the track index as the item id and the action as the group id, as added in
    * onCreateTrackContextMenu and TrackListAdapter.addTrackEntries. An item id of -1 or an unknown
    * group goes to the superclass; every known group counts as handled even when its guard stops
    * it.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled;
      int trackIndex = item.getItemId();
      if (trackIndex != -1) {
         switch (item.getGroupId()) {
            case 1: {
               // Permission chain: with settings writable, go straight to the storage check;
               // otherwise ask for write-settings first, and onActivityResult continues to the
               // storage check on return.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     // We are granted permission - go off and set the ringtone.
                     requestStoragePermission(REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
                  } else {
                     // We don't have permission - go ask for it.
                     requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
                  }
               }
               break;
            }
            case 2: {
               // Same chain as the ringtone group, with the notification type.
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                  } else {
                     requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                  }
               }
               break;
            }
            case 3: {
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermission(REQUEST_WRITE_SETTINGS_ALARM, trackIndex);
                  } else {
                     requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, trackIndex);
                  }
               }
               break;
            }
            case 4: {
               if (shareEnabled) {
                  // Example: a titled local track "Song" by "Band" gives the listening_to text for
                  // "Song (Band)"; an item with neither title nor URI gives empty text, and the
                  // name from NowPlayingNames is used instead.
                  Intent sendIntent = null;
                  if (audioPlaylist != null) {
                     AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                     if (audioItem != null) {
                        String nowPlayingText = nowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                           nowPlayingText = getString(R.string.listening_to, NowPlayingNames.getName(Audio197919.this, colorTheme));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     } else {
                        Toast.makeText(Audio197919.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(Audio197919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (sendIntent != null) {
                     startActivity(sendIntent);
                  }
               }
               break;
            }
            case 6: {
               // View track info action selected from context menu
               if (audioPlaylist != null) {
                  AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                  if (audioItem != null) {
                     // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                     // it to start the fetch.
                     trackInfoItem = audioItem;
                     showDialog(DIALOG_GET_TRACK_INFO);
                  }
               }
               break;
            }
            case 11: {
               // Download track and auto play it when done
               if (audioPlaylist != null) {
                  AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     // With the cache service bound, the download is queued directly with
                     // auto-play on; otherwise the service is started with FROM_URI and AUTOPLAY
                     // true, and AudioCacheServiceReceiver plays the matching row for any cache
                     // broadcast other than LOADED that carries AUTOPLAY true.
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                     } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
                           null,
                           Audio197919.this.getApplicationContext(),
                           AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", true);
                        startService(serviceIntent);
                     }
                  }
               }
               break;
            }
            case 12: {
               // Download and cache track to disk
               if (audioPlaylist != null) {
                  AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                  // Live streams and items that are not cacheable are skipped without a toast.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                     } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DOWNLOAD",
                           null,
                           Audio197919.this.getApplicationContext(),
                           AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                     }
                  }
               }
               break;
            }
            case 13: {
               // Cancel the track's download
               if (audioPlaylist != null && cacheService != null) {
                  AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            }
            case 14: {
               // Play action selected from context menu
               playTrack(trackIndex);
               break;
            }
            // Group 15 does the same as group 14.
            case 15: {
               playTrack(trackIndex);
               break;
            }
            case 16: {
               // Pause action selected from context menu
               if (audioService != null && audioPlaylist != null) {
                  // Acts only when the tapped row is the current track of the list the service is
                  // playing; any other row is ignored.
                  if (audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(trackIndex)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                     startService(serviceIntent);
                  }
               }
               break;
            }
            case 17: {
               // Stop action selected from context menu
               if (audioService != null && audioPlaylist != null) {
                  if (audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(trackIndex)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                     startService(serviceIntent);
                  }
               }
               break;
            }
            case 18: {
               // Reset track position
               if (audioService != null && audioPlaylist != null) {
                  boolean changed = false;
                  // For the playing row the service seeks to 0 and the cached position is cleared
                  // too; for other rows only the cached position is reset. Rows are redrawn only
                  // if something changed, so a non-playing row with no cache service does nothing.
                  if (audioPlaylist.matches(audioService.getPlaylist()) && audioPlaylist.isCurrentIndex(trackIndex)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setPosition(audioPlaylist.getItemUri(trackIndex), 0);
                     }
                     changed = true;
                  } else {
                     if (cacheService != null) {
                        cacheService.setPosition(audioPlaylist.getItemUri(trackIndex), 0);
                        changed = true;
                     }
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case 19: {
               // Remove cached track action selected from context menu
               if (audioPlaylist != null) {
                  AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                  if (audioItem != null) {
                     // Deletes directly when the cache service is bound, otherwise by starting it
                     // with a DELETE intent.
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.DELETE",
                           null,
                           Audio197919.this.getApplicationContext(),
                           AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev640835.app671516.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                     }
                  }
               }
               break;
            }
            default: {
               return super.onContextItemSelected(item);
            }
         }
         handled = true;
      } else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Adds entries for the long-pressed row: info, then the enabled sound and share actions, then
    * player and cache entries from TrackListAdapter. An invalid index or no playlist adds nothing;
    * an item that cannot be read still gets the sound and share entries under a generic header.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
      if (audioPlaylist != null && audioPlaylist.isValidIndex(trackIndex)) {
         AudioItem audioItem = audioPlaylist.getItem(trackIndex);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Show View Track Info menu item.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Show Ringtone menu item.
         if (ringtoneEnabled) {
            if (Audio197919.this.hasTelephony()) {
               menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
         }
         // Show Notification Sound menu item.
         if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         // Show Alarm Sound menu item.
         if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         // Show Share menu item.
         if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
         // The player's entries follow the state of the track it plays from this list; the cache
         // entries of a remote file follow its record.
         if (audioItem != null) {
            // audioService cannot be null here, because isPlayingCurrentPlaylist checks it first.
            // current and playing are false for every row except the service's current one.
            boolean current = isPlayingCurrentPlaylist() && audioPlaylist.isCurrentIndex(trackIndex) && !audioService.isStopped();
            TrackListAdapter.addTrackEntries(menu, trackIndex, audioItem, current, current && audioService.isPlaying(), cacheService);
         }
      }
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    */
   @Override
   public final void onTrackClick(int pos) {
      if (pos >= 0) {
         playTrack(pos);
      }
   }

   /**
    * Wires the controls, then obtains a playlist in one of three ways: with the manager idle and
    * an expandable list, load the saved file and let the broadcasts finish; with a list that
    * cannot expand, build it now from resources; with the manager busy, wait for its broadcast and
    * show the spinner while it expands. Services and receivers are attached later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio197919_activity_title);

      // The controls come from a ViewStub; setInflatedId(NO_ID) lets the inflated layout keep its
      // own ids, and if inflating returns null the stub is hidden.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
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

      ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         indicatorShuffle.setOnClickListener(this);
      }
      ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         indicatorRepeat.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean gettingTrackInfo;
      // Restores track-info state so a dialog that was open or loading before recreation can
      // resume; gettingTrackInfo is true if either was in progress.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            showTitle(statusText);
         }

         // Keep track of whether the refresh progress should show...
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // ...and whether the refresh action is needed in the menu.
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         // Keep track of whether the playlist can be expanded.
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }
      // pendingRefresh starts false on every creation, including recreation.
      pendingRefresh = false;
      // When the manager is still loading or expanding from an earlier request, this creation
      // waits for that broadcast instead of starting another one.
      if (!Audio197919_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio197919_track_types,
            R.array.Audio197919_track_files);
         if (playlistExpandable) {
            // needRefresh keeps the refresh action in the menu only for expandable lists.
            needRefresh = true;
            // Accept a saved playlist up to a day old, unless track info is being shown or fetched.
            long maxAgeMillis = 0L;
            if (!showingTrackInfo && !gettingTrackInfo) {
               maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            }
            loadPlaylist(maxAgeMillis);
         }
         else {
            // Build the playlist from the resources.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio197919/playlist_671516_640835_197919";

            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
               R.array.Audio197919_track_files,
               R.array.Audio197919_track_titles,
               R.array.Audio197919_track_descriptions,
               R.array.Audio197919_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.className = getClass().getName();

            // Built synchronously here, so refreshList can show it at once; no manager broadcast
            // follows.
            audioPlaylist = resourceExpander.build();
            refreshList();
         }
      } else {
         // On a fresh start the flags are computed again; after recreation the saved values are
         // kept.
         if (savedInstanceState == null) {
            needRefresh = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio197919_track_types,
               R.array.Audio197919_track_files);
         }
         if (Audio197919_PlaylistManager.isExpanding(this)) {
            showProgress();
         }
      }

      // Set activity volume control to music.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdBanner.loadBanner(this, contentAdLayout);

      Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // Paints the controls from the toolbar theme until a swatch arrives in onToolbarSwatchReady.
      applyToolbarColors(-1);
   }

   /**
    * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
    * opens; an unknown repeat mode checks OFF.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem;
      SubMenu subMenu;
      menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatId = -1;
            switch (repeatMode) {
               case OFF:
                  repeatId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               default:
                  repeatId = R.id.repeat_mode_off;
                  break;
            }
            menuItem = subMenu.findItem(repeatId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * True for any non-null URI other than the one recorded in lastBad7Html; a null URI gives
    * false.
    */
   private boolean isNewBad7Html(String uri) {
      return uri != null && !(uri.equals(lastBad7Html));
   }

   /**
    * Bound to one AudioItem, so the result or error is reported against the item that was requested.
    * On error codes -1 and -3 the stream's uri is kept in lastBad7Html, so its page isn't fetched
    * again.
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
      public final void onError(String badHtml, int err) {
         switch (err) {
            // Only these two codes keep the stream in lastBad7Html; all others are dropped.
            case -1:
            case -3:
               lastBad7Html = item.uri;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Bound to one AudioItem like StreamInfoListener; used for asset and file tracks, whose tags
    * supply artist, album and year.
    */
   final class FileInfoListener implements TrackInfoListener {
      final AudioItem item;

      FileInfoListener(AudioItem audioItem) {
         item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
         // if trackInfo == null, at least show what is possible with the information at hand
         removeDialog(DIALOG_GET_TRACK_INFO);
         trackInfoTitle = item.title;
         // Title and description always come from the item; only artist, album and year depend on
         // trackInfo.
         if (trackInfo != null) {
            trackInfoArtist = trackInfo.artist;
            trackInfoAlbum = trackInfo.album;
            trackInfoYear = trackInfo.year;
         } else {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
         }
         // onPrepareDialog fills the info dialog from these fields.
         trackInfoShoutcast = "";
         trackInfoDescription = item.description;
         showingTrackInfo = true;
         showDialog(DIALOG_VIEW_TRACK_INFO);
      }
   }

   /**
    * Posted when a stream fetch fails for a stream whose URI is the one recorded in lastBad7Html,
    * or is null; it shows the item's own title and description.
    */
   final class ItemInfoFallback implements Runnable {
      final AudioItem item;

      ItemInfoFallback(AudioItem audioItem) {
         item = audioItem;
      }

      @Override
      public final void run() {
         // Same as a null trackInfo result.
         removeDialog(DIALOG_GET_TRACK_INFO);
         trackInfoTitle = item.title;
         trackInfoArtist = "";
         trackInfoAlbum = "";
         trackInfoYear = "";
         trackInfoShoutcast = "";
         trackInfoDescription = item.description;
         showingTrackInfo = true;
         showDialog(DIALOG_VIEW_TRACK_INFO);
      }
   }

   /**
    * Posted when a stream fetch fails for a stream not recorded in lastBad7Html; it closes the
    * spinner and shows a failure toast with no info dialog.
    */
   final class TrackInfoFailure implements Runnable {
      @Override
      public final void run() {
         removeDialog(DIALOG_GET_TRACK_INFO);
         Toast.makeText(Audio197919.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Runs on every showDialog. For the info dialog it fills five sections from the trackInfo
    * fields, hiding a section's heading, line and text when its field is null or empty; for the
    * spinner it starts the right fetch for trackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_VIEW_TRACK_INFO: {
            if (showingTrackInfo && trackInfoView != null) {
               TextView assetTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (assetTitle != null) {
                  // An empty title shows the no-title text instead of leaving the header blank.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     assetTitle.setText(trackInfoTitle);
                  } else {
                     assetTitle.setText(getString(R.string.track_has_no_title));
                  }
               }
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     // The scroll is posted so it happens after the new text has been laid out;
                     // trackInfoScrollY is restored in onCreate and reset to 0 by showTrackInfo.
                     final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null) {
                        scroll.post(new Runnable() {
                           @Override
                           public final void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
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
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         // Three fetch kinds: a live stream's page through MetadataFetchTask, an asset through
         // AssetMetadataTask, or any other file through FileMetadataTask. Managed dialogs are
         // restored with the activity and trackInfoItem is restored in onCreate, so the fetch
         // starts again after recreation.
         case DIALOG_GET_TRACK_INFO: {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  // A stream whose URI is the one last recorded as bad skips the fetch and shows
                  // only title and description through the empty result.
                  if (isNewBad7Html(audioItem.uri)) {
                     trackInfoItem = audioItem;
                     BaseInfoTask.InfoListener expansionListener = new BaseInfoTask.InfoListener() {
                        @Override
                        public void onPreExecute() {
                        }

                        @Override
                        public void onExecuteComplete(ExpansionResult result) {
                           showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError(Exception error) {
                           showToast(error.getMessage());
                           // A page that StreamInfoListener has kept as bad shows the title and
                           // description; no page at all fails.
                           handler.post(isNewBad7Html(audioItem.uri) ? new TrackInfoFailure() : new ItemInfoFallback(audioItem));
                        }

                        @Override
                        public void onCancelled() {
                        }
                     };
                     // The task reports through two listeners: expansionListener for completion
                     // and errors, and a StreamInfoListener bound to this item.
                     MetadataFetchTask expansionTask = new MetadataFetchTask(expansionListener, new StreamInfoListener(audioItem));
                     infoTask = expansionTask;
                     expansionTask.execute(new String[]{audioItem.uri});
                  }
                  else {
                     showTrackInfo(audioItem, ExpansionResult.empty());
                  }
               } else {
                  trackInfoItem = audioItem;
                  BaseInfoTask.InfoListener expansionListener = new BaseInfoTask.InfoListener() {
                     @Override
                     public void onPreExecute() {
                     }

                     @Override
                     public void onExecuteComplete(ExpansionResult result) {
                        showTrackInfo(audioItem, result);
                     }

                     @Override
                     public void onError(Exception error) {
                        showToast(error.getMessage());
                     }

                     @Override
                     public void onCancelled() {
                     }
                  };
                  if (audioItem.isAsset()) {
                     AssetMetadataTask expansionTask = new AssetMetadataTask(expansionListener, new FileInfoListener(audioItem));
                     infoTask = expansionTask;
                     try {
                        String resourceName = audioItem.uri;
                        String folderName = audioPlaylist != null ? audioPlaylist.folder : null;
                        // Assets sit under the playlist's folder when it is non-empty: folder
                        // "music" and URI "a.mp3" open "music/a.mp3"; otherwise the URI is the
                        // asset name itself.
                        String assetName = (folderName != null && !"".equals(folderName) ? folderName + "/" + resourceName : resourceName);
                        // openFd throws IOException for a missing asset; then the fetch is
                        // abandoned, the item forgotten and the spinner removed.
                        expansionTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 removeDialog(DIALOG_GET_TRACK_INFO);
                              }
                           });
                        }
                     }
                  } else {
                     FileMetadataTask expansionTask = new FileMetadataTask(expansionListener, new FileInfoListener(audioItem));
                     infoTask = expansionTask;
                     expansionTask.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else {
               // With no item the spinner is removed after this prepare call returns, without
               // starting a fetch.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                     }
                  });
               }
            }
            break;
         }
         default: {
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

   /**
    * Saves under the keys onCreate reads. trackInfoItem is saved only while a fetch is pending,
    * and the scroll position only while the info dialog is open.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         // Save the scroll position, if it exists.
         View scroll = trackInfoView.findViewById(R.id.scrollview);
         if (scroll != null) {
            trackInfoScrollY = scroll.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      // Save the loaded metadata as well.
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Save whether we need to show the refresh progress or not.
      outState.putBoolean("StartProgressWhenActionReady", progressPending);

      outState.putBoolean("NeedRefreshAction", needRefresh);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to the playback and cache services and registers four receivers, each once, since
    * onStop unregisters and nulls them. bindRequested prevents a second bind while the first
    * connection is still pending. The closing updateSeekBar uses whatever service reference is
    * held, and onServiceConnected calls it again once bound.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayerType(this);
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev640835.app671516.audio.action.START",
            null,
            this,
            AudioService.class);
         intent.putExtra("com.mivorio.dev640835.app671516.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
         // travel with the bind intent.
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         Intent intent = new Intent("com.mivorio.dev640835.app671516.AudioCache.action.START",
            null,
            this,
            AudioCacheService.class);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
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

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev640835.app671516.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      if (cacheReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app671516.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.mivorio.dev640835.app671516.AudioCache.broadcast.LOADED");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         registerReceiver(cacheReceiver, intentFilter);
      }

      updateSeekBar();
   }

   private boolean pendingRefresh;
   private boolean playlistExpandable;
   private boolean needRefresh;

   private MenuItem refreshItem;

   /**
    * Share builds its text from the service's now-playing text when the service is prepared,
    * skipping the no-track text and adding a remote item's URI; otherwise from the list's current
    * item; failing both, from the NowPlayingNames name. Example: a prepared service with text
    * "Song (Band)" on a local item gives the listening_to text for "Song (Band)".
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.share: {
            String shareSubject = "";
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareSubject = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote()) {
                  if (shareSubject.length() > 0) {
                     shareSubject += " ";
                  }
                  shareSubject += audioItem.uri;
               }
            } else if (audioPlaylist != null && audioPlaylist.getCurrentIndex() != -1) {
               shareSubject = nowPlayingText(audioPlaylist.getCurrentItem());
            }
            if (shareSubject.length() == 0) {
               shareSubject = getString(R.string.listening_to, NowPlayingNames.getName(Audio197919.this, colorTheme));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
            startActivity(sendIntent);
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         }
         // The scroll position is saved first, so refreshList can restore it when the expanded
         // list arrives.
         case R.id.refresh: {
            saveListIndex();
            expandPlaylist();
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.repeat_mode_off: {
            // Repeat entries are applied and counted as handled only when a list exists.
            if (audioPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (audioPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (audioPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
      }

      // Anything not handled above, including entries stopped by a guard, goes to the superclass.
      handled = handled || super.onOptionsItemSelected(item);

      return handled;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
    * cancels the cache refresh, unbinds both services, unregisters every receiver and clears
    * cached views so the next start looks them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio197919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
         }
      }

      if (cacheRefreshTask != null) {
         cacheRefreshTask.cancel(true);
         cacheRefreshTask = null;
      }

      // Also unbinds a bind that is still pending, since bindService was already called for it.
      if (serviceBound || bindRequested) {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      // The blink stops with the screen; the service connection starts it again while paused.
      if (blinkController != null && currentTimeView != null) {
         blinkController.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregister broadcast receivers that should be restricted to the current activity
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      if (cacheReceiver != null) {
         unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Cleared so that updateSeekBar refreshes the title and finds the bar again after a restart.
      titleView = null;
      seekBar = null;

      // Drops the spinner and any pending spinner request.
      hideProgress();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the scroll position each time the screen leaves the foreground.
      saveListIndex();
      retainingInstance = false;
   }

   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults) {
      // requestCode is the pending type, so each case sets the matching sound for pendingIndex
      // when the first result is granted. A refusal or an empty result sets nothing, and the
      // pending fields are cleared afterwards in every case.
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS_RINGTONE: {
            if (grantResults.length > 0
               && grantResults[0]
               == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
            if (grantResults.length > 0
               && grantResults[0]
               == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_WRITE_SETTINGS_ALARM: {
            if (grantResults.length > 0
               && grantResults[0]
               == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingType = -1;
      pendingIndex = -1;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Share is pinned to the action bar or removed. The refresh item is kept and stored only when
    * needRefresh is set, and a spinner requested before now is shown on it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareIcon = menu.findItem(R.id.share);
         if (shareIcon != null) {
            shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareIcon != null) {
               shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareIcon.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            showProgress();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running info fetch and drops the item and the service reference.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
   }

   /**
    * Creates the adapter on first use and afterwards swaps in the current list, then scrolls to
    * the index saved by saveListIndex, or 0 if none was saved.
    */
   private void refreshList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(Audio197919.this, this, this, audioPlaylist, R.layout.audio_list_row_audio197919));
         } else {
            TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.setPlaylist(audioPlaylist);
            }
         }
         SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
         if (activityPrefs != null) {
            int restoreIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(restoreIndex);
            }
         }
         // Auto-play if indicated here.
         if (pendingRefresh && audioPlaylist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playlistsEqual = audioPlaylist.matches(servicePlaylist);
            if (audioService.isStopped() // If the service is stopped
               ||
               (audioService.isPaused() // or if the service is paused, but on a different playlist
                  && !playlistsEqual)) {
               playTrack(0);
            }
            pendingRefresh = false;
         }
      }
   }

   /**
    * For expandable lists, acts on the manager's last status: EXPANDED expands again, and SAVED
    * reloads the file if it is at most a day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdBanner.refresh();
         PlaylistStatus playlistStatus = Audio197919_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Hands a freshly loaded or expanded list to the service without losing the track it is on.
    * Callers set audioPlaylist to the same list before calling, so the isEqualTo() test below
    * compares the service's list with that list.
    */
   private void syncServicePlaylist(Playlist playlist) {
      if (audioService != null && playlist != null) {
         Playlist audioServicePlaylist = audioService.getPlaylist();
         if (audioServicePlaylist != null) {
            // Runs before isEqualTo(); keep the two calls in this order.
            Playlist.checkState();
            // An equal list needs no cursor work, only the play state and the hand-over below.
            if (!audioServicePlaylist.isEqualTo(audioPlaylist)) {
               // If the service is playing another playlist, leave it alone.
               if (!audioServicePlaylist.matches(playlist)) {
                  return;
               }

               // Example: the service's list is at index 4 but its current item is no longer that
               // entry; the item is looked up in the new list, first as an item, then by URI, and
               // the index found becomes current if valid. No current item leaves the index at -1
               // and the cursor unchanged.
               int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
               if (audioServiceTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())) {
                  // Look for the service's current item in the new playlist, first by item, then by URI.
                  AudioItem audioServiceAudioItem = audioService.getCurrentItem();
                  if (audioServiceAudioItem != null) {
                     audioServiceTrackIndex = playlist.indexOf(audioServiceAudioItem);
                     if (audioServiceTrackIndex == -1) {
                        audioServiceTrackIndex = playlist.indexOfUri(audioServiceAudioItem.uri);
                     }
                  } else {
                     audioServiceTrackIndex = -1;
                  }
               }
               // If we found a corresponding track in the playlist, make it the current one.
               if (playlist.isValidIndex(audioServiceTrackIndex)) {
                  playlist.setCurrentIndex(audioServiceTrackIndex);
               }
            }
            // Preserve the current play state too.
            playlist.playerState = audioService.getState();
         }
         // The hand-over runs even when the service had no list.
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Receives the manager's results: a loaded or expanded list replaces the activity's own, takes
    * the stored modes, is synced with the service, shown, and given to the service if the service
    * was playing the old list or had none.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Computed before audioPlaylist is replaced, so it compares the service's list with
            // the old one; reading it afterwards would compare it with the new list.
            final boolean playlistIsAdapterList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(audioPlaylist)));

            // The modes are read first and put on the new list, so a loaded file cannot override
            // the stored choices.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio197919_PlaylistManager.getPlaylist();
            if (playlist != null) {
               audioPlaylist = playlist;
               audioPlaylist.repeatMode = repeatMode;
               audioPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(audioPlaylist);
               // This refreshes the visible list.
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // A loaded list is written back at once; after an expansion the manager saves it,
               // as expandPlaylist asks with SAVE_AFTER_EXPANDING.
               savePlaylistFile();

               // If the service was playing this list, give it the new one.
               if (playlistIsAdapterList) {
                  audioService.setPlaylist(audioPlaylist);
                  audioService.startPosition = 0;
               }

               // The seek bar and blink catch up with the service once the list it may be playing
               // is in place.
               updateSeekBar();

               if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkController != null) {
                     blinkController.start();
                  }
               }
            }
         } else if ("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded; expand one instead.
            expandPlaylist();
         } else if ("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            final boolean playlistIsAdapterList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(audioPlaylist)));

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist playlist = Audio197919_PlaylistManager.getPlaylist();
            if (playlist != null) {
               audioPlaylist = playlist;
               audioPlaylist.repeatMode = repeatMode;
               audioPlaylist.shuffleMode = shuffleMode;
               syncServicePlaylist(audioPlaylist);
               // This refreshes the visible list.
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // If the service was playing this list, give it the new one.
               if (playlistIsAdapterList) {
                  audioService.setPlaylist(audioPlaylist);
                  audioService.startPosition = 0;
               }
            }

            // Hidden whether or not a list came back.
            hideProgress();
         } else if ("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev640835.app671516.Audio197919.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS must be a PlaylistStatus constant name; only ERROR_EXPANDING has an effect
            // here, ending the spinner.
            String statusString = intent.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING: {
                     hideProgress();
                     break;
                  }
                  default: {
                  }
               }
            }
         }
      }
   }
}
