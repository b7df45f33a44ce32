/*
 * Single-method callback through which a track-info lookup delivers its TrackInfo result.
 */
package com.ixlevan.banjarmasinradios;

interface InfoCallback
{
	// Called on the UI thread; info is null when no tags could be read.
	void onInfoLoaded(TrackInfo info);
}
