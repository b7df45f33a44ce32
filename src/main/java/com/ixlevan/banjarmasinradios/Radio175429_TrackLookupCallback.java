/*
 * Links one item's StreamInfoTask lookup back to the activity: the status is forwarded, and the
 * failure value is kept for two codes.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Callback that forwards a resolved stream to showTrackInfo together with the item it was
 * requested for.
 */
final class Radio175429_TrackLookupCallback implements StreamInfoTask.Callback
{

    @Override
    public final void onResolved(ResolvedItem info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * From StreamInfoTask, text is the queried stream URI; -1 comes from a reply that is not valid
     * HTTP and -3 from a 200 page that did not parse.
     */
    @Override
    public final void onError(String text, int errorCode) {
        // Only error codes -3 and -1 record the text.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = text;
    }

    final Radio175429 radio;
    final AudioItem item;

    Radio175429_TrackLookupCallback(Radio175429 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
