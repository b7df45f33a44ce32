/*
 * A Runnable that keeps a reference to its Radio175424 screen, so the failure feedback can run
 * later against that screen.
 */
package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

final class Radio175424_ShowInfoFailedRunnable implements Runnable {
    final Radio175424 radio;

    Radio175424_ShowInfoFailedRunnable(Radio175424 radio) {
        this.radio = radio;
    }

    /**
     * Closes dialog 3 and shows a long toast in place of track info.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
