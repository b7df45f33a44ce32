/*
 * Removes dialog 3 on the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlevan.banjarmasinradios;

import android.widget.Toast;

final class RadioInfoErrorTask implements Runnable {
	final Radio175425 owner;
	
	RadioInfoErrorTask(final Radio175425 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
