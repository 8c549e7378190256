package com.belvotor.lagupadiband;

/**
 * Where the playlist manager's last LOAD, EXPAND or SAVE stands. The manager stores the name in
 * its shared preferences, so renaming a constant loses a stored status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
