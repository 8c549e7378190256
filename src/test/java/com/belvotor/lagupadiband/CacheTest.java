/*
 * Drives AudioCacheService, AudioCacheLoader and AudioCacheMap through a ServiceHost against the
 * stub radio started once per class. Tests listen for the services' broadcasts, start work through
 * service calls, intents or the screen's context menu, then wait with runUntil for the awaited
 * words before checking cache state, files in the cache directory and saved map files. cache()
 * fixes which map file a service records into. The last test uses AudioCacheMap alone to check
 * eviction, status callbacks and merging.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served by the stub radio; its bytes must equal stubs/radio/files/remote_song.wav, as the
     * first test checks.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/remote_song.wav";
    /**
     * Prefix that an extra's short name is joined to, both for the listeners' extras and for the
     * FILENAME put on intents.
     */
    private static final String EXTRA = "com.belvotor.lagupadiband.extra.";

    @BeforeClass
    public static void radio() throws Exception {
        ServiceHost.startRadio();
    }

    /** Records the broadcasts of a sender ("AudioCache", "FileDownloader", "AudioCacheLoader") as WORD or WORD:extra. */
    static List<String> listen(Context context, String sender, String extra, String... words) {
        // The sender is joined into the broadcast action prefix; a null extra passes null, so only
        // the bare word is recorded, as the PROGRESS listener below relies on.
        return ServiceHost.listen(context, "com.belvotor.lagupadiband." + sender + ".broadcast.", extra != null ? EXTRA + extra : null, words);
    }

    /**
     * pump runs the host's pending work, so the new key is in effect before the test starts
     * downloads.
     */
    private static AudioCacheService cache(ServiceHost host, String key) {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentKey(key, false);
        host.pump();
        return service;
    }

    /**
     * Directory the downloaded files land in; failure and cancel tests expect it empty afterwards.
     */
    private static File cacheDirectory() {
        return CacheSettings.getDirectory();
    }

    @Test
    public void aDownloadIsCachedSavedAndAnsweredFromTheCacheTheSecondTimeWithoutHoldingTheForeground() throws Exception {
        ServiceHost host = new ServiceHost();
        // DOWNLOADING and DOWNLOADED carry FROM_URI and are checked as "WORD:uri", while SAVED is
        // looked for as a bare word.
        List<String> heard = listen(host.app, "AudioCache", "FROM_URI", "DOWNLOADING", "DOWNLOADED", "SAVED", "ALREADY_IN_CACHE");
        List<String> progress = listen(host.app, "FileDownloader", null, "PROGRESS");
        AudioCacheService service = cache(host, "audio_cache.dat");
        assertTrue(service.download(REMOTE, false, false, null));
        // Waits up to 10000 ms for the map to be reported saved, which ends the first download.
        assertTrue(host.runUntil(() -> heard.contains("SAVED"), 10000));
        // The broadcasts must come in this order: DOWNLOADING first, then DOWNLOADED.
        assertEquals("DOWNLOADING:" + REMOTE, heard.get(0));
        assertEquals("DOWNLOADED:" + REMOTE, heard.get(1));
        assertFalse(progress.isEmpty());
        assertTrue(service.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(REMOTE).state);
        // The cached file must be byte for byte the file the stub served.
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/remote_song.wav").toPath()),
                Files.readAllBytes(new File(service.getFilePath(REMOTE)).toPath()));
        // Reading the map file back shows the cached mark reached disk, not only the map in
        // memory.
        AudioCacheMap saved = AudioCacheLoader.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(REMOTE));

        heard.clear();
        // A second request for a cached URI is answered ALREADY_IN_CACHE and leaves the item
        // READY, not DOWNLOADED, with the foreground stopped.
        assertTrue(service.queueDownload(REMOTE));
        host.runFor(200);
        assertEquals("ALREADY_IN_CACHE:" + REMOTE, heard.get(0));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(REMOTE).state);
        assertTrue("no download notification is left", shadowOf(service).isForegroundStopped());

        heard.clear();
        String other = "http://127.0.0.1:8765/listen.m3u";
        assertTrue(service.download(other, false, false, null));
        assertTrue(host.runUntil(() -> heard.contains("SAVED"), 10000));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Null is registered under the key before the file is read, so the check rests on what
        // both downloads saved.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheMap restarted = AudioCacheLoader.load(host.app, "audio_cache.dat");
        assertTrue(restarted.isCached(REMOTE) && restarted.isCached(other));
    }

    @Test
    public void refusedAndFailedDownloadsEndInAnErrorAndLeaveNoFile() {
        ServiceHost host = new ServiceHost();
        List<String> errors = listen(host.app, "FileDownloader", "ERROR_MESSAGE", "ERROR");
        AudioCacheService service = cache(host, "audio_cache.dat");
        // Three failures: an HTML page refused by content type, a missing file answered with 404,
        // and port 9, where the stub does not serve.
        String[] refused = {"http://127.0.0.1:8765/7.html", "http://127.0.0.1:8765/files/none.wav", "http://127.0.0.1:9/song.wav"};
        for (String uri : refused) {
            service.download(uri, false, false, null);
        }
        // The checks below expect the three errors in the order the downloads were started.
        assertTrue(host.runUntil(() -> errors.size() == 3, 20000));
        assertTrue(errors.get(0), errors.get(0).contains("refused type text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("HTTP 404"));
        assertTrue(errors.get(2), errors.get(2).startsWith("ERROR:Unable to download http://127.0.0.1:9/song.wav"));
        for (String uri : refused) {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
        }
        // File.list returns null when the directory does not exist, which counts as empty here.
        String[] left = cacheDirectory().list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void theScreensCancelStopsARunningDownloadAndLeavesNoFile() {
        ServiceHost host = new ServiceHost();
        List<String> heard = listen(host.app, "AudioCache", "FROM_URI", "DOWNLOADING");
        List<String> cancelled = listen(host.app, "FileDownloader", "FROM_URI", "CANCELLED");
        // Starts the screen with its four rows shown and the player bound.
        Audio480384 activity = PlaybackTest.ready(host, null);
        AudioCacheService service = host.service(AudioCacheService.class);
        String stream = Audio480384_PlaylistManager.getCurrentPlaylist().getUri(3);
        service.download(stream, false, false, null);
        assertTrue(host.runUntil(() -> heard.contains("DOWNLOADING:" + stream), 5000));
        // Gives the download 200 ms to be under way before it is cancelled from the screen.
        host.runFor(200);
        // Group 13 chosen for row 3 must lead to a CANCELLED broadcast for that URI and a
        // CANCELLED state.
        activity.onContextItemSelected(PlaybackTest.contextItem(13, 3));
        assertTrue(host.runUntil(() -> cancelled.contains("CANCELLED:" + stream), 5000));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(stream).state);
        String[] left = cacheDirectory().list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() {
        ServiceHost host = new ServiceHost();
        List<String> heard = listen(host.app, "AudioCache", "FROM_URI", "DOWNLOADED", "DELETED");
        Audio480384 activity = PlaybackTest.ready(host, null);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.download(REMOTE, false, false, null);
        // The file must exist before the delete so that its absence afterwards proves removal.
        assertTrue(host.runUntil(() -> heard.contains("DOWNLOADED:" + REMOTE), 10000));
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(file.exists());
        // Group 19 on row 2, which holds REMOTE, must give a DELETED broadcast, remove the file
        // and clear the cached mark.
        activity.onContextItemSelected(PlaybackTest.contextItem(19, 2));
        assertTrue(host.runUntil(() -> heard.contains("DELETED:" + REMOTE), 5000));
        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
    }

    @Test
    public void saveThenLoadGivesAnEqualMapAndAMissingFileIsNotFound() {
        ServiceHost host = new ServiceHost();
        List<String> saved = listen(host.app, "AudioCache", "FILENAME", "SAVED", "LOADED");
        List<String> loader = listen(host.app, "AudioCacheLoader", "FILENAME", "FILE_NOT_FOUND");
        AudioCacheService service = cache(host, "mine.dat");
        // Two entries with different data, one flagged and one PAUSED at progress 42, so the later
        // equality proves more than an empty map.
        service.setFlag("http://a/1.mp3", true);
        service.setProgressWithStatus("http://a/2.mp3", 42, CacheItem.CacheState.PAUSED);
        AudioCacheMap original = AudioCacheService.getCache("mine.dat");
        // SAVE_CACHE with a FILENAME extra writes the map registered under that name.
        host.app.startService(new Intent("com.belvotor.lagupadiband.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "mine.dat"));
        assertTrue(host.runUntil(() -> saved.contains("SAVED:mine.dat"), 5000));

        // Null is registered first, so the map that LOAD_CACHE puts back can only come from the
        // file.
        AudioCacheService.registerCache("mine.dat", null);
        host.app.startService(new Intent("com.belvotor.lagupadiband.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "mine.dat"));
        assertTrue(host.runUntil(() -> saved.contains("LOADED:mine.dat"), 5000));
        assertEquals(original, AudioCacheService.getCache("mine.dat"));
        assertEquals(42, AudioCacheService.getCache("mine.dat").getItem("http://a/2.mp3").progress);

        // Started directly with a name no test writes, the loader must report FILE_NOT_FOUND for
        // it.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "absent.dat"));
        assertTrue(host.runUntil(() -> loader.contains("FILE_NOT_FOUND:absent.dat"), 5000));
    }

    @Test
    public void theScreenBindsTheCacheMergesItsOldCacheFileAndSyncsStaleEntries() throws Exception {
        ServiceHost host = new ServiceHost();
        // An old map, holding one cached URI, is written to Audio480384_cache.dat, the file the
        // screen is expected to merge and remove.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://old/track.mp3", true);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath("Audio480384_cache.dat")))) {
            old.write(out);
        }
        AudioCacheMap current = new AudioCacheMap(10, null);
        // Registered before launch so the screen binds to it; REMOTE is marked cached but points
        // at gone.wav, which is never created, and the asset is left PLAYING at progress 5000.
        AudioCacheService.registerCache("audio_cache.dat", current);
        current.setCached(REMOTE, true);
        current.setFilePath(REMOTE, new File(cacheDirectory(), "gone.wav").getPath());
        String asset = "track2.wav";
        current.setStatus(asset, CacheItem.CacheState.PLAYING);
        current.setProgress(asset, 5000);

        ActivityController<Audio480384> screen = ScreenTest.launch(host);
        Audio480384 activity = screen.get();
        AudioCacheService service = host.service(AudioCacheService.class);
        // After launch the old entry is merged in, REMOTE loses its mark because its file is
        // absent, and the PLAYING asset is set to STOPPED.
        assertTrue(host.runUntil(() -> service.hasEntry("http://old/track.mp3") && !service.isCached(REMOTE)
                && service.getCacheItem(asset).state == CacheItem.CacheState.STOPPED, 10000));
        assertEquals("audio_cache.dat", service.currentKey);
        // The merged old file is deleted and is then reported as not found.
        assertFalse(host.app.getFileStreamPath("Audio480384_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio480384_cache.dat"));

        // Group 18 on row 1 must reset the asset's progress from 5000 to 0.
        activity.onContextItemSelected(PlaybackTest.contextItem(18, 1));
        assertEquals(0, service.getCacheItem(asset).progress);
        // Pausing and stopping the screen must drop exactly two bound service connections.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        screen.pause().stop();
        assertEquals(bound - 2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void aDownloadTaggedWithAnotherCacheIsRecordedThereAndAutoplays() throws Exception {
        ServiceHost host = new ServiceHost();
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(PlaylistTest.sample(host.app));
        PendingIntent autoplay = PendingIntent.getService(host.app, 7, new Intent("com.belvotor.lagupadiband.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.belvotor.lagupadiband.extra.TRACK_INDEX", 2), 0);
        // The download is tagged with other.dat; the current key then moves to audio_cache.dat,
        // and the record must still appear in other.dat.
        AudioCacheService service = cache(host, "other.dat");
        service.download(REMOTE, false, true, autoplay);
        service.setCurrentKey("audio_cache.dat", false);
        // Waits until other.dat is written and the autoplay intent, which asks for track 2, has
        // the player playing.
        assertTrue(host.runUntil(() -> host.app.getFileStreamPath("other.dat").exists() && player.isPlaying(), 10000));
        AudioCacheMap other = AudioCacheLoader.load(host.app, "other.dat");
        assertTrue(other.isCached(REMOTE));
        assertTrue(new File(other.getFilePath(REMOTE)).exists());
        assertEquals("Remote Song", player.getCurrentItem().title);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = PlaybackTest.ready(host, null);
        AudioService player = host.service(AudioService.class);
        // Group 11 on row 2 downloads and plays; the track must then be cached and played from the
        // file, not streamed.
        activity.onContextItemSelected(PlaybackTest.contextItem(11, 2));
        assertTrue(host.runUntil(player::isPlaying, 10000));
        assertEquals("Remote Song", player.getCurrentItem().title);
        assertTrue(host.service(AudioCacheService.class).isCached(REMOTE));
        assertFalse(player.isStreaming());

        // A fresh screen must show the status "Downloaded" on row 2 and hide the status on row 1,
        // which has no cache entry shown.
        Audio480384 restarted = PlaybackTest.ready(host, null);
        TextView status = restarted.recyclerView.getChildAt(2).findViewById(R.id.row_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Downloaded", status.getText().toString());
        assertEquals(View.GONE, restarted.recyclerView.getChildAt(1).findViewById(R.id.row_status).getVisibility());
    }

    @Test
    public void theMapEvictsPastItsSizeTellsStatusChangesAndMerges() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<String> states = new ArrayList<>();
        // A map holding at most two entries; its delete listener records the key, with "!"
        // appended when deleting the file failed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : "!")));
        map.statusListener = (key, state) -> states.add(key + "=" + state);
        File directory = cacheDirectory();
        directory.mkdirs();
        // A real file is created at the map's own path for one.mp3, so the eviction can be seen
        // deleting it.
        File first = new File(map.createFilePath("http://a/one.mp3"));
        assertTrue(first.createNewFile());
        map.setFilePath("http://a/one.mp3", first.getPath());
        map.setCached("http://a/one.mp3", true);
        map.setStatus("http://a/two.mp3", CacheItem.CacheState.QUEUED);
        // The third entry exceeds the size of 2, so the oldest entry, one.mp3, is evicted and its
        // file deleted successfully, hence no "!".
        map.setProgressAndStatus("http://a/three.mp3", 10, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of("http://a/one.mp3"), deleted);
        assertFalse(first.exists());
        assertFalse(map.contains("http://a/one.mp3"));
        // Only the setStatus and setProgressAndStatus calls reach the status listener; setCached
        // on one.mp3 adds no entry here.
        assertEquals(List.of("http://a/two.mp3=QUEUED", "http://a/three.mp3=DOWNLOADING"), states);
        // getFilePath also answers when given a file name alone, returning the full path created
        // above.
        assertEquals(first.getPath(), map.getFilePath(first.getName()));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://a/two.mp3", true);
        other.setStatus("http://b/four.mp3", CacheItem.CacheState.READY);
        AudioCacheMap big = new AudioCacheMap(10, null);
        // Merging both maps into a larger one keeps three.mp3 from map, the cached mark on two.mp3
        // from other and four.mp3's READY state.
        big.merge(map);
        big.merge(other);
        assertTrue(big.isCached("http://a/two.mp3"));
        assertTrue(big.contains("http://a/three.mp3"));
        assertEquals(CacheItem.CacheState.READY, big.getState("http://b/four.mp3"));
        // Asking for an unknown key still returns an item, never null.
        assertNotNull(big.getItem("http://none"));
        assertNull(AudioCacheService.getCache(""));
    }
}
