/*
 * Fills the screen's track-info fields from the AudioItem alone, with no fetched tags, and opens
 * dialog 2.
 */
package com.ixlevan.banjarmasinradios;

final class Radio175424_ShowTrackInfoRunnable implements Runnable {
    final Radio175424 radio;
    final AudioItem item;

    Radio175424_ShowTrackInfoRunnable(Radio175424 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with artist, album, year and Shoutcast blank.
     * Dialog 3 is closed first.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        // Here refreshTrackInfoViews runs before the fields are filled and updateTrackInfoViews
        // after them. The loaded-info callback calls refresh only after update.
        radio.refreshTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist
                = radio.trackInfoAlbum
                = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
