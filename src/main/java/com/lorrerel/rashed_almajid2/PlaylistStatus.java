/*
 * The states come in groups: three in progress, then the outcomes of success, error and
 * cancellation for loading, expanding and saving.
 */
package com.lorrerel.rashed_almajid2;

/**
 * What a PlaylistManager is doing or last did with its playlist; stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
