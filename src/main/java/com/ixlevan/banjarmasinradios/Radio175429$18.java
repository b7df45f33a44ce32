package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

final class Radio175429$18
    implements Runnable
{

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio175429 radio;

    Radio175429$18(Radio175429 r) {
        this.radio = r;
    }
}
