/*
 * Status values for a playlist manager's file work. Because the names are stored, renaming a
 * constant stops it matching names already saved.
 */
package com.mivorio.dev640835.app671516;

/**
 * Where a playlist manager stands with its playlist file: loading it, expanding the playlist from
 * its track arrays, or saving it. The names are stored in the manager's preferences.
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
