/*
 * Plays tracks through the screen Audio480384 and AudioService running in a ServiceHost against
 * the stub radio, and checks what the screen shows. ready() starts the screen, waits for its four
 * rows and the player's playlist, then lays the list out so rows can be clicked; tapRow() and
 * contextItem() drive the rows, and findViewById drives the controls. Tests then wait with
 * runUntil for the player's state and read the titles, times, row typefaces, toasts and share
 * intents that follow. Several tests rely on state carried between screens, such as playback modes
 * and the playing row surviving a restart.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @BeforeClass
    public static void radio() throws Exception {
        ServiceHost.startRadio();
    }

    /** The screen started, its playlist shown and the player bound. */
    static Audio480384 ready(ServiceHost host, Intent launch) {
        Audio480384 activity = launch != null ? Robolectric.buildActivity(Audio480384.class, launch).setup().get() : ScreenTest.launch(host).get();
        assertTrue(host.runUntil(() -> ScreenTest.rows(activity) == 4 && host.service(AudioService.class).getPlaylist() != null, 10000));
        layOut(activity);
        return activity;
    }

    /**
     * Measuring and laying out at a fixed 480 by 800 makes the list create its row views, so
     * getChildAt can reach them.
     */
    static void layOut(Audio480384 activity) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 800);
    }

    static String text(Audio480384 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The list is laid out again before the click, because rows may have been rebuilt since the
     * last layout; the tap must have the player playing within 5000 ms.
     */
    static void tapRow(ServiceHost host, Audio480384 activity, int row) {
        layOut(activity);
        activity.recyclerView.getChildAt(row).performClick();
        assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
    }

    /**
     * The item id carries the row position and the group selects the action, matching how
     * onContextItemSelected is called in these tests.
     */
    static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // A duration of 125000 ms gives the seek bar maximum checked below and the total time
        // "2:05", since 125 s is 2 minutes and 5 seconds.
        ServiceHost host = new ServiceHost(125000, "never");
        Audio480384 activity = ready(host, null);
        tapRow(host, activity, 1);
        AudioService service = host.service(AudioService.class);
        assertEquals("Evening Rain", service.getNowPlayingText());
        assertEquals("Evening Rain", text(activity, R.id.track_title));
        assertEquals(125000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("2:05", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        layOut(activity);
        TextView current = activity.recyclerView.getChildAt(1).findViewById(R.id.row_title);
        TextView other = activity.recyclerView.getChildAt(0).findViewById(R.id.row_title);
        // The playing row's title is bold; the other row's typeface may be null, which counts as
        // not bold.
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(0, other.getTypeface() == null ? 0 : other.getTypeface().getStyle() & Typeface.BOLD);
        // After 1500 ms the current time reads about one second, so it starts with "0:0" but has
        // moved past "0:00".
        host.runFor(1500);
        assertTrue(text(activity, R.id.time_current).startsWith("0:0"));
        assertNotEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void playPauseSeekStopAndPreviousNext() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = ready(host, null);
        AudioService service = host.service(AudioService.class);
        tapRow(host, activity, 0);

        activity.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(service::isPaused, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // A paused time must blink: it goes invisible, then visible again, each within 3000 ms.
        boolean hidden = host.runUntil(() -> time.getVisibility() == View.INVISIBLE, 3000);
        boolean shownAgain = host.runUntil(() -> time.getVisibility() == View.VISIBLE, 3000);
        assertTrue("the paused time blinks", hidden && shownAgain);

        activity.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(service::isPlaying, 5000));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Acts as a user drag of the seek bar to 30000 ms; the player must reach that position and
        // the time must read "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertTrue(host.runUntil(() -> service.getCurrentPosition() >= 30000, 3000));
        assertEquals("0:30", text(activity, R.id.time_current));

        activity.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1, 5000));
        activity.findViewById(R.id.prev).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0, 5000));

        // Stopping must show the play button again and reset the time to "0:00".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertTrue(host.runUntil(service::isStopped, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheListWhenThisPlaylistIsNotPlaying() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = ready(host, null);
        // The player is given another playlist, so next and previous only move the screen's own
        // index: 1 to 2, then back twice to 0, while the player stays stopped.
        Playlist other = new Playlist();
        other.id = "another";
        host.service(AudioService.class).setPlaylist(other);
        Playlist mine = Audio480384_PlaylistManager.getCurrentPlaylist();
        mine.setCurrentIndex(1);
        activity.findViewById(R.id.next).performClick();
        assertEquals(2, mine.getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertEquals(0, mine.getCurrentIndex());
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void theEndOfATrackAdvancesByThePlaylistsRules() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = ready(host, null);
        AudioService service = host.service(AudioService.class);
        tapRow(host, activity, 3);
        // Calling onCompletion directly stands for the end of a track; row 3 is the last of four,
        // so with repeat off the player stops.
        service.onCompletion(null);
        assertTrue("OFF stops after the last track", service.isStopped());

        // With single repeat the last track starts again and the index stays 3.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(host, activity, 3);
        service.onCompletion(null);
        assertTrue(host.runUntil(service::isPlaying, 5000));
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        // With repeat all, the end of the last track wraps to index 0.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        service.onCompletion(null);
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0, 5000));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        Playlist playlist = service.getPlaylist();
        // The expected next track is the one after the current in shuffleOrder, wrapping: a
        // current track at position 3 of 4 gives (3 + 1) % 4 = 0, the first entry.
        int position = playlist.shuffleOrder.indexOf(playlist.getCurrentIndex());
        int expected = playlist.shuffleOrder.get((position + 1) % playlist.size());
        service.onCompletion(null);
        assertTrue(host.runUntil(() -> service.isPlaying() && playlist.getCurrentIndex() == expected, 5000));
    }

    @Test
    public void shuffleAndRepeatChangeBothPlaylistsShowAndSurviveARestart() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = ready(host, null);
        AudioService service = host.service(AudioService.class);
        android.widget.ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        android.widget.ImageView play = activity.findViewById(R.id.play);
        // The shuffle indicator is tinted unlike the play button while off and like it once on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each click moves repeat on by one mode: off to single, to all, and, after the restart
        // below, back to off.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A restarted screen must check the shuffle and repeat menu items to match the modes set
        // above.
        Audio480384 restarted = ready(host, null);
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(restarted);
        restarted.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        restarted.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        restarted.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextWithTheRemoteUri() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = ready(host, null);
        // Artist and album set on item 2 show up in the shared text as "Listening to title
        // (artist, album) uri".
        AudioItem remote = Audio480384_PlaylistManager.getCurrentPlaylist().getItem(2);
        remote.artist = "Ann";
        remote.album = "Live";
        // Group 4 on row 2 shares that row; the same text must follow from the options menu once
        // the row is playing.
        activity.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Remote Song (Ann, Live) http://127.0.0.1:8765/files/remote_song.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(host, activity, 2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song (Ann, Live) http://127.0.0.1:8765/files/remote_song.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackAndAutoplayFromTheLaunchIntent() {
        ServiceHost host = new ServiceHost();
        // The AutoPlayTrack extra of 2 must start playing row 2, Remote Song, without a tap.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio480384.class).putExtra("AutoPlayTrack", 2);
        Audio480384 activity = ready(host, launch);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.runUntil(service::isPlaying, 5000));
        assertEquals("Remote Song", service.getCurrentItem().title);

        ShadowToast.reset();
        // With a current track, going to it shows no toast; after the index is set to -1 the toast
        // says there is none.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(0, ShadowToast.shownToastCount());
        Audio480384_PlaylistManager.getCurrentPlaylist().setCurrentIndex(-1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopeningTheScreenWhileATrackPlaysKeepsItsRow() {
        ServiceHost host = new ServiceHost();
        org.robolectric.android.controller.ActivityController<Audio480384> screen = ScreenTest.launch(host);
        assertTrue(host.runUntil(() -> ScreenTest.rows(screen.get()) == 4, 10000));
        tapRow(host, screen.get(), 2);
        // The screen is destroyed while row 2 plays; the reopened screen must still mark row 2
        // bold and treat it as current.
        screen.pause().stop().destroy();
        host.pump();
        Audio480384 reopened = ready(host, null);
        AudioService service = host.service(AudioService.class);
        host.runFor(200);
        layOut(reopened);
        TextView current = reopened.recyclerView.getChildAt(2).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle() & Typeface.BOLD);
        ShadowToast.reset();
        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(0, ShadowToast.shownToastCount());
        // Next from row 2 must reach the following track, Padi Radio Loop, so the player still
        // follows the playlist after the reopen.
        reopened.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && "Padi Radio Loop".equals(service.getCurrentItem().title), 5000));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // The host is given REMOTE as its second argument, and tapping the row holding that URI
        // must end in the error title and a stopped player.
        ServiceHost host = new ServiceHost(60000, "http://127.0.0.1:8765/files/remote_song.wav");
        Audio480384 activity = ready(host, null);
        layOut(activity);
        activity.recyclerView.getChildAt(2).performClick();
        assertTrue(host.runUntil(() -> text(activity, R.id.track_title).equals("Unable to play Remote Song"), 5000));
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        ServiceHost host = new ServiceHost();
        // The sample playlist is saved under the id the PLAY intent names, with a pending intent
        // that loads that file, so the service must load the playlist before it can play index 1.
        Playlist saved = PlaylistTest.sample(host.app);
        saved.id = "Audio480384/playlist_0";
        new Playlist.Serializer(saved).write(host.app, "Audio480384_playlist.json");
        Intent play = new Intent("com.belvotor.lagupadiband.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.belvotor.lagupadiband.extra.TRACK_INDEX", 1)
                .putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.belvotor.lagupadiband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio480384_PlaylistManager.createLoadIntent(host.app, "Audio480384_playlist.json"), 0));
        host.app.startService(play);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.runUntil(service::isPlaying, 10000));
        assertEquals("Evening Rain", service.getCurrentItem().title);
        assertEquals(saved.id, service.getPlaylist().id);
    }

    @Test
    public void nowPlayingMenuPausesAndStopsOnlyTheCurrentTrack() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = ready(host, null);
        AudioService service = host.service(AudioService.class);
        // Group 14 on row 0 plays it; groups 16 and 17 on row 1, which is not current, must leave
        // it playing, while on row 0 they pause and then stop it.
        activity.onContextItemSelected(contextItem(14, 0));
        assertTrue(host.runUntil(service::isPlaying, 5000));
        activity.onContextItemSelected(contextItem(16, 1));
        activity.onContextItemSelected(contextItem(17, 1));
        host.runFor(100);
        assertTrue(service.isPlaying());
        activity.onContextItemSelected(contextItem(16, 0));
        assertTrue(host.runUntil(service::isPaused, 5000));
        activity.onContextItemSelected(contextItem(17, 0));
        assertTrue(host.runUntil(service::isStopped, 5000));
    }

    @Test
    public void nowPlayingTextAndUnknownTimes() {
        ServiceHost host = new ServiceHost();
        // Tags in brackets follow the title, here artist and year; a track without tags shows its
        // title alone. Position and duration read -1 in this setup.
        Playlist playlist = PlaylistTest.sample(host.app);
        AudioItem song = playlist.getItem(0);
        song.artist = "Ann";
        song.year = "1999";
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        service.play(0);
        assertEquals("Morning Field (Ann, 1999)", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        service.play(1);
        assertEquals("Evening Rain", service.getNowPlayingText());
    }
}
