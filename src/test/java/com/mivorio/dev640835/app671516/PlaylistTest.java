/*
 * Builds playlists of generated tracks and checks how next and previous move the current index
 * under each repeat and shuffle mode. It then checks that the playlist manager service rates its
 * saved file as NOT_FOUND, STALE or FRESH according to the file's age. A stale file also produces
 * a not-loaded broadcast. The playlist helper supplies every test with the same predictable track
 * names.
 */
package com.mivorio.dev640835.app671516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The four parallel arrays give files track0.wav upward, with the title array passed twice;
     * only the first track is a stream and the rest are assets.
     */
    static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = i == 0 ? "stream" : "asset";
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousWrapAndFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // One MANUAL next on a new playlist lands on index 0.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from 0 wraps to the last index, 2, and next from 2 wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // ONE_TRACK repeats only on COMPLETED; a MANUAL next still moves on, wrapping from 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // With repeat OFF, completing the last track leaves index -1 and no current item.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(null, playlist.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousRetracesIt() {
        Playlist playlist = playlist(6);
        // A second, unshuffled playlist of the same six tracks serves as the reference order.
        Playlist sequential = playlist(6);
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The loop repeats the shuffle until the order differs, because a random shuffle can
        // return the original order: one chance in 6! = 720.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(sequential));

        int[] played = new int[6];
        Set<Integer> seen = new HashSet<Integer>();
        // Six nexts must visit six distinct indices, so the shuffled order covers every track
        // exactly once.
        for (int i = 0; i < 6; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            played[i] = playlist.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(6, seen.size());
        // Stepping back from played[5] must land on played[4], then played[3] and so on down to
        // played[0], retracing the shuffled order.
        for (int i = 4; i >= 0; i--) {
            playlist.previous();
            assertEquals(played[i], playlist.getCurrentIndex());
        }
        // matches is true even though hasSameOrder was false, so it ignores order; a null argument
        // never matches.
        assertTrue(playlist.matches(sequential));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void managerLoadsOnlyAFileThatIsThereAndFresh() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The maximum age is 60000 ms, a file older than that is rated STALE.
        Intent load = new Intent("com.mivorio.dev640835.app671516.Audio197917.PlaylistManager.action.LOAD")
                .putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.FILENAME", "Audio197917_playlist.json")
                .putExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L);
        // No file has been saved yet, so the first load reports NOT_FOUND.
        Robolectric.buildIntentService(Audio197917_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio197917_PlaylistManager.getStatus(context));

        new Playlist.PlaylistFile(playlist(2)).save(context, "Audio197917_playlist.json");
        File saved = new File(context.getFilesDir(), "Audio197917_playlist.json");
        // Backdating the file by 120000 ms makes it twice the maximum age.
        saved.setLastModified(System.currentTimeMillis() - 120000L);
        Robolectric.buildIntentService(Audio197917_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.STALE, Audio197917_PlaylistManager.getStatus(context));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent notLoaded = sent.get(sent.size() - 1);
        // The last broadcast reports the failed load and carries the status name as a string
        // extra.
        assertTrue(notLoaded.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", notLoaded.getStringExtra("com.mivorio.dev640835.app671516.PlaylistManager.extra.STATUS"));

        // Touching the file back to now makes it fresh, and the two saved tracks become the
        // current playlist.
        saved.setLastModified(System.currentTimeMillis());
        Robolectric.buildIntentService(Audio197917_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Audio197917_PlaylistManager.getStatus(context));
        assertEquals(2, Audio197917_PlaylistManager.getCurrentPlaylist().size());
    }
}
