/*
 * Opens MuteActivity once per type against preset Settings values. It checks that type 0 shows
 * mute_screen_name and type 1 shows mute_client_name, and that applying the edited text saves it
 * back under the same key and finishes the screen.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MuteActivityTest {

	/** Type 0 edits the muted names, type 1 the muted clients: each loads its own list and saves it back. */
	@Test
	public void eachTypeLoadsAndSavesItsOwnList() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		settings.edit().putString("mute_screen_name", "alice").putString("mute_client_name", "Spam").commit();

		String[] keys = {"mute_screen_name", "mute_client_name"};
		String[] before = {"alice", "Spam"};
		for (int type = 0; type < 2; type++) {
			ActivityController<MuteActivity> controller = Robolectric.buildActivity(MuteActivity.class,
					new Intent(app, MuteActivity.class).putExtra("type", type)).setup();
			MuteActivity activity = controller.get();
			EditText text = activity.findViewById(R.id.mute_text);
			assertEquals(before[type], text.getText().toString());
			// The lists are separated by newlines, so this adds bob as a second entry to each.
			text.setText(before[type] + "\nbob");
			activity.findViewById(R.id.mute_apply).performClick();
			assertTrue(activity.isFinishing());
		}
		assertEquals("alice\nbob", settings.getString("mute_screen_name", ""));
		assertEquals("Spam\nbob", settings.getString("mute_client_name", ""));
	}
}
