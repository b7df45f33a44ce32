/*
 * Plain public fields whose only logic is a field-by-field copy. copyMetadataTo overwrites every
 * field of the target, nulls and zeros included, so it must run before the target sets any of
 * these fields itself.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Metadata the playlist managers carry from the seed playlist (Playlist) through the expander
 * (Playlist.PlaylistBuilder) onto the expanded playlist.
 */
abstract class PlaylistMetadata
{
	public String baseUrl;
	public String rootPath;
	public String extension;
	public int trackCount;
	public String description;
	public String author;
	public String genre;
	public String artworkUrl;
	public String language;
	public String country;
	public long lastUpdated;
	public String remoteUrl;
	public String localFile;
	public String remoteImageUrl;
	public boolean hasArtists;
	public boolean artistsAreGroups;
	public boolean artistsAsArtistName;
	public boolean artistsAreChannels;
	public String metadata;
	public String settings;
	public String options;
	public String extras;
	public String imageUrl;
	public String link;

	/**
	 * Copies references, not contents; strings are immutable, so the target cannot change the
	 * source through them. A field added to this class carries over only if it is also added here.
	 */
	void copyMetadataTo(PlaylistMetadata to)
	{
		to.baseUrl = baseUrl;
		to.rootPath = rootPath;
		to.extension = extension;
		to.trackCount = trackCount;
		to.description = description;
		to.author = author;
		to.genre = genre;
		to.artworkUrl = artworkUrl;
		to.language = language;
		to.country = country;
		to.lastUpdated = lastUpdated;
		to.remoteUrl = remoteUrl;
		to.localFile = localFile;
		to.remoteImageUrl = remoteImageUrl;
		to.hasArtists = hasArtists;
		to.artistsAreGroups = artistsAreGroups;
		to.artistsAsArtistName = artistsAsArtistName;
		to.artistsAreChannels = artistsAreChannels;
		to.metadata = metadata;
		to.settings = settings;
		to.options = options;
		to.extras = extras;
		to.imageUrl = imageUrl;
		to.link = link;
	}
}
