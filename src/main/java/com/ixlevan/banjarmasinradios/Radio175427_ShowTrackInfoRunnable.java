/*
 * Opens dialog 2 for an item using only its own title and description, with no metadata lookup,
 * after dialog 3 is taken down and cancelTrackInfoRequest has run.
 */
package com.ixlevan.banjarmasinradios;

final class Radio175427_ShowTrackInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Radio175427 owner;
	
	Radio175427_ShowTrackInfoRunnable(Radio175427 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		// Here the view is prepared before the fields are set, not after refresh as in Radio175427_TrackInfoLoadedCallback.
		owner.refreshTrackInfoViews();

		owner.trackInfoTitle = item.title;
		// Only title and description come from the item; every other field is cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Both view calls have already run when this flag turns true, and no refresh follows
		// before dialog 2 opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}


}
