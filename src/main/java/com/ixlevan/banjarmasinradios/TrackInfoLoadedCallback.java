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
        // Removes dialog 3 and stops info loading before the info fields are filled in.
        this.activity.removeDialog(3);
        this.activity.stopInfoLoading();
        this.activity.infoTitle = this.audioItem.title;
        // A null trackInfo yields empty strings, so no values are left over from a previous track.
        if (trackInfo != null) {
            this.activity.infoName = trackInfo.name;
            this.activity.infoDescription = trackInfo.description;
            this.activity.infoDetails = trackInfo.details;
        } else {
            this.activity.infoName = "";
            this.activity.infoDescription = "";
            this.activity.infoDetails = "";
        }
        // The fields are all assigned before updateInfoDialog() and showDialog(2).
        this.activity.infoNote = "";
        this.activity.infoItemDescription = this.audioItem.description;
        this.activity.updateInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
