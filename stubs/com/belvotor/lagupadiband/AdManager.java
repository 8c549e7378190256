package com.belvotor.lagupadiband;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which has no host here: it serves no ads. A banner request leaves
 * the ad area empty and hidden, and is counted, so that the app runs as it would with no ad to show.
 */
public final class AdManager {
    private static int bannerRequests;

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        bannerRequests++;
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Forgets the banners asked for, as the ad service does when the screen comes back. */
    public static void reset() {
        bannerRequests = 0;
    }

    static int getBannerRequests() {
        return bannerRequests;
    }
}
