/*
 * Holds an ordered list of audio tracks, a cursor on the current one and many metadata strings,
 * and moves the cursor under shuffle and repeat modes. Cursor moves go through a step position. In
 * SEQUENTIAL the step is the item index itself; in SHUFFLE it is a position in the shuffled order
 * list. PlaylistExpander gathers tracks from parallel string arrays, possibly on a worker thread,
 * and build() copies its fields into a new Playlist. PlaylistFile writes a Playlist as JSON to the
 * app's files folder and reads one back. It records its progress in a volatile state that a cancel
 * from another thread freezes.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen and a cursor on them. The id is the playlist's storage key, the
 * same for every copy of one screen's list, so a list the service plays matches the screen's own
 * list when their ids agree. The modes decide where next and previous move the cursor.
 */
public class Playlist {

    /**
     * SHUFFLE walks the order list step by step; SEQUENTIAL walks the item indexes directly.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Only next() with COMPLETED reads the repeat mode; a manual next() and previous() always wrap
     * at the ends.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the cursor moves: the user asked for it, or the current track has played to its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * A null id makes matches() false against every list, including another list with a null id.
     */
    public String id;
    public String title;
    /**
     * The asset folder of the asset tracks; null or "" when they lie at the top of the assets.
     */
    public String folder;
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile saves and restores this state. The builder has no such field, so every built
     * list starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String sourceName;
    public String baseUrl;
    public String baseName;
    public String fileExtension;
    public String description;
    public String fileName;
    public String category;
    public String copyright;
    public String author;
    public String imageUrl;
    public String location;
    public String version;
    public String creator;
    public String image;
    public String annotation;
    public String filesFolder;
    public String descriptionsFolder;
    public String titlesFolder;
    public String trackTypesFolder;
    public String path;
    public String sortOrder;
    public String type;
    public String flags;
    public String mode;
    public String expandMode;

    /**
     * The constructor keeps the list it is given without copying it. The builder and the reader
     * both pass a fresh list. The size of order is fixed at construction, so later changes to this
     * list would leave order out of step with it.
     */
    private final List<AudioItem> items;
    /**
     * The shuffled play order: item indexes, in the order SHUFFLE plays them. Each list starts
     * with an order of its own, so it plays shuffled however its mode was set to SHUFFLE.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex only ever stores an index in range or -1.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside the package gets playlists through PlaylistExpander or
     * PlaylistFile. order starts as 0..n-1 and is then shuffled, so it always holds each item
     * index exactly once.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        shuffle();
    }

    /**
     * Expandable when the screen has tracks: its type and file arrays hold entries.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        // Both arrays need entries: a screen whose types array is empty isn't expandable, however
        // many files it lists.
        return resources.getStringArray(typesArrayRes).length > 0 && resources.getStringArray(filesArrayRes).length > 0;
    }

    /**
     * Called before playlists are compared. Comparing needs nothing prepared, so this does nothing.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the cursor instead of throwing. For example, 5 in a
        // three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Null when no track is current, through getItem's range check.
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack rather than by reference; when a track appears twice, the
            // first index wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison; the first matching index wins, and the result is -1 when
            // none matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for SHUFFLE.
     */
    public void shuffle() {
        // Only the play order changes. items and currentIndex stay, so the current track is kept
        // but usually lands at a different step.
        Collections.shuffle(order);
    }

