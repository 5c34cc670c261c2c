/*
 * Shows the view stored in Globals.notify_view as a dialog that can appear over the lock screen;
 * the Close button finishes it.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class NotifyDialogActivity extends Activity {
	Globals globals;
	long my_notify_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_dialog);
		Button close=(Button) findViewById(R.id.button_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotifyDialogActivity.this.finish();
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
		globals=(Globals)getApplication();
		// Set on every resume; the flags let the window show while the device is locked and
		// dismiss a non-secure keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		);
		LinearLayout notify_dialog=(LinearLayout)findViewById(R.id.notify_dialog);
		// Cleared first so that only the current notify view is shown, not one more copy per
		// resume.
		notify_dialog.removeAllViews();
		notify_dialog.addView(globals.notify_view);
	}

}
