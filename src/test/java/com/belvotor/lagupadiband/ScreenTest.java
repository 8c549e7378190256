/*
 * Checks the main screen's toolbar title and its list of four track rows once the playlist
 * arrives; the launch and rows helpers are also used by PlaylistTest to open the screen and wait
 * on its rows.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @BeforeClass
    public static void radio() throws Exception {
        ServiceHost.startRadio();
    }

    static ActivityController<Audio480384> launch(ServiceHost host) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio480384.class);
        // Opens with a launcher intent and runs setup, then calls host.pump before the controller
        // is returned.
        ActivityController<Audio480384> screen = Robolectric.buildActivity(Audio480384.class, launcher).setup();
        host.pump();
        return screen;
    }

    static int rows(Audio480384 activity) {
        RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
        // Returns 0 while no adapter is set, so waits on the row count can run before the list is
        // filled.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Test
    public void startsWithTitleAndOneRowPerTrack() {
        ServiceHost host = new ServiceHost();
        Audio480384 activity = launch(host).get();
        assertTrue(host.runUntil(() -> rows(activity) == 4, 10000));
        assertEquals("Lagu Padi Band", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.recyclerView;
        // The list is measured and laid out by hand so its child rows exist for getChildAt; child
        // 3 is the last of the four.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Morning Field", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Padi Radio Loop", ((TextView) list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
    }
}