    /**
     * Moves the cursor to the next track in play order. A finished track stays current under
     * ONE_TRACK; past the last track the cursor wraps to the first, except for a finished track
     * with repeat OFF, which leaves no current track.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        boolean completed = reason == AdvanceReason.COMPLETED;
        // Under ONE_TRACK a finished track repeats by keeping the cursor where it is. With no
        // current track, this check falls through and playback starts from the first step.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // With no current track, stepOf returns -1 in both modes, because order.indexOf(-1) finds
        // nothing; step then becomes 0. Example: three tracks, SHUFFLE, order [2,0,1], current 0.
        // stepOf gives 1, step is 2, and the new index is order.get(2) = 1.
        int step = stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            // Only a natural end with repeat OFF stops playback. A manual next, or any finish
            // under ALL_TRACKS or ONE_TRACK, wraps. Example: current 1 with order [2,0,1] gives
            // step 3; a manual next wraps it to step 0, which is index 2.
            if (completed && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
    }

    /**
     * Moves the cursor to the previous track in play order; before the first it wraps to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From no current track the step is -2, which wraps to the last step. So previous() with
        // nothing current starts at the end of the play order.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            step = items.size() - 1;
        }
        currentIndex = indexAt(step);
    }

    private int stepOf(int index) {
        // Linear search through order in SHUFFLE; in SEQUENTIAL the step is the index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int step) {
        // next() and previous() both bring the step into 0..size-1 before calling, so order.get
        // never goes out of range.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
    }

    /**
     * Whether the other list is this one, as the service plays it: the same storage key. Null
     * matches nothing.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Whether the other is an identical list: it matches, holds the same tracks in the same places
     * and has the same current track.
     */
    public boolean isEqualTo(Object other) {
        // This is a method of its own rather than an equals override, so hashing and collections
        // still compare by identity. Modes and shuffle order aren't compared: lists with the same
        // tracks and cursor count as equal even when they would play in different orders.
        if (!(other instanceof Playlist) || !matches((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.currentIndex != currentIndex || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the other list plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // ids aren't checked here, so two different playlists holding equal tracks can agree.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int step = 0; step < items.size(); step++) {
            // Each side is walked by its own indexAt, so each side's shuffle mode and order apply.
            // A SHUFFLE list agrees with a SEQUENTIAL copy of the same tracks only if its order
            // happens to be 0..n-1.
            if (!items.get(indexAt(step)).isSameTrack(other.items.get(other.indexAt(step)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: from a screen's track arrays, or as a list with no tracks that names the
     * playlist a manager is to expand. Expanding may run on a worker thread while the main thread
     * cancels it.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String sourceName;
        public String baseUrl;
        public String baseName;
        public String fileExtension;
        public String description;
        public String fileName;
        public String category;
        public String copyright;
        public String author;
        public String imageUrl;
        public String location;
        public String version;
        public String creator;
        public String image;
        public String annotation;
        public String filesFolder;
        public String descriptionsFolder;
        public String titlesFolder;
        public String trackTypesFolder;
        public String folder;
        public String path;
        public String sortOrder;
        public String type;
        public String flags;
        public String mode;
        public String expandMode;

        /**
         * Tracks gathered so far. build() copies this list, so expanding again afterwards appends
         * here without reaching a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a main thread polling these flags sees the worker's writes. started and
         * running change only in expand(); cancelled changes only in cancel().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Takes only the context's class name. id and title stay null until set, and a list built
         * with a null id matches no other.
         */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // expand() reads titles, descriptions and types at each index of files. Each of them
            // therefore needs at least as many entries as files, or an
            // ArrayIndexOutOfBoundsException is thrown.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each index of the parallel arrays; the type names an
         * AudioItem.TrackType. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set first, so isPending() turns false as soon as work begins. running
            // drops again on return, and that includes a return after a cancel.
            started = true;
            running = true;
            // cancelled is checked before each track, so a cancel takes effect after the track in
            // progress. Tracks already added stay, and build() still uses them.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            // The copy detaches the playlist from the builder's list. The Playlist constructor
            // gives each build a freshly shuffled order.
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceName = sourceName;
            playlist.baseUrl = baseUrl;
            playlist.baseName = baseName;
            playlist.fileExtension = fileExtension;
            playlist.description = description;
            playlist.fileName = fileName;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.location = location;
            playlist.version = version;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.filesFolder = filesFolder;
            playlist.descriptionsFolder = descriptionsFolder;
            playlist.titlesFolder = titlesFolder;
            playlist.trackTypesFolder = trackTypesFolder;
            playlist.folder = folder;
            playlist.path = path;
            playlist.sortOrder = sortOrder;
            playlist.type = type;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.expandMode = expandMode;
            return playlist;
        }

        public void cancel() {
            // Only raises the flag; expand() notices it at its next loop check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Not started expanding yet.
         */
        public boolean isPending() {
            return !started;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder. Open it, then read it; or build one on a
     * playlist and save it. The main thread may cancel it while the worker reads or saves.
     */
    public static class PlaylistFile {

        public enum StorageState {
            IDLE, OPEN, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Public and volatile. No method here sets CANCELLED, so a cancel is a direct write to
         * this field from another thread; after it, setState ignores the worker's updates.
         */
        public volatile StorageState state = StorageState.IDLE;
        /**
         * When the opened file was last written, in ms since the epoch.
         */
        public long lastModified;

        /**
         * Used only by save(); an instance made with the no-argument constructor is meant for
         * open() and read().
         */
        private final Playlist playlist;
        /**
         * Set by open(), which read() needs first, or by save() to the file it wrote.
         */
        private File file;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void open(Context context, String fileName) throws IOException {
            // The name is resolved against getFilesDir(), as save() resolves it. A directory of
            // that name also counts as missing.
            file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            // Taken at open time; save() doesn't update it.
            lastModified = file.lastModified();
            setState(StorageState.OPEN);
        }

        public Playlist read(Context context) throws IOException {
            setState(StorageState.LOADING);
            try {
                // The whole file goes into memory at once, with its length cast to int. readFully
                // throws EOFException if the file is shorter than that length by the time it is
                // read.
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                // Decoded as UTF-8, matching the bytes save() writes.
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                List<AudioItem> items = new ArrayList<AudioItem>();
                // items, uri, type, source, shuffleMode, repeatMode, playerState and currentIndex
                // are required: getJSONArray, getString and getInt throw JSONException when any of
                // them is missing. The other keys use optString with a null default, so an absent
                // key reads back as null.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // title and description use optString with no default, so a missing one comes
                    // back as an empty string rather than null. The type name goes through
                    // valueOf, so an unknown name throws IllegalArgumentException.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.genre = track.optString("genre", null);
                    items.add(item);
                }
                // The constructor shuffles a new order here. The file stores no shuffle order, so
                // a SHUFFLE list resumes in a fresh random order.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.folder = json.optString("folder", null);
                loaded.className = json.optString("className", null);
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                loaded.sourceName = json.optString("sourceName", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.baseName = json.optString("baseName", null);
                loaded.fileExtension = json.optString("fileExtension", null);
                loaded.description = json.optString("description", null);
                loaded.fileName = json.optString("fileName", null);
                loaded.category = json.optString("category", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.location = json.optString("location", null);
                loaded.version = json.optString("version", null);
                loaded.creator = json.optString("creator", null);
                loaded.image = json.optString("image", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.filesFolder = json.optString("filesFolder", null);
                loaded.descriptionsFolder = json.optString("descriptionsFolder", null);
                loaded.titlesFolder = json.optString("titlesFolder", null);
                loaded.trackTypesFolder = json.optString("trackTypesFolder", null);
                loaded.path = json.optString("path", null);
                loaded.sortOrder = json.optString("sortOrder", null);
                loaded.type = json.optString("type", null);
                loaded.flags = json.optString("flags", null);
                loaded.mode = json.optString("mode", null);
                loaded.expandMode = json.optString("expandMode", null);
                // setCurrentIndex clamps the value, so a saved index past the track count loads as
                // no current track.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                setState(StorageState.LOADED);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON and unknown enum names both end as FAILED and an IOException that names
                // the file.
                setState(StorageState.FAILED);
                throw new IOException("Bad playlist file " + file, e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            setState(StorageState.SAVING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops the key when the value is null. read() then turns an
                    // absent key back into null, or into an empty string for title and
                    // description.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("genre", item.genre)
                            .put("type", item.type.name()));
                }
                // Writes every key read() looks for, including playerState and currentIndex, but
                // not the shuffle order.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                        .put("sourceName", playlist.sourceName).put("baseUrl", playlist.baseUrl)
                        .put("baseName", playlist.baseName).put("fileExtension", playlist.fileExtension)
                        .put("description", playlist.description).put("creator", playlist.creator)
                        .put("image", playlist.image).put("annotation", playlist.annotation)
                        .put("filesFolder", playlist.filesFolder).put("descriptionsFolder", playlist.descriptionsFolder)
                        .put("titlesFolder", playlist.titlesFolder).put("trackTypesFolder", playlist.trackTypesFolder)
                        .put("fileName", playlist.fileName).put("category", playlist.category)
                        .put("copyright", playlist.copyright).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("location", playlist.location)
                        .put("version", playlist.version).put("path", playlist.path)
                        .put("sortOrder", playlist.sortOrder).put("type", playlist.type).put("flags", playlist.flags)
                        .put("mode", playlist.mode).put("expandMode", playlist.expandMode)
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // Resolved against getFilesDir() as in open(), so a name saved here can be opened
                // later.
                file = new File(context.getFilesDir(), fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(StorageState.SAVED);
            } catch (JSONException | IOException e) {
                setState(StorageState.FAILED);
                // JSONException is wrapped so that callers deal with one exception type; an
                // IOException is rethrown unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A cancel from the main thread stays; the worker's later steps don't overwrite it.
         */
        private void setState(StorageState newState) {
            // Example: the main thread writes CANCELLED during LOADING. The worker's later LOADED
            // or FAILED is dropped, and isCancelled() stays true. read() still returns the
            // playlist, so callers check isCancelled().
            if (state != StorageState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }
    }
}
