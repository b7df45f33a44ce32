/*
 * Shows the track-info dialog using only the item's own title and description. It cancels the
 * pending request, removes dialog 3, and clears the artist, album, year and Shoutcast fields
 * before opening dialog 2.
 */
package com.ixlevan.banjarmasinradios;

final class RadioInfoFallbackTask implements Runnable {
	final Radio175425 owner;
	final AudioItem item;
	
	RadioInfoFallbackTask(final Radio175425 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.refreshTrackInfoViews();
		
		//Fall back to default metadata.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
