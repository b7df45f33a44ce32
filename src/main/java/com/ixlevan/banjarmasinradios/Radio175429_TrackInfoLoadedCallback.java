/*
 * Applies the outcome of a track metadata lookup for one item to the activity. Dialog 3 goes and
 * cancelTrackInfoRequest runs. The trackInfo fields are then refilled from the item and the
 * lookup, and dialog 2 opens once both view calls have run.
 */
package com.ixlevan.banjarmasinradios;

/**
 * Callback for track info. A null info still shows the dialog, with artist, album and year left
 * blank.
 */
final class Radio175429_TrackInfoLoadedCallback
    implements InfoCallback
{

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the state reset before the fields are refilled. That way no
        // values from a previous track remain when dialog 2 opens.
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // A TrackInfo built by TrackInfo.read holds "" rather than null for a missing tag, so
        // either branch leaves these fields non-null.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This callback never fills the Shoutcast text; it is emptied whatever the lookup
        // returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The fields and the flag are set before showDialog so the dialog is built from current
        // values.
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }

    final Radio175429 radio;
    final AudioItem item;

    Radio175429_TrackInfoLoadedCallback(Radio175429 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
