/*
 * Reports a failed track-info lookup on the given activity. Dialog 3 comes down and a long
 * unable_to_get_track_info toast appears; no trackInfo field changes.
 */
package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

final class Radio175429_ShowInfoFailedRunnable
    implements Runnable
{

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is dismissed before the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio175429 radio;

    Radio175429_ShowInfoFailedRunnable(Radio175429 radio) {
        this.radio = radio;
    }
}
