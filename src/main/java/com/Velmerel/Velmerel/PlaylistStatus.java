/*
 * Values group by job: loading, expanding and saving. Renaming a constant changes its stored and
 * broadcast text.
 */
package com.Velmerel.Velmerel;

// Status of a playlist manager's last job, stored and broadcast by name().
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
