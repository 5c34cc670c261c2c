/*
 * Edits one mute string in the "Settings" preferences, chosen by the intent's "type" extra. Type
 * 0, the default, loads and saves "mute_screen_name", and type 1 does the same for
 * "mute_client_name". Apply saves the field's text as is and closes the activity.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MuteActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mute);

		SharedPreferences settings=getSharedPreferences("Settings", MODE_PRIVATE);
		final SharedPreferences.Editor editor=settings.edit();
		Button apply=(Button)findViewById(R.id.mute_apply);
		final EditText mute=(EditText)findViewById(R.id.mute_text);
		// Any other type leaves the field as laid out; Apply then commits with nothing changed and
		// still closes.
		switch(getIntent().getIntExtra("type",0)){
			case 0:
				mute.setText(settings.getString("mute_screen_name",""));
				break;
			case 1:
				mute.setText(settings.getString("mute_client_name",""));
				break;
		}
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(getIntent().getIntExtra("type",0)){
					case 0:
						editor.putString("mute_screen_name",mute.getText().toString());
						break;
					case 1:
						editor.putString("mute_client_name",mute.getText().toString());
						break;
				}
				editor.commit();
				MuteActivity.this.finish();
			}
		});
	}
}
