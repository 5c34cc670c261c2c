package com.syvito.bestia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the table accounts (screen_name, id), one row per signed-in account in the order they
 * were added; each account's token lives in its own table id_<id>.
 */
public class AccountSettingsDatabaseHelper extends SQLiteOpenHelper {

	public AccountSettingsDatabaseHelper(Context context) {
		super(context, "account_settings.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The autoincrement _id keeps rows in the order accounts were added; getAccounts sorts by
		// it. id is text and is read back as a string.
		db.execSQL("create table accounts (_id integer primary key autoincrement, screen_name text not null, id text not null)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
