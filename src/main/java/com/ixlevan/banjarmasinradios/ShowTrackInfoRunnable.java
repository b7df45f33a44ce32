/*
 * Runnable that closes dialog 3 and cancels the activity's pending track-info request, then fills
 * the track-info fields from one audio item.
 */
package com.ixlevan.banjarmasinradios;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Radio175428 activity;

    ShowTrackInfoRunnable(Radio175428 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. Unlike
        // TrackInfoLoadedCallback, it calls refreshTrackInfoViews() before setting the fields.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.refreshTrackInfoViews();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and Shoutcast are set to empty strings, so values left from an
        // earlier item are not shown with this one.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
