package com.belvotor.lagupadiband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, and the shuffle and repeat modes that decide
 * which track comes next. The screen and AudioService may share one Playlist object.
 */
public class Playlist {
    /** The asset folder that asset tracks are read from. */
    static final String DEFAULT_FOLDER = "audio";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum BuildMode {AUTOMATIC}

    /** MANUAL is a press of next or previous; COMPLETED is the end of a track. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id = "";
    public String name = "";
    public Map<String, String> properties = new HashMap<>();
    public Map<String, String> metadata = new HashMap<>();
    public Map<String, String> settings = new HashMap<>();
    public Map<String, String> options = new HashMap<>();
    public String type = "audio";
    public PlaylistBuilder.BuilderSource source = PlaylistBuilder.BuilderSource.RESOURCES;
    public String folder = DEFAULT_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String sortOrder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean expandable;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, in the order SHUFFLE plays them; null until shuffled. */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a Serializer has read.
     */
    public Playlist(Serializer loaded, Context context) {
        this();
        Playlist p = loaded.data;
        id = p.id;
        name = p.name;
        properties = p.properties;
        metadata = p.metadata;
        settings = p.settings;
        options = p.options;
        type = p.type;
        source = p.source;
        folder = p.folder;
        shuffleMode = p.shuffleMode;
        sortOrder = p.sortOrder;
        repeatMode = p.repeatMode;
        expandable = p.expandable;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * The playlist class keeps no state shared between playlists, so there is nothing to check
     * before two playlists are compared; always true.
     */
    static boolean validate() {
        return true;
    }

    /**
     * A playlist is expandable when one of its entries is a playlist link, which expanding
     * replaces with the streams it lists.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio480384_track_types)) {
            if (AudioItem.Type.parse(type, "") == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * The same playlist, though perhaps another object or another load of it: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || ObjectUtils.equal(id, other.id));
    }

    /**
     * Makes a new shuffleOrder, a permutation of all indices. The current track, if any, comes
     * first, so that shuffling does not jump away from it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The play order: shuffleOrder under SHUFFLE (made anew when it no longer fits), else 0..n-1. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none:
     * past the last track only ALL_TRACKS wraps. At the end of a track ONE_TRACK plays it again.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the track before the current one and returns its index. Before the first track
     * ALL_TRACKS wraps to the last; otherwise the first track stays current.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            currentIndex = order.get(0);
        }
        return currentIndex;
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {
        public enum BuilderSource {RESOURCES, FILE, EXPANDER}

        public String id = "";
        public BuilderSource source = BuilderSource.RESOURCES;
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Entry n of each array describes track n; a missing title, description or type is empty.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            tracks.addAll(toItems(files, titles, descriptions, types));
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            for (AudioItem item : tracks) {
                playlist.expandable |= item.type == AudioItem.Type.PLAYLIST;
            }
            // AUTOMATIC prepares the play order along with the tracks.
            if (buildMode == BuildMode.AUTOMATIC && shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i), files[i])));
        }
        return items;
    }

    /**
     * Writes a playlist to a file in the app's files directory as JSON, and reads one back. state
     * tells where a read stands, so that another thread can cancel it.
     */
    public static class Serializer {
        public enum State {IDLE, STARTED, IN_PROGRESS, COMPLETED, CANCELLED, FAILED}

        public volatile State state = State.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist data;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.data = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void read(Context context, String name) throws IOException {
            state = State.STARTED;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
                if (state == State.STARTED) {
                    state = State.IN_PROGRESS;
                }
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                data = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
        }

        /**
         * Writes to a temporary file first, so that a failed write leaves the old file whole.
         */
        public void write(Context context, String name) throws IOException {
            state = State.IN_PROGRESS;
            timestamp = System.currentTimeMillis();
            File file = context.getFileStreamPath(name);
            File temporary = new File(file.getPath() + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                writer.write(toJson(data).put("timestamp", timestamp).toString());
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            if (!temporary.renameTo(file)) {
                state = State.FAILED;
                throw new IOException("Unable to replace " + file);
            }
            state = State.COMPLETED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("type", p.type).put("source", p.source.name())
                    .put("folder", p.folder).put("shuffleMode", p.shuffleMode.name()).put("sortOrder", p.sortOrder)
                    .put("repeatMode", p.repeatMode.name()).put("expandable", p.expandable).put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : JSONObject.NULL)
                    .put("properties", new JSONObject(p.properties)).put("metadata", new JSONObject(p.metadata))
                    .put("settings", new JSONObject(p.settings)).put("options", new JSONObject(p.options)).put("items", items);
        }

        private static Map<String, String> toMap(JSONObject json) {
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
            return map;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.getString("id");
            p.name = json.getString("name");
            p.type = json.getString("type");
            p.source = PlaylistBuilder.BuilderSource.valueOf(json.getString("source"));
            p.folder = json.getString("folder");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.sortOrder = json.getString("sortOrder");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandable = json.getBoolean("expandable");
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            p.properties = toMap(json.getJSONObject("properties"));
            p.metadata = toMap(json.getJSONObject("metadata"));
            p.settings = toMap(json.getJSONObject("settings"));
            p.options = toMap(json.getJSONObject("options"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.getString("artist");
                item.album = o.getString("album");
                item.year = o.getString("year");
                p.items.add(item);
            }
            return p;
        }
    }

    /**
     * Turns a playlist's entries into its tracks: an entry whose type is a playlist link is read
     * (PLS or M3U) and replaced by the streams it lists; other entries are kept as they are. A link
     * that cannot be read fails the whole expansion.
     */
    public static class Expander {
        public enum State {IDLE, STARTED, IN_PROGRESS, COMPLETED, CANCELLED, FAILED}

        public volatile State state = State.IDLE;
        public Map<String, String> properties = new HashMap<>();
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> settings = new HashMap<>();
        public Map<String, String> options = new HashMap<>();
        private final String id;
        private final String name;
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile URLConnection connection;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander add(String[] stations, String[] titles, String[] descriptions, String[] groups) {
            entries.addAll(toItems(stations, titles, descriptions, groups));
            return this;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
            URLConnection open = connection;
            if (open instanceof HttpURLConnection) {
                ((HttpURLConnection) open).disconnect();
            }
        }

        /**
         * The expanded playlist, or null when cancelled or when a link could not be read.
         */
        public Playlist expand() {
            state = State.STARTED;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = PlaylistBuilder.BuilderSource.EXPANDER;
            playlist.expandable = true;
            playlist.properties = properties;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            state = State.IN_PROGRESS;
            for (AudioItem entry : entries) {
                if (isCancelled()) {
                    return null;
                }
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    playlist.items.add(entry);
                    continue;
                }
                try {
                    playlist.items.addAll(readLink(entry));
                } catch (IOException e) {
                    if (!isCancelled()) {
                        state = State.FAILED;
                    }
                    return null;
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = State.COMPLETED;
            return playlist;
        }

        private List<AudioItem> readLink(AudioItem link) throws IOException {
            URLConnection open = new URL(link.uri).openConnection();
            open.setConnectTimeout(10000);
            open.setReadTimeout(10000);
            connection = open;
            List<String> lines = new ArrayList<>();
            try (InputStream in = open.getInputStream()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } finally {
                connection = null;
            }
            List<AudioItem> streams = lines.size() > 0 && lines.get(0).equalsIgnoreCase("[playlist]") ? readPls(lines, link) : readM3u(lines, link);
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + link.uri);
            }
            return streams;
        }

        /** PLS: FileN=uri and TitleN=title lines; a stream without a title takes the entry's. */
        private static List<AudioItem> readPls(List<String> lines, AudioItem link) {
            Map<String, String> values = new HashMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    values.put(line.substring(0, equals).toLowerCase(Locale.US), line.substring(equals + 1).trim());
                }
            }
            List<AudioItem> streams = new ArrayList<>();
            for (int n = 1; values.containsKey("file" + n); n++) {
                String title = values.get("title" + n);
                streams.add(new AudioItem(values.get("file" + n), title != null && title.length() > 0 ? title : link.title, link.description, AudioItem.Type.STREAM));
            }
            return streams;
        }

        /** M3U: one uri a line; an #EXTINF line before it gives its title after the comma. */
        private static List<AudioItem> readM3u(List<String> lines, AudioItem link) {
            List<AudioItem> streams = new ArrayList<>();
            String title = null;
            for (String line : lines) {
                if (line.toUpperCase(Locale.US).startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    streams.add(new AudioItem(line, title != null && title.length() > 0 ? title : link.title, link.description, AudioItem.Type.STREAM));
                    title = null;
                }
            }
            return streams;
        }
    }
}
