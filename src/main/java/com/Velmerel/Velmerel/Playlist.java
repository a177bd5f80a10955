/*
 * Holds a playlist's header fields, its items and a cursor, and moves the cursor through the list
 * for playback. PlaylistBuilder gathers tracks from resource arrays or fetched M3U files and
 * copies its header into a new Playlist through the HEADER names. PlaylistLoader writes a Playlist
 * as JSON and reads it back. Both helpers report progress through volatile flags or state that
 * another thread may set to cancel; cancelling makes build() return null and leaves a loader's
 * playlist unchanged.
 */
package com.Velmerel.Velmerel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index. Playlists are made by
 * {@link PlaylistBuilder} and saved and loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    // Header fields that the builder and the saved file carry over unchanged (same names on
    // PlaylistBuilder). id, source and the modes are handled on their own.
    static final String[] HEADER = {
        "title", "description", "category", "author", "version", "folder", "className",
        "annotation", "artwork", "comment", "contentId", "creator", "extra", "flags", "format",
        "image", "info", "language", "location", "mode", "options", "owner", "repeat", "shuffle",
        "sortOrder", "subtitle", "summary",
        "albumDuration", "createTime", "created", "createdMillis", "defaultDuration",
        "introDuration", "lastModified", "outroDuration", "timestamp" };

    /**
     * Every name in HEADER must stay a public field here and on PlaylistBuilder, with the same
     * type, or copyHeader throws IllegalStateException. fromJson reads the long fields with
     * getLong and all the others as strings.
     */
    public String id, title, description, category, author, version, folder, className;
    public String annotation, artwork, comment, contentId, creator, extra, flags, format, image,
            info, language, location, mode, options, owner, repeat, shuffle, sortOrder, subtitle,
            summary;
    public long albumDuration, createTime, created, createdMillis, defaultDuration, introDuration,
            lastModified, outroDuration, timestamp;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * playerState is neither copied by the builder nor saved, so a loaded or built playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // -1 means no current item.
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int i) {
        // There is no range check: an index past the list makes getCurrentItem return null.
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        // -1 is excluded so that, when there is no current item, index -1 is still not reported as
        // current.
        return i != -1 && i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // The cursor follows the list order (shuffle reorders the list itself). Past either end it
    // wraps round when repeatMode is ALL_TRACKS, else it stays on the first/last item.
    public void previous() {
        // Example with three items: from index 0, ALL_TRACKS moves to 2, while OFF and ONE_TRACK
        // stay at 0. From -1 the else branch runs too, giving 2 or 0. An empty list leaves the
        // index as it is.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    public void advance(AdvanceReason reason) {
        // Example with three items: from 2, ALL_TRACKS wraps to 0 and the other modes stay at 2.
        // From -1 the first branch moves to 0. For an empty list size() - 1 is -1, so neither
        // branch changes the index.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (!items.isEmpty()) {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : items.size() - 1;
        }
    }

    // Reorders the items in place; the current item stays current.
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // After the reorder, List.indexOf finds the item again by equals. With no current item
            // the index is left unchanged.
            currentIndex = items.indexOf(current);
        }
    }

    // Same logical playlist: same id.
    public boolean isSameAs(Playlist other) {
        // Two distinct playlists whose ids are both null never count as the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    // The very same list object.
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    // Same items in the same order.
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared pairwise with AudioItem.isSameAs; the first mismatch ends the
            // check.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // Hook run before playlists are compared; nothing to check.
    public static void validate() {
    }

    // A list with any "playlist" track must be expanded by its playlist manager.
    public static boolean isExpandable(Context ctx, int trackTypesRes, int filesRes) {
        for (String type : ctx.getResources().getStringArray(trackTypesRes)) {
            // This is an exact, case-sensitive match against each entry of the track-type array.
            if ("playlist".equals(type)) {
                return true;
            }
        }
        return false;
    }

    // Copies the HEADER fields between a Playlist and a PlaylistBuilder.
    static void copyHeader(Object from, Object to) {
        try {
            for (String name : HEADER) {
                // getField finds only public fields and looks them up on each object's runtime
                // class. A name missing on either side ends in IllegalStateException.
                to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String at(String[] values, int i) {
        // A missing or shorter parallel array gives null, so only files must cover every track.
        return (values != null && i < values.length) ? values[i] : null;
    }

    /**
     * Makes a playlist from parallel track arrays (files, titles, descriptions, types). The
     * playlist manager runs addTracks on its worker thread; cancel() may come from another one.
     */
    public static class PlaylistBuilder {
        public String key;
        public String title, description, category, author, version, folder, className;
        public String annotation, artwork, comment, contentId, creator, extra, flags, format, image,
                info, language, location, mode, options, owner, repeat, shuffle, sortOrder, subtitle,
                summary;
        public long albumDuration, createTime, created, createdMillis, defaultDuration,
                introDuration, lastModified, outroDuration, timestamp;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These are volatile because cancel() may be called from another thread while addTracks or
         * addM3u is running. The loops test cancelled and failed on each pass.
         */
        private volatile boolean started, finished, cancelled, failed;

        public PlaylistBuilder(Context ctx) {
        }

        public PlaylistBuilder(String id, String title) {
            // key becomes the built playlist's id.
            this.key = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context ctx, int files, int titles, int descriptions, int trackTypes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(trackTypes));
        }

        // A "playlist" track is fetched and its M3U entries become remote tracks. A failed
        // fetch makes build() return null.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // files sets the track count. Each call adds to the items already collected, so
            // several calls build one list. The loop stops at the first cancel or failed fetch.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                String type = at(trackTypes, i);
                if ("playlist".equals(type)) {
                    try {
                        addM3u(files[i]);
                    } catch (IOException e) {
                        failed = true;
                    }
                } else {
                    // A null type, from a missing entry, is passed to StreamKind.fromType as it
                    // is.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.StreamKind.fromType(type, files[i])));
                }
            }
            return this;
        }

        // #EXTINF:duration,title gives the title of the URL on the next line.
        private void addM3u(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer becomes an IOException, so addTracks marks the whole build
                    // as failed.
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                String title = null;
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:123,Song" gives the title "Song", while a line with no
                        // comma gives no title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the M3U's own URL, so "a.mp3" in a list
                        // at .../lists/x.m3u becomes .../lists/a.mp3. A line that cannot form a
                        // URL throws MalformedURLException, which also fails the build.
                        items.add(new AudioItem(new URL(new URL(url), line).toString(), title, null,
                                AudioItem.StreamKind.REMOTE));
                        // The title is reset so that a URL without its own #EXTINF line does not
                        // inherit the previous title.
                        title = null;
                    }
                }
                in.close();
            } finally {
                conn.disconnect();
            }
        }

        public Playlist build() {
            // finished is set even when null is returned, so isRunning turns false either way.
            finished = true;
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            // copyHeader copies the HEADER fields; id, source and the modes follow. Null modes
            // keep the playlist defaults OFF and SEQUENTIAL.
            copyHeader(this, p);
            p.id = key;
            p.source = source;
            if (shuffleMode != null) p.shuffleMode = shuffleMode;
            if (repeatMode != null) p.repeatMode = repeatMode;
            // The built playlist gets its own list, so later addTracks calls on this builder do
            // not change it. Its currentIndex stays -1.
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means addTracks has not begun; calling build alone does not clear it.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage:
     * {"timestamp": ms, "playlist": {"id":…, header fields…, "source", "repeatMode",
     * "shuffleMode", "currentIndex", "items": [{"uri","title","description","artist","album",
     * "year","stream"}…]}}. Another thread may set state to CANCELLED to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED state set from another thread is seen by the read and parse
         * loops.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file was saved (ms), read by load.
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            this.playlist = toSave;
        }

        // Throws FileNotFoundException when there is no file; bad content sets FAILED.
        public void load(Context ctx, String filename) throws IOException {
            // A loader cancelled before it starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            BufferedReader in = new BufferedReader(new InputStreamReader(ctx.openFileInput(filename), "UTF-8"));
            StringBuilder text = new StringBuilder();
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // Cancelling mid-read returns with the state left at CANCELLED and the
                    // previous playlist kept.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp is set before the playlist is parsed, so it keeps the file's value
                // even if parsing then fails.
                timestamp = json.getLong("timestamp");
                Playlist p = fromJson(json.getJSONObject("playlist"));
                // A cancel that lands after parsing still discards the result: the state stays
                // CANCELLED, not FINISHED.
                if (p != null && !isCancelled()) {
                    playlist = p;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an enum name the code does not
                // know, and is treated as bad content.
                state = LoaderState.FAILED;
            }
        }

        // Null when it was cancelled part way.
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            for (String name : HEADER) {
                // A header key absent from the file leaves the field at null or 0. This matches
                // toJson, which writes no null values.
                if (json.has(name)) {
                    try {
                        Field f = Playlist.class.getField(name);
                        f.set(p, f.getType() == long.class ? (Object) json.getLong(name) : json.getString(name));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            p.id = json.has("id") ? json.getString("id") : null;
            // id and source are optional. repeatMode, shuffleMode, items and currentIndex are
            // required; a missing one throws JSONException, so load ends FAILED.
            p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (isCancelled()) {
                    return null;
                }
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), opt(o, "title"), opt(o, "description"),
                        AudioItem.StreamKind.valueOf(o.getString("stream")));
                item.artist = opt(o, "artist");
                item.album = opt(o, "album");
                item.year = opt(o, "year");
                p.items.add(item);
            }
            // currentIndex is not checked against the item count, and an out-of-range value makes
            // getCurrentItem return null.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        private static String opt(JSONObject o, String name) throws JSONException {
            return o.has(name) ? o.getString(name) : null;
        }

        public Playlist getPlaylist(Context ctx) {
            // This is null until a load finishes, unless the loader was made with a playlist to
            // save.
            return playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                // This is the save time in milliseconds, which load reads back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                text = json.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file with the same name.
            OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            try {
                for (String name : HEADER) {
                    // putOpt skips nulls, so unset string fields are left out. Long fields are
                    // boxed and always written, 0 included.
                    json.putOpt(name, Playlist.class.getField(name).get(p));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            json.putOpt("id", p.id);
            json.putOpt("source", p.source != null ? p.source.name() : null);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.putOpt("title", item.title);
                o.putOpt("description", item.description);
                o.putOpt("artist", item.artist);
                o.putOpt("album", item.album);
                o.putOpt("year", item.year);
                o.put("stream", item.stream.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
