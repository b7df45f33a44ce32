/*
 * Takes the result of a track metadata lookup for one item and copies it into the activity's
 * trackInfo fields, then opens dialog 2. Dialog 3 is removed and cancelTrackInfoRequest runs
 * before any field is written, and the Shoutcast text is emptied whatever the lookup gave.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Fills the track info from a metadata lookup. Null info leaves artist, album and year empty. The
 * title and description always come from the item.
 */
final class Radio175426_TrackInfoLoadedCallback implements InfoCallback {

    Radio175426_TrackInfoLoadedCallback(Radio175426 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
        return;
    }
	final Radio175426 radio;
	final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // A TrackInfo from TrackInfo.read never holds null fields: that method returns null only
        // when all three tags are missing, and "" for a single missing one.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
     else
         {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs only after every field is set. showingTrackInfo is set before the UI refresh, so
        // the refresh sees it.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
        return;
    }
}
