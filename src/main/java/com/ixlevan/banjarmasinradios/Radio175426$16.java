package com.ixlevan.banjarmasinradios;

/**
 * Fills the track info from a metadata lookup. Null info leaves artist, album and year empty. The
 * title and description always come from the item.
 */
final class Radio175426$16 implements InfoCallback {

    Radio175426$16(Radio175426 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
        return;
    }
	final Radio175426 this$0;
	final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.trackInfoTitle = item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
     else
         {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Runs only after every field is set. showingTrackInfo is set before the UI refresh, so
        // the refresh sees it.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
        return;
    }
}
