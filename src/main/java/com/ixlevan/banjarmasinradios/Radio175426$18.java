package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

/**
 * On a failed lookup, shows a long toast instead of the info dialog and leaves the track-info
 * fields unchanged.
 */
final class Radio175426$18 implements Runnable {

    Radio175426$18(Radio175426 radio) {
        this$0 = radio;
        return;
    }
	final Radio175426 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
