/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track information
 * could not be fetched.
 */
package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

final class ShowInfoFailedRunnable implements Runnable {
    final Radio175428 activity;

    ShowInfoFailedRunnable(Radio175428 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
