/*
 * Exercises the playlist layer under Robolectric: a Playlist built from four parallel resource
 * arrays, the Audio480384_PlaylistManager service's LOAD, EXPAND, SAVE and CANCEL commands as seen
 * through its broadcasts and status, file round trips through Playlist.Serializer, and the index
 * arithmetic of next, previous and shuffle. Service tests build command intents from the PREFIX
 * action names and EXTRA keys, start them on a ServiceHost, and compare the ordered list of words
 * that listen records. The current playlist and the status are reached through static manager
 * accessors, so several tests set or clear them before acting. A class-level setup starts the
 * radio server that the expanded stream points at.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast names hang off PREFIX, while extra keys hang off EXTRA; the two differ
     * past the package name, so each intent mixes both.
     */
    private static final String PREFIX = "com.belvotor.lagupadiband.Audio480384.PlaylistManager.";
    private static final String EXTRA = "com.belvotor.lagupadiband.PlaylistManager.extra.";

    /**
     * Runs once before any test here; cancelStopsARunningExpansion stops the server for a while
     * and restarts it in a finally block.
     */
    @BeforeClass
    public static void radio() throws Exception {
        ServiceHost.startRadio();
    }

    /** Records the manager's broadcasts by their last word, with the status they carry. */
    static List<String> listen(Context context) {
        // Only the five suffixes listed are recorded; an entry looks like
        // "PLAYLIST_NOT_LOADED:NOT_FOUND", while PLAYLIST_EXPANDED and PLAYLIST_SAVED carry no
        // status and appear as the bare word.
        return ServiceHost.listen(context, PREFIX + "broadcast.", EXTRA + "STATUS",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    private static Intent command(ServiceHost host, String action, String filename) {
        // The explicit component class sends the intent to the manager service; no data URI is
        // used.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio480384_PlaylistManager.class);
        // A null filename leaves the FILENAME extra out entirely, which is how CANCEL is sent and
        // how the ERROR_LOADING case is produced.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private static Intent expand(ServiceHost host) {
        // Uses the same four arrays as sample and asks for a save afterwards, so a full run
        // broadcasts PLAYLIST_EXPANDED then PLAYLIST_SAVED and writes expanded.json, which the
        // cancel test checks stays absent.
        return command(host, "EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio480384_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio480384_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio480384_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio480384_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Element i of each of the four arrays describes track i; the fixed id is what the play test
     * passes as PLAYLIST_ID.
     */
    static Playlist sample(Context context) {
        Resources res = context.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio480384/playlist_0";
        builder.setTracks(res.getStringArray(R.array.Audio480384_track_files), res.getStringArray(R.array.Audio480384_track_titles),
                res.getStringArray(R.array.Audio480384_track_descriptions), res.getStringArray(R.array.Audio480384_track_types));
        return builder.build();
    }

    /**
     * Skips the builder and leaves the id at its default, so tests that compare ids set them;
     * items are named t0.wav, t1.wav and so on with empty descriptions.
     */
    private static Playlist numbered(int count) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < count; i++) {
            playlist.items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.Type.ASSET));
        }
        return playlist;
    }

    @Test
    public void fixedPlaylistIsBuiltFromTheFourArrays() {
        ServiceHost host = new ServiceHost();
        Playlist playlist = sample(host.app);
        assertEquals(4, playlist.size());
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
        assertEquals("Evening Rain", playlist.getItem(1).title);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
        assertEquals("http://127.0.0.1:8765/files/remote_song.wav", playlist.getUri(2));
        // The PLAYLIST-typed entry at index 3 is what makes the playlist expandable.
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(3).type);
        assertTrue(playlist.expandable);
        assertTrue(Playlist.isExpandable(host.app));
    }

    @Test
    public void startExpandsAndSavesThenASecondStartLoadsTheSavedFileAndRefreshExpandsAgain() {
        ServiceHost host = new ServiceHost();
        List<String> heard = listen(host.app);
        // On a first launch no saved file exists, so the manager reports NOT_FOUND, expands the
        // PLAYLIST entry and saves; the exact order of the three broadcasts is asserted.
        Audio480384 first = ScreenTest.launch(host).get();
        assertTrue(host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // After expansion, index 3 is a STREAM item in place of the PLAYLIST link.
        assertEquals(AudioItem.Type.STREAM, Audio480384_PlaylistManager.getCurrentPlaylist().getItem(3).type);
        assertEquals("http://127.0.0.1:8765/", Audio480384_PlaylistManager.getCurrentPlaylist().getUri(3));
        assertTrue(host.app.getFileStreamPath("Audio480384_playlist.json").exists());

        heard.clear();
        // With Audio480384_playlist.json now present, the first broadcast is PLAYLIST_LOADED
        // instead of NOT_LOADED.
        Audio480384 second = ScreenTest.launch(host).get();
        assertTrue(host.runUntil(() -> ScreenTest.rows(second) == 4, 10000));
        assertEquals("PLAYLIST_LOADED", heard.get(0));

        heard.clear();
        // Refresh expands and saves again even though a file was loaded, ending in SAVED with the
        // row count unchanged at 4.
        MenuItem refresh = new RoboMenuItem(R.id.refresh);
        second.onOptionsItemSelected(refresh);
        assertTrue(host.runUntil(() -> heard.contains("PLAYLIST_EXPANDED") && heard.contains("PLAYLIST_SAVED"), 10000));
        assertEquals(PlaylistStatus.SAVED, Audio480384_PlaylistManager.getStatus(second));
        assertEquals(4, ScreenTest.rows(second));
    }

    @Test
    public void savedFileReadsBackAsAnEqualPlaylist() throws Exception {
        ServiceHost host = new ServiceHost();
        Playlist playlist = sample(host.app);
        // Each of these fields is moved off its default, so the round trip proves it is written
        // and read rather than rebuilt.
        playlist.items.get(0).artist = "Ann";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffle runs after the index is set, so the stored order starts at 2.
        playlist.shuffle();
        playlist.properties.put("color", "green");
        new Playlist.Serializer(playlist).write(host.app, "saved.json");
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.read(host.app, "saved.json");
        // The loaded playlist is a new object rebuilt from the loader and the context.
        Playlist loaded = new Playlist(loader, host.app);
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("green", loaded.properties.get("color"));
        // The loader's timestamp is the save time, so it must be under a minute old.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        ServiceHost host = new ServiceHost();
        List<String> heard = listen(host.app);
        // A named pipe makes the load's read wait until something writes to it, keeping the load
        // in progress while CANCEL arrives; this needs mkfifo on the test machine.
        File pipe = host.app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(command(host, "LOAD", "pipe.json"));
        host.runUntil(() -> Audio480384_PlaylistManager.isLoading(host.app), 5000);
        // Extra time lets the load reach the blocking read before the cancel is sent.
        host.runFor(200);
        host.app.startService(command(host, "CANCEL", null));
        host.pump();
        // Writing to the pipe releases the blocked reader so the load can finish and report.
        try (FileWriter writer = new FileWriter(pipe)) {
            writer.write("{}\n{}\n");
        }
        // Exactly one broadcast is expected, the cancellation, with no load result after it.
        assertTrue(host.runUntil(() -> heard.size() == 1, 10000));
        assertEquals("ERROR:CANCELLED_LOADING", heard.get(0));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        ServiceHost host = new ServiceHost();
        List<String> heard = listen(host.app);
        // The radio is swapped for a bare ServerSocket on the same port that never answers, so the
        // expansion's fetch hangs until cancelled.
        ServiceHost.stopRadio();
        try (java.net.ServerSocket silent = new java.net.ServerSocket()) {
            // Address reuse lets the bind succeed right after the radio has released the port.
            silent.setReuseAddress(true);
            silent.bind(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), ServiceHost.PORT));
            // EXPAND works on the manager's current playlist, so one with a PLAYLIST entry is
            // installed first.
            Audio480384_PlaylistManager.setCurrentPlaylist(sample(host.app));
            host.app.startService(expand(host));
            host.runUntil(() -> Audio480384_PlaylistManager.isExpanding(host.app), 5000);
            host.runFor(200);
            host.app.startService(command(host, "CANCEL", null));
            assertTrue(host.runUntil(() -> heard.size() == 1, 5000));
        } finally {
            // Restarting in finally keeps the radio up for later tests even when an assertion
            // above fails.
            ServiceHost.startRadio();
        }
        assertEquals("ERROR:CANCELLED_EXPANDING", heard.get(0));
        assertFalse(host.app.getFileStreamPath("expanded.json").exists());

        // A cancel that comes before the expansion reaches its check ends it the same way, once.
        heard.clear();
        // Calling onStartCommand and then onHandleIntent directly fixes the order: the cancel is
        // recorded before the expansion begins, on the test thread.
        Audio480384_PlaylistManager manager = Robolectric.buildService(Audio480384_PlaylistManager.class).create().get();
        manager.onStartCommand(command(host, "CANCEL", null), 0, 1);
        manager.onHandleIntent(expand(host));
        host.runFor(100);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio480384_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysTheExpandedTrack() {
        ServiceHost host = new ServiceHost();
        Playlist sample = sample(host.app);
        // The play request names track 3 and the sample's id, and carries the expand command as a
        // PendingIntent, before the manager holds any playlist.
        host.app.startService(new Intent("com.belvotor.lagupadiband.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.belvotor.lagupadiband.extra.TRACK_INDEX", 3)
                .putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_ID", sample.id)
                .putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, expand(host), 0)));
        // The playlist is installed only after the play request was sent.
        Audio480384_PlaylistManager.setCurrentPlaylist(sample);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.runUntil(service::isPlaying, 10000));
        // The playing item is the expanded STREAM, not the unexpanded PLAYLIST link.
        assertEquals(AudioItem.Type.STREAM, service.getCurrentItem().type);
        assertEquals("http://127.0.0.1:8765/", service.getCurrentItem().uri);
    }

    @Test
    public void managerErrorPathsGiveTheirStatusAndBroadcast() throws Exception {
        ServiceHost host = new ServiceHost();
        List<String> heard = listen(host.app);
        // Without a filename the load fails with ERROR_LOADING; a missing file gives NOT_LOADED
        // with NOT_FOUND, and the two results arrive in the order sent.
        host.app.startService(command(host, "LOAD", null));
        host.app.startService(command(host, "LOAD", "missing.json"));
        assertTrue(host.runUntil(() -> heard.size() == 2, 10000));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "PLAYLIST_NOT_LOADED:NOT_FOUND"), heard);

        heard.clear();
        new Playlist.Serializer(sample(host.app)).write(host.app, "old.json");
        File file = host.app.getFileStreamPath("old.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        try (FileWriter writer = new FileWriter(file)) {
            // The saved timestamp is moved back two days, 2 × 86400000 ms.
            writer.write(json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)));
        }
        // With a maximum age of one day, 86400000 ms, the two-day-old file is reported STALE
        // rather than loaded.
        host.app.startService(command(host, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertTrue(host.runUntil(() -> heard.size() == 1, 10000));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));

        heard.clear();
        // With no current playlist, both EXPAND and SAVE fail; the status keeps the last one,
        // ERROR_SAVING.
        Audio480384_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(expand(host));
        host.app.startService(command(host, "SAVE", "nothing.json"));
        assertTrue(host.runUntil(() -> heard.size() == 2, 10000));
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), heard);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio480384_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void anUnreadablePlaylistLinkFailsTheExpansion() {
        // One link of type playlist that cannot be fetched makes expand return null and the state
        // FAILED, rather than dropping only that entry.
        Playlist.Expander expander = new Playlist.Expander("id", "name");
        expander.add(new String[]{"a.wav", "http://127.0.0.1:9/listen.pls"}, new String[]{"A", "Radio"}, new String[]{"", ""}, new String[]{"asset", "playlist"});
        assertNull(expander.expand());
        assertEquals(Playlist.Expander.State.FAILED, expander.state);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = numbered(3);
        playlist.setCurrentIndex(2);
        // With the default repeat mode at the last of three tracks, next returns -1 and the index
        // stays at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 only on completion; a manual skip still ends with -1.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF, previous at index 0 stays at 0 instead of returning -1.
        assertEquals(0, playlist.previous());
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(-1));
        assertTrue(playlist.isCurrentIndex(1));
    }

    @Test
    public void shuffleGivesAPermutationThatNextFollows() {
        Playlist playlist = numbered(6);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with the current index at 4 puts 4 first in shuffleOrder.
        playlist.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(playlist.shuffleOrder));
        assertEquals(6, playlist.shuffleOrder.size());
        assertEquals(Integer.valueOf(4), playlist.shuffleOrder.get(0));
        int[] played = new int[5];
        // Five completions walk shuffleOrder slots 1 to 5 in turn; a sixth finds no next slot and
        // returns -1.
        for (int i = 0; i < 5; i++) {
            played[i] = playlist.next(Playlist.AdvanceReason.COMPLETED);
        }
        int[] expected = new int[5];
        for (int i = 0; i < 5; i++) {
            expected[i] = playlist.shuffleOrder.get(i + 1);
        }
        assertArrayEquals(expected, played);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void sameness() {
        Playlist one = numbered(2);
        one.id = "a";
        Playlist other = numbered(1);
        other.id = "a";
        // isSameAs compares ids only: two items against one with the same id still match.
        assertTrue(one.isSameAs(other));
        other.id = "b";
        assertFalse(one.isSameAs(other));
        assertFalse(one.isSameAs(null));
        AudioItem item = new AudioItem("x.wav", "X", "one", AudioItem.Type.ASSET);
        AudioItem copy = new AudioItem("x.wav", "X", "two", AudioItem.Type.ASSET);
        // isSame ignores the third constructor argument, which equals still compares.
        assertTrue(AudioItem.isSame(item, copy));
        assertFalse(item.equals(copy));
        assertFalse(AudioItem.isSame(item, null));
        // normalizeUri trims spaces and a trailing slash, and maps null to an empty string.
        assertEquals("http://h/a", AudioItem.normalizeUri(" http://h/a/ "));
        assertEquals("", AudioItem.normalizeUri(null));
    }
}
