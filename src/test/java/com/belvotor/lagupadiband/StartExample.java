package com.belvotor.lagupadiband;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app. The radio stand-in runs, the screen is started as the
 * launcher starts it, its services and main looper run, and what it shows is printed and drawn to
 * target/screen.png. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        ServiceHost.startRadio();
        ServiceHost host = new ServiceHost();
        Audio480384 screen = ScreenTest.launch(host).get();
        host.runUntil(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() > 0, 15000);
        host.runFor(300);
        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Window drawn to target/screen.png");
    }
}
