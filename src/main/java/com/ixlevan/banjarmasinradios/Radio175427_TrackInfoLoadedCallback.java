/*
 * Turns the result of a track metadata lookup for one item into the owner's trackInfo fields and
 * opens dialog 2. Title and description always come from the item; artist, album and year come
 * from the lookup.
 */
package com.ixlevan.banjarmasinradios;

final class Radio175427_TrackInfoLoadedCallback implements InfoCallback {

	private final AudioItem item;
	private final Radio175427 owner;
	
	Radio175427_TrackInfoLoadedCallback(Radio175427 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();

		owner.trackInfoTitle = item.title;
		// A null info still shows dialog 2, with artist, album and year cleared to empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// The flag is set after updateTrackInfoViews and before refreshTrackInfoViews, so only the
		// refresh runs with it true.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}


}
