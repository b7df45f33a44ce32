/*
 * Holds one Shoutcast status reading. StreamInfoTask.parse constructs it with the song title and
 * then sets the numeric fields, and a single shared empty instance marks a failed lookup.
 */
package com.ixlevan.banjarmasinradios;

/**
 * A Shoutcast server's status: its listener figures, bitrate and current song.
 */
final class ResolvedItem
{
	// Shared, so callers can tell "no info" with ==.
	private static final ResolvedItem EMPTY = new ResolvedItem("");

	private final String description;
	// Non-zero while the stream is on air.
	int online;
	/**
	 * StreamInfoTask.parse fills these four from the status line's CUR, UNIQUE, PEAK and MAX
	 * fields, in that order.
	 */
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	// In kbps.
	int bitrate;

	ResolvedItem(String description)
	{
		this.description = description;
	}

	/**
	 * Every call returns the same object, and all of its counters are 0.
	 */
	static ResolvedItem empty()
	{
		return EMPTY;
	}

	// The current song title, "" when none.
	String getDescription()
	{
		return description;
	}
}
