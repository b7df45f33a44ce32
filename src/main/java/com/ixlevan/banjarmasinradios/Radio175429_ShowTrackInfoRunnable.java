/*
 * Fills the activity's trackInfo fields from one item alone, with no metadata lookup, then marks
 * info as showing and opens dialog 2.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other field blank.
 */
final class Radio175429_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        // This refresh runs while the fields still hold their previous values and before the flag
        // is set; updateTrackInfoViews is the only view call that runs after the new values are
        // in.
        radio.refreshTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio175429 radio;
    final AudioItem item;

    Radio175429_ShowTrackInfoRunnable(Radio175429 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
