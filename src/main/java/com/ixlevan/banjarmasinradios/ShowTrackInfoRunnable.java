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
        // TrackInfoLoadedCallback, it calls prepareInfoDialog() before setting the fields.
        this.activity.removeDialog(3);
        this.activity.stopInfoLoading();
        this.activity.prepareInfoDialog();
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoName = "";
        this.activity.infoDescription = "";
        this.activity.infoDetails = "";
        this.activity.infoNote = "";
        this.activity.infoItemDescription = this.audioItem.description;
        this.activity.updateInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
