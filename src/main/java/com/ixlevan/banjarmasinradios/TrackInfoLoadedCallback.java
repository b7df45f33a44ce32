/*
 * Callback that takes looked-up metadata for one audio item and shows it in the activity's
 * track-info dialog 2, after first closing dialog 3 and cancelling the pending request.
 */
package com.ixlevan.banjarmasinradios;

final class TrackInfoLoadedCallback implements InfoCallback {
    final AudioItem audioItem;
    final Radio175428 activity;

    TrackInfoLoadedCallback(Radio175428 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog: artist, album and year fall back to empty strings,
        // while title and description come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The fields are all assigned before updateTrackInfoViews() and showDialog(2).
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and before showDialog(2), unlike
        // ShowTrackInfoRunnable, which calls it before filling the fields.
        this.activity.refreshTrackInfoViews();
        this.activity.showDialog(2);
    }
}
