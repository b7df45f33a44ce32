/*
 * Receives the metadata lookup result for one item and shows it. It removes dialog 3, cancels the
 * request, and fills the owner's track-info fields from trackInfo, or blanks them when trackInfo
 * is null. It then sets showingTrackInfo, refreshes the views and opens dialog 2.
 */
package com.ixlevan.banjarmasinradios;

final class RadioInfoListener implements InfoCallback {
	final Radio175425 owner;
	final AudioItem item;
	
	RadioInfoListener(final Radio175425 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
		
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The Shoutcast field is always blanked here, whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
