package com.belvotor.lagupadiband;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which has no host here: it serves no ads. A banner request leaves
 * the ad area empty and hidden, so that the app runs as it would with no ad to show.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The ad service forgets its banners here when the screen comes back; this one never holds a
     * banner, so there is nothing to forget.
     */
    public static void reset() {
    }
}
