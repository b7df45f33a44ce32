/*
 * Handles a failed track-info lookup on the activity it was built for: it takes dialog 3 down and
 * shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

/**
 * On a failed lookup, shows a long toast instead of the info dialog and leaves the track-info
 * fields unchanged.
 */
final class Radio175426_ShowInfoFailedRunnable implements Runnable {

    Radio175426_ShowInfoFailedRunnable(Radio175426 radio) {
        this.radio = radio;
        return;
    }
	final Radio175426 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
