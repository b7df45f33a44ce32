/*
 * Connects a StreamInfoTask to the activity for one item: a resolved status goes to showTrackInfo
 * with that item, and two failure codes leave their value in lastBadHtml.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Handles the stream-info lookup for one item. Resolved info is shown for that item.
 */
final class Radio175426_TrackLookupCallback implements StreamInfoTask.Callback {

    Radio175426_TrackLookupCallback(Radio175426 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        return;
    }
	final Radio175426 radio;
	final AudioItem item;

    @Override
    public final void onResolved(ResolvedItem info) {
        // StreamInfoTask also calls this after a failure, passing the shared ResolvedItem.empty().
        radio.showTrackInfo(item, info);
        return;
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the HTML on the activity. All other codes drop it.
        if ((resultCode == -3) || (resultCode == -1)) {
            radio.lastBadHtml = html;
        }
        return;
    }
}
