/*
 * The constant names are what gets stored and broadcast, so renaming one breaks values already
 * saved.
 */
package com.miritix.drtumi;

/**
 * Where a playlist manager stands with its last load, expand or save request; the name is stored
 * in preferences and sent with the manager's broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
