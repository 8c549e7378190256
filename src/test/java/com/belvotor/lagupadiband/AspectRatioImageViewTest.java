/*
 * Checks, under Robolectric, how AspectRatioImageView sizes itself from a drawable that reports
 * 200 by 100 pixels. Each test builds a fresh view with view(), measures it against AT_MOST bounds
 * and reads the measured size. The first test uses the view's own bound alone; the second adds an
 * ancestor whose size caps the view through ratio attributes, then removes the ancestor's id.
 */
package com.belvotor.lagupadiband;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The view always gets adjust "width|height". Extra attributes come in pairs, a decimal
     * attribute id followed by its value, read two at a time, so extra must hold an even count.
     */
    private static AspectRatioImageView view(String... extra) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height");
        for (int i = 0; i < extra.length; i += 2) {
            builder.addAttribute(Integer.parseInt(extra[i]), extra[i + 1]);
        }
        AttributeSet attributes = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        // The 200 by 100 intrinsic size gives a 2:1 ratio, so each expected height below is half
        // the expected width.
        Drawable drawable = new ColorDrawable(0xFF000000) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST lets the view choose any size up to the bound rather than being forced to it.
     */
    private static int spec(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void bothSidesFollowTheDrawablesRatio() {
        AspectRatioImageView view = view();
        // Width takes the full 300; the 2:1 ratio then gives 300 / 2 = 150 for the height.
        view.measure(spec(300), spec(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // A list row or a vertical scroll leaves the height unbounded.
        view.measure(spec(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorCapTakesTheSmallerBound() {
        // parentViewId names music_controls as the ancestor to follow, and both ratios of 0.5 take
        // half of its size.
        AspectRatioImageView view = view(String.valueOf(R.attr.parentViewId), "@id/music_controls",
                String.valueOf(R.attr.widthRatio), "0.5", String.valueOf(R.attr.heightRatio), "0.5");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.music_controls);
        // Half of the ancestor's 400 is 200, which is smaller than the 300 bound, so width is 200
        // and the 2:1 ratio gives height 100.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(spec(300), spec(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window, an id that no ancestor carries leaves the view at its own bound.
        ancestor.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        view.measure(spec(300), spec(300));
        assertEquals(300, view.getMeasuredWidth());
    }
}
