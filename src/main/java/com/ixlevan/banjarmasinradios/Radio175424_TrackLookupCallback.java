/*
 * Receives the outcome of a StreamInfoTask lookup for one AudioItem. Success hands the item and
 * the resolved stream to the screen's showTrackInfo, and failure at most records the error page.
 */
package com.ixlevan.banjarmasinradios;

final class Radio175424_TrackLookupCallback implements StreamInfoTask.Callback {
    final Radio175424 radio;
    final AudioItem item;

    Radio175424_TrackLookupCallback(Radio175424 radio,
            AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows track info for this item together with the resolved stream.
     */
    @Override
    public final void onResolved(final ResolvedItem stream) {
        radio.showTrackInfo(item, stream);
    }

    @Override
    public final void onError(final String errorPage, final int httpResponseCode) {
        // Only codes -3 and -1 record the error page in lastBadPage. Other codes are ignored.
        if (httpResponseCode == -3
                || httpResponseCode == -1) {
            radio.lastBadPage = errorPage;
        }
    }
}
