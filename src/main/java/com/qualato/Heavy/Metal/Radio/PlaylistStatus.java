/*
 * Values come in groups for loading, expanding and saving, each with an in-progress value followed
 * by its outcomes. Radio164673 acts on EXPANDED, SAVED and ERROR_EXPANDING.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Where a station's PlaylistManager stands: stored under STATUS in its preferences and sent as the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	/** A saved playlist was loaded within its max age. */
	FRESH,
	/** A saved playlist was found but is older than the max age (or dated in the future). */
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
