package com.belvotor.lagupadiband;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view and its toolbar with the
 * screen's title, offers the way up to a parent screen, reports the screen to analytics, and
 * tells the screen its toolbar colours once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** How long after the start the banner is loaded again, so it can use the final layout. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the theme of a screen has a word in its name, such as "material".
     */
    public static class ThemeChecker {
        public boolean isTheme(Context context, String word) {
            try {
                int theme = context instanceof android.app.Activity
                        ? context.getPackageManager().getActivityInfo(((android.app.Activity) context).getComponentName(), 0).getThemeResource()
                        : context.getApplicationInfo().theme;
                return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(word.toLowerCase());
            } catch (PackageManager.NameNotFoundException | android.content.res.Resources.NotFoundException e) {
                return false;
            }
        }
    }

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * color is the toolbar's colour and textColor the colour of text on it; -1 is none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || (isParentReachable() && getParentIntent() != null));
        }
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The screen is built by now, so it can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Runs once, a moment after the start; the screen loads its banner here. Called early, it
     * takes the place of the delayed run.
     */
    public void onDelayedAdLoad() {
        adHandler.removeCallbacks(delayedAdLoad);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends the screen's own menu building; show is whether the menu is shown at all.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** The first parent screen other than this one, or null when there is none. */
    private Intent getParentIntent() {
        for (String name : getParentClassNamesArray()) {
            String className = getPackageName() + "." + name;
            if (!className.equals(getClass().getName())) {
                return new Intent().setComponent(new ComponentName(this, className));
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent();
            if (parent != null && isParentReachable()) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
