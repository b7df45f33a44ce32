/*
 * Holds only its owner and reports a failed track-info lookup on it with the
 * unable_to_get_track_info text.
 */
package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

final class Radio175427_ShowInfoFailedRunnable implements Runnable {

	private final Radio175427 owner;
	
	Radio175427_ShowInfoFailedRunnable(Radio175427 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Removes dialog 3 and shows a long toast; no track info fields change.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


}
