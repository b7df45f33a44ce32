/*
 * Passes a StreamInfoTask outcome for one item back to the owner: the resolved status goes to
 * showTrackInfo, and the failure value goes to lastBadHtml for two codes.
 */
package com.ixlevan.banjarmasinradios;

final class Radio175427_TrackLookupCallback implements StreamInfoTask.Callback {

	private final AudioItem item;
	private final Radio175427 owner;
	
	Radio175427_TrackLookupCallback(Radio175427 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResolved(ResolvedItem track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public void onError(String html, int status) {
		// Only statuses -3 and -1 store the HTML; any other status leaves lastBadHtml unchanged.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}


}
