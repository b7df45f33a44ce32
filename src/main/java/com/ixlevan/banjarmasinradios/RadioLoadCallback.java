package com.ixlevan.banjarmasinradios;

final class RadioLoadCallback implements StreamInfoTask.Callback {
	final Radio175425 owner;
	final AudioItem item;
	
	RadioLoadCallback(final Radio175425 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(final ResolvedItem resolvedItem) {
		owner.showTrackInfoDialog(item, resolvedItem);
	}
	
	@Override
	public final void onError(final String badUrl, final int responseCode) {
		// Only response codes -3 and -1 keep the queried stream URI on the owner; other failures are
		// ignored.
		if(responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = badUrl;
		}
	}
}
