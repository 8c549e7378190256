package com.belvotor.lagupadiband;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by track URI, least recently used first. Past its size the oldest
 * entry is evicted: its file is deleted and deleteListener is told. Every status change reaches
 * statusListener. The map is read from the main thread and from worker threads, so each method
 * holds its lock.
 */
public class AudioCacheMap {
    /** Stands for "no cache"; AudioCacheService replaces it with a real map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(String key, CacheItem item) {
        if (item.fileName.length() == 0) {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        if (file.exists()) {
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, file.getPath(), success);
            }
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the other map's entries: those this map lacks, and those the other has downloaded
     * where this one has not.
     */
    public synchronized void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> e : entries) {
            CacheItem mine = items.get(e.getKey());
            if (mine == null || (e.getValue().downloaded && !mine.downloaded)) {
                items.put(e.getKey(), e.getValue().copy());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).downloaded = cached;
    }

    /**
     * The path of an entry's file. A key that is not an entry but a bare file name is taken as
     * that file in the cache directory. Empty when there is no such file name.
     */
    public synchronized String getFilePath(String key) {
        String name = getFileName(key);
        if (name.length() == 0 && key != null && !contains(key) && key.length() > 0 && key.indexOf('/') < 0 && key.indexOf(':') < 0) {
            name = key;
        }
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).fileName = path != null ? new File(path).getName() : "";
    }

    /**
     * A new path in the cache directory for the URI: a hash of the whole URI, so that two URIs
     * never share a file, then the URI's last segment.
     */
    public String createFilePath(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + last).getPath();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return CacheSettings.getDirectory().getPath();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        statusChanged(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.state = state;
        }
        statusChanged(key, state);
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().fileName);
            out.writeBoolean(e.getValue().downloaded);
            out.writeUTF(e.getValue().state.name());
            out.writeInt(e.getValue().progress);
        }
    }

    /**
     * Reads what write() wrote, oldest entry first, so the order of use survives.
     */
    static AudioCacheMap read(DataInputStream in, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public synchronized boolean equals(Object other) {
        return other instanceof AudioCacheMap && items.equals(((AudioCacheMap) other).items);
    }

    @Override
    public synchronized int hashCode() {
        return items.hashCode();
    }
}
