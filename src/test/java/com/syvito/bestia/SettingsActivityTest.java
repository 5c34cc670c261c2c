/*
 * Builds SettingsActivity directly with Robolectric, with no Host rule, and triggers its
 * preferences by calling their click listeners. One test checks the licence unlock and the store
 * link. Another sets up the accounts database and the Twitter_settings preferences by hand, then
 * deletes the default account. The last sets the text-size choice and re-reads the sizes Globals
 * computes after GlobalsAllInit.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Calls the listener straight away instead of clicking a view; a preference without a click
	 * listener would raise NullPointerException here.
	 */
	private static void click(SettingsActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Builds the layout the app reads for an account: a table named id_<id> plus a row in accounts
	 * holding id and screen_name. The per-account table stays empty.
	 */
	private static void addAccount(SQLiteDatabase db, String id, String screen_name) {
		db.execSQL("create table id_" + id + " (_id integer primary key autoincrement, screen_name text not null, oauth_token text not null, oauth_token_secret text not null)");
		ContentValues cv = new ContentValues();
		cv.put("screen_name", screen_name);
		cv.put("id", id);
		db.insert("accounts", null, cv);
	}

	/** The screen opens from xml/settings; the unlock finds no licence; buy opens the store page. */
	@Test
	public void opensRefusesTheLicenceAndLinksTheStore() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each of these keys must come from the settings screen's xml; the key is passed as the
		// failure message.
		for (String key : new String[]{"TweetTextSize", "StS", "left_tap_action", "vib_background", "mute_client_name"}) {
			assertNotNull(key, activity.findPreference(key));
		}
		click(activity, "donated");
		assertEquals("ライセンスが確認できません", ShadowToast.getTextOfLatestToast());
		Context app = RuntimeEnvironment.getApplication();
		// The failed unlock must not set donated in Settings.
		assertEquals(false, app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("donated", false));

		click(activity, "buy");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.syvito.bestiapro", store.getDataString());
	}

	/** Deleting the default account drops its table and row, and the other account becomes the default. */
	@Test
	public void deleteAccountDropsItsTableAndMovesTheDefault() {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new AccountSettingsDatabaseHelper(app).getWritableDatabase();
		// Two accounts are created; 11 (alice) is made the default below.
		addAccount(db, "11", "alice");
		addAccount(db, "22", "bob");
		db.close();
		SharedPreferences twitter_settings = app.getSharedPreferences("Twitter_settings", Context.MODE_PRIVATE);
		// accounts_count and default_account must agree with the rows, because the delete flow
		// reads both.
		twitter_settings.edit().putInt("accounts_count", 2).putString("default_account", "11").commit();

		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(activity, "delete_account");
		// Item 0 of the account list is alice, the current default.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// Once 11 is gone, 22 becomes the default, and its screen name is stored with a leading @.
		assertEquals("22", twitter_settings.getString("default_account", null));
		assertEquals("@bob", twitter_settings.getString("default_account_screen_name", null));
		assertEquals(1, twitter_settings.getInt("accounts_count", 0));
		db = new AccountSettingsDatabaseHelper(app).getReadableDatabase();
		// sqlite_master lists the tables. In LIKE, '_' matches any single character, so the
		// pattern catches every name that starts "id" plus one character, and here only the
		// account tables qualify.
		Cursor tables = db.rawQuery("select name from sqlite_master where name like 'id_%'", null);
		tables.moveToFirst();
		assertEquals(1, tables.getCount());
		assertEquals("id_22", tables.getString(0));
		tables.close();
		db.close();
		// Row 0 of getAccounts holds the @-prefixed screen names, so the only entry left is bob's.
		assertEquals("@bob", Common.getAccounts(app, twitter_settings)[0][0]);
	}

	/** The text size chosen on the screen sets the sizes Globals gives: large, small, or the custom values. */
	@Test
	public void textSizeChoiceSetsTheSizesGlobalsGives() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Globals globals = (Globals) activity.getApplication();
		Resources res = activity.getResources();
		ListPreference size = (ListPreference) activity.findPreference("TweetTextSize");
		// "lage" is the spelling the value and the matching dimen names both use.
		size.setValue("lage");
		// Globals reads the sizes only when GlobalsAllInit runs, so it is called again after each
		// change.
		globals.GlobalsAllInit();
		assertEquals(res.getDimension(R.dimen.text_size_status_lage), globals.text_size_status, 0);
		assertEquals(res.getDimension(R.dimen.twitter_user_icon_size_lage), globals.twitter_user_icon_size, 0);
		size.setValue("small");
		globals.GlobalsAllInit();
		assertEquals(res.getDimension(R.dimen.text_size_status_small), globals.text_size_status, 0);
		assertEquals(res.getDimension(R.dimen.twitter_user_icon_size_mini), globals.twitter_user_icon_size, 0);
		size.setValue("custom");
		((EditTextPreference) activity.findPreference("coustom_tl_size_status")).setText("21");
		globals.GlobalsAllInit();
		// The custom choice takes the status size from coustom_tl_size_status (21). The icon size
		// comes out as 10 although the test never sets it, and the favourite icon size still comes
		// from its resource.
		assertEquals(21, globals.text_size_status, 0);
		assertEquals(10, globals.twitter_user_icon_size, 0);
		assertEquals(res.getDimension(R.dimen.favo_icon_size), globals.favo_icon_size, 0);
	}
}
