/*
 * Checks the track info dialog that a row's context menu opens, against what the app reads: the
 * radio's 7.html page for the live station in row 3, tags from a media retriever for the asset and
 * remote rows, and the parser of that page. Each test builds a new ServiceHost, readies the screen
 * through PlaybackTest, opens the info through trackInfo, then reads the dialog's visible fields
 * and the last analytics event. Tests that need a server other than the radio point row 3 at a
 * loopback socket of their own.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The radio is started once and kept on ServiceHost.PORT, so later classes that call
     * startRadio reuse it.
     */
    @BeforeClass
    public static void radio() throws Exception {
        ServiceHost.startRadio();
    }

    /** Opens the track info of a row, as its context menu does, and waits for the info dialog. */
    private static Dialog trackInfo(ServiceHost host, Audio480384 activity, int row) {
        activity.onContextItemSelected(PlaybackTest.contextItem(6, row));
        // A progress dialog can be the latest dialog while the info is fetched; requiring
        // title_text makes the wait pass only once the info dialog itself is up.
        assertTrue(host.runUntil(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives null for a view that is not VISIBLE, so assertNull on it means the field is hidden,
     * not empty.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The analytics list keeps every event since the run began and is never cleared, so only the
     * newest event says what this test did; an empty list throws here.
     */
    private static String lastEvent() {
        List<String> events = Analytics.getEvents();
        return events.get(events.size() - 1);
    }

    /**
     * Rewrites row 3's uri in place; a new ServiceHost sets the current playlist to null, so the
     * change does not reach the next test.
     */
    private static AudioItem station(String uri) {
        AudioItem item = Audio480384_PlaylistManager.getCurrentPlaylist().getItem(3);
        item.uri = uri;
        return item;
    }

    @Test
    public void aLiveStreamShowsTheSongAndTheListenerFiguresOfItsServer() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = PlaybackTest.ready(host, null);
        // Reading one byte proves the radio counted this listener: streamTo raises its count
        // before it writes any byte, giving the expected "Listeners: 1".
        try (Socket listener = new Socket("127.0.0.1", ServiceHost.PORT)) {
            listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
            assertTrue(listener.getInputStream().read() != -1);
            Dialog dialog = trackInfo(host, activity, 3);
            // Both the title and the song line come from the radio, whose page reports its own
            // name as the song title.
            assertEquals("Padi Radio Loop\n\nPadi Radio Loop", shown(dialog, R.id.title_text));
            // Max 32 and 64 kbps are the figures startRadio passes to RadioServer.
            assertEquals("Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                    shown(dialog, R.id.shoutcast_text));
            assertNull(shown(dialog, R.id.artist_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
            assertEquals("The live station.", shown(dialog, R.id.description_text));
            assertEquals("Audio/Show Track Info/Valid 7.html", lastEvent());
        }
    }

    @Test
    public void anUnreadableStatusPageShowsTheTitleOnlyAndIsNotFetchedAgain() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = PlaybackTest.ready(host, null);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port; each connection is accepted and closed at once, so the app
        // gets no status page and requests counts the fetches tried.
        try (ServerSocket down = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                try {
                    while (true) {
                        down.accept().close();
                        requests.incrementAndGet();
                    }
                } catch (Exception closed) {
                    // The test is over.
                }
            });
            closer.start();
            AudioItem item = station("http://127.0.0.1:" + down.getLocalPort() + "/");
            Dialog dialog = trackInfo(host, activity, 3);
            assertEquals("Padi Radio Loop", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
            // The app remembers the address whose page it could not read.
            assertEquals(item.uri, activity.lastBadHtml);
            assertEquals("Audio/Show Track Info/Invalid 7.html", lastEvent());
            int fetched = requests.get();
            assertTrue(fetched > 0);

            dialog.dismiss();
            // Reset by hand so that the wait in trackInfo needs the second open to set it again.
            activity.showingTrackInfo = false;
            trackInfo(host, activity, 3);
            // Gives a late fetch time to be counted before the count is compared.
            host.runFor(200);
            assertEquals(fetched, requests.get());
            assertEquals("Audio/Show Track Info/Invalid 7.html", lastEvent());
        }
    }

    @Test
    public void anAssetTrackShowsTheTagsItsFileHolds() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = PlaybackTest.ready(host, null);
        try (AssetFileDescriptor file = host.app.getAssets().openFd("audio/track1.wav")) {
            // ServiceHost names an asset's descriptor "asset@" plus its start offset, so this key
            // matches the source the app's retriever is given for track1.wav.
            DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Padi Sample Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Field Recordings");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        Dialog dialog = trackInfo(host, activity, 0);
        assertEquals("Morning Field", shown(dialog, R.id.title_text));
        assertEquals("Padi Sample Band", shown(dialog, R.id.artist_text));
        assertEquals("Field Recordings", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("A short tone recorded for the sample playlist.", shown(dialog, R.id.description_text));
        assertEquals("Audio/Show Track Info/MediaMetadata", lastEvent());
    }

    @Test
    public void aMissingAssetShowsTheTitleAndAnUnreadableFileTellsSo() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = PlaybackTest.ready(host, null);
        // openFd fails for a file not in the assets, which the event label records.
        Audio480384_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "missing.wav";
        Dialog dialog = trackInfo(host, activity, 1);
        assertEquals("Evening Rain", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("Audio/Show Track Info/Error (AssetFileDescriptor)", lastEvent());

        String remote = Audio480384_PlaylistManager.getCurrentPlaylist().getUri(2);
        // The key is the uri with an empty header map; the retriever throws for it, and the app
        // answers with a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new java.util.HashMap<>()), new IllegalArgumentException("unreadable"));
        activity.onContextItemSelected(PlaybackTest.contextItem(6, 2));
        assertTrue(host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void cancelOnTheProgressDialogCancelsTheTask() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = PlaybackTest.ready(host, null);
        // This socket is never accepted on: a connection waits in its backlog of 5 with no answer,
        // so the info task stays running until cancelled.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            station("http://127.0.0.1:" + silent.getLocalPort() + "/");
            activity.onContextItemSelected(PlaybackTest.contextItem(6, 3));
            // One pump starts the task and shows its progress dialog, which is then the latest
            // dialog.
            host.pump();
            TrackInfoTaskBase<?> task = activity.infoTask;
            assertNotNull(task);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.runFor(300);
            assertTrue(task.isCancelled());
            // Cancelling must also clear the task, the pending row and the showing flag, or the
            // next open would be refused or shown twice.
            assertNull(activity.infoTask);
            assertNull(activity.pendingTrackInfoItem);
            assertFalse(activity.showingTrackInfo);
        }
    }

    @Test
    public void statusPageParser() {
        // The seven fields are current, status, peak, max, unique, bitrate and title; the title
        // takes everything after the sixth comma, commas included.
        StreamInfo info = StreamInfo.parse("<html><body>3,1,7,50,2,128,Song, with a comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getSongTitle());
        // A body with no comma-separated figures, or with figures that are not numbers, parses to
        // null.
        assertNull(StreamInfo.parse("<html><body>Not found</body></html>"));
        assertNull(StreamInfo.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
        assertEquals("", StreamInfo.empty().getSongTitle());
    }
}
