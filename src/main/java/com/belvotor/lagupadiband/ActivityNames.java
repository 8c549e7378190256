package com.belvotor.lagupadiband;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in activity_000_classes. Each screen's title is the
 * string named after its class with "_activity_title" added.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
