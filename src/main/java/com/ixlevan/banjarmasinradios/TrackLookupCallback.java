package com.ixlevan.banjarmasinradios;

final class TrackLookupCallback implements StreamInfoTask.Callback {
    final AudioItem audioItem;
    final Radio175428 activity;

    TrackLookupCallback(Radio175428 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ResolvedItem resolvedItem) {
        // Hands the activity the resolved result together with the item it was requested for.
        this.activity.showTrackInfo(this.audioItem, resolvedItem);
    }

    @Override
    public final void onError(String badUrl, int code) {
        // Only codes -3 and -1 store the queried stream URI on the activity; other codes are dropped.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = badUrl;
        }
    }
}
