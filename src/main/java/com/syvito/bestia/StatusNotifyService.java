package com.syvito.bestia;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.LinearLayout;

/**
 * Bound by TimelineActivity; shows an event over the lock screen through NotifyDialogActivity.
 */
public class StatusNotifyService extends Service {

	private final IBinder binder = new MyServiceLocalBinder();

	public class MyServiceLocalBinder extends Binder {
		/**
		 * A local binder: a caller in the same process gets the service object itself.
		 */
		StatusNotifyService getService() {
			return StatusNotifyService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The view goes to the dialog through the globals, as a view can't travel in an Intent.
	 */
	public void statusNotify(LinearLayout view) {
		((Globals) getApplication()).notify_view = view;
		Intent intent = new Intent(this, NotifyDialogActivity.class);
		// A service has no task of its own, so starting an activity from it needs NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
