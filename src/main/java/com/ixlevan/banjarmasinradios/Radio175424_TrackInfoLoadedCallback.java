/*
 * Callback given to a track-info lookup for one AudioItem. When the result arrives, it combines
 * the item's own title and description with any artist, album and year read from tags, and
 * presents them in dialog 2.
 */
package com.ixlevan.banjarmasinradios;

final class Radio175424_TrackInfoLoadedCallback implements InfoCallback {
    final Radio175424 radio;
    final AudioItem item;

    Radio175424_TrackInfoLoadedCallback(Radio175424 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Closes dialog 3, refills every track field, then shows dialog 2. A null trackInfo blanks
     * artist, album and year so no earlier values remain.
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        // Title and description always come from the AudioItem, never from the tags.
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Tag values are copied as given, so a null artist in trackInfo stays null here.
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
