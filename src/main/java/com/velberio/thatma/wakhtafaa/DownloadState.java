/*
 * Saved maps store these by name, so the constants may be reordered but not renamed.
 */
package com.velberio.thatma.wakhtafaa;

/**
 * Where one cached uri stands. STATUS_CHANGE broadcasts carry these names.
 */
public enum DownloadState
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
