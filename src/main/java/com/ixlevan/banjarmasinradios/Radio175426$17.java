package com.ixlevan.banjarmasinradios;

/**
 * Shows only the item's title and description, with no metadata. As in the lookup callback, the
 * UI is refreshed once the fields are filled and the flag is set.
 */
final class Radio175426$17 implements Runnable {

    Radio175426$17(Radio175426 radio, AudioItem item) {
        this$0 = radio;
        this.item = item;
        return;
    }
	final Radio175426 this$0;
	final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
        return;
    }
}
