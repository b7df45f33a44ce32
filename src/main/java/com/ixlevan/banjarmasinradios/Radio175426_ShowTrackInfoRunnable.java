/*
 * Opens dialog 2 for one item without any metadata lookup. It writes the activity's trackInfo
 * fields directly, so artist, album, year and Shoutcast text all become empty strings.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Shows only the item's title and description, with no metadata. As in the lookup callback, the
 * UI is refreshed once the fields are filled and the flag is set.
 */
final class Radio175426_ShowTrackInfoRunnable implements Runnable {

    Radio175426_ShowTrackInfoRunnable(Radio175426 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        return;
    }
	final Radio175426 radio;
	final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // updateTrackInfoViews runs while showingTrackInfo still holds its earlier value; only
        // refreshTrackInfoViews and showDialog(2) come after the change.
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
        return;
    }
}
