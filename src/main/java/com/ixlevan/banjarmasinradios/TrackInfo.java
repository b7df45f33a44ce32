/*
 * Carries three tag strings read from a MediaMetadataRetriever. read returns null when all three
 * are missing, and the track-info callbacks show that as empty fields.
 */
package com.ixlevan.banjarmasinradios;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a packaged or remote file. A missing tag is "".
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	// Reads the tags of the retriever's source; null when it has none of them.
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Only all three missing gives null; e.g. an artist with no album or year gives
		// TrackInfo(artist, "", "").
		if (artist == null && album == null && year == null)
			return null;
		return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, year == null ? "" : year);
	}
}
