/*
 * Builds the settings screen over the "Settings" preference file and wires click handlers onto its
 * entries: opening a store page, setting a donated flag after a package check, launching the
 * account-authorisation and mute screens, and removing accounts. Account removal keeps two stores
 * in step: per-account tables plus the accounts table in the AccountSettingsDatabaseHelper
 * database, and the account count and default account in the "Twitter_settings" preferences.
 * Common.getAccounts supplies parallel arrays, index 0 used as display names and index 1 as ids,
 * so one position means one account in both.
 */
package com.syvito.bestia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	final SharedPreferences settings = getSharedPreferences
				("Settings", MODE_PRIVATE);
    	final SharedPreferences twitter_settings = getSharedPreferences(
				"Twitter_settings", MODE_PRIVATE);
    	
        // Must run before addPreferencesFromResource so the XML entries read and write the same
        // "Settings" file that the settings field reads.
        getPreferenceManager().setSharedPreferencesName("Settings");
        
        addPreferencesFromResource(R.xml.settings);

        PreferenceScreen buy = (PreferenceScreen)findPreference("buy");
        buy.setOnPreferenceClickListener(new OnPreferenceClickListener(){
        	public boolean  onPreferenceClick(Preference preference){
        		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.syvito.bestiapro");
        		// Hands the store URI to whichever app handles ACTION_VIEW.
        		Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(i);
        		return true;
        	}
        });
        
        PreferenceScreen donated = (PreferenceScreen)findPreference("donated");
        donated.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				// Acts only while the donated flag is unset; otherwise it just shows the
				// already-verified toast.
				if (!settings.getBoolean("donated",false)) {
					PackageManager packageManager = getPackageManager();
					boolean steroid_exist;
					try {
						// The companion package counts as present only if it is installed, its
						// label equals the fixed string and it is signed with the same certificate
						// as this app; a missing package lands in the catch and counts as absent.
						ApplicationInfo applicationInfo = packageManager
								.getApplicationInfo("com.syvito.steroid", PackageManager.GET_META_DATA);
						if (applicationInfo.loadLabel(packageManager)
								.equals("野獣先輩のステロイド")
								&& packageManager.checkSignatures(getPackageName(),
										"com.syvito.steroid") == PackageManager.SIGNATURE_MATCH) {
							steroid_exist = true;
						} else {
							steroid_exist = false;
						}
					} catch (NameNotFoundException e) {
						steroid_exist = false;
					}
					
					boolean atomitter_pro;
					try {
						// Same three-part check as above, for the second package.
						ApplicationInfo applicationInfo = packageManager
								.getApplicationInfo("com.syvito.bestiapro", PackageManager.GET_META_DATA);
						if (applicationInfo.loadLabel(packageManager).equals("Bestia Pro")
								&& packageManager.checkSignatures(getPackageName(),
										"com.syvito.bestiapro") == PackageManager.SIGNATURE_MATCH) {
							atomitter_pro = true;
						} else {
							atomitter_pro = false;
						}
					} catch (NameNotFoundException e) {
						atomitter_pro = false;
					}
					
					// Either package is enough; the dialog asks first because confirming wipes
					// every stored account.
					if(steroid_exist || atomitter_pro){
				    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								SettingsActivity.this);
				    	alertDialogBuilder.setTitle("ライセンス認証");
						alertDialogBuilder
							.setMessage("認証完了後、自動的に再起動します。"+
									    "また、アカウント設定が全て初期化されます。"+
									    "よろしいですか？")
							.setPositiveButton("はい",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// The flag is committed before the wipe, so it stays set even
									// if the database step below fails.
									Editor settings_editor_finished = settings.edit();
									settings_editor_finished.putBoolean("donated", true);
									settings_editor_finished.commit();
									
									// Read before anything is deleted, so index 1 still lists
									// every id whose table must be dropped.
									String[][] accounts = Common.getAccounts
											(SettingsActivity.this, twitter_settings);
									try{
										AccountSettingsDatabaseHelper dbHelper = new AccountSettingsDatabaseHelper(SettingsActivity.this);
										SQLiteDatabase db = dbHelper.getWritableDatabase();
										db.beginTransaction();
										try {
											// Each account owns a table named id_ plus its id; all
											// are dropped and the accounts rows deleted in one
											// transaction, so any failure ends without
											// setTransactionSuccessful and endTransaction rolls
											// the whole batch back.
											for(int c=0; c < accounts[1].length; c++){	
												StringBuilder sb_sql = new StringBuilder();
												sb_sql.append("DROP TABLE id_");
												sb_sql.append(accounts[1][c]);
												sb_sql.append(";");
												db.execSQL(sb_sql.toString());
											}
											db.execSQL("DELETE FROM accounts;");
											db.setTransactionSuccessful();
										} catch (Exception e) {
							        		finish();
										} finally {
											db.endTransaction();
										}
										db.close();
									} catch(Exception e){
										Common.nanikaga(SettingsActivity.this);
									}
									
									// Every account was removed above, so reset the account settings
									Editor editor1 = twitter_settings.edit();
									editor1.putInt("accounts_count", 0);
									editor1.remove("default_account");
									editor1.commit();
									Toast.makeText(SettingsActivity.this, "ご購入ありがとうございます", Toast.LENGTH_SHORT).show();
									
									// Returns RESULT_OK with no data to an activity that started
									// this one for a result, then closes.
									setResult(RESULT_OK, null);
									finish();

								}
							});
						alertDialogBuilder.setNegativeButton("いいえ", null);
						alertDialogBuilder.setCancelable(true);
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}else{
						Toast.makeText(SettingsActivity.this, "ライセンスが確認できません", Toast.LENGTH_SHORT).show();
					} 
			
				}else{
					Toast.makeText(SettingsActivity.this, "既に認証済みです", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
        	
        });
        
        
        PreferenceScreen add_account = (PreferenceScreen)findPreference("add_account");
        add_account.setOnPreferenceClickListener(new OnPreferenceClickListener(){
        	public boolean  onPreferenceClick(Preference preference){
        		Intent i = new Intent(getApplicationContext(), TwitterAuthActivity.class);
        		startActivity(i);
        		return true;
        	}
        });
        
        
        PreferenceScreen mute_screen_name = (PreferenceScreen)findPreference("mute_screen_name");
        mute_screen_name.setOnPreferenceClickListener(new OnPreferenceClickListener(){
        	public boolean  onPreferenceClick(Preference preference){
        		Intent i = new Intent(getApplicationContext(), MuteActivity.class);
        		// The type extra tells MuteActivity which list to edit: 0 here, 1 for the
        		// client-name entry below.
        		i.putExtra("type", 0);
        		startActivity(i);
        		return true;
        	}
        });

        PreferenceScreen mute_client_name = (PreferenceScreen)findPreference("mute_client_name");
        mute_client_name.setOnPreferenceClickListener(new OnPreferenceClickListener(){
        	public boolean  onPreferenceClick(Preference preference){
        		Intent i = new Intent(getApplicationContext(), MuteActivity.class);
        		i.putExtra("type", 1);
        		startActivity(i);
        		return true;
        	}
        });
        
        PreferenceScreen delete_account = (PreferenceScreen)findPreference("delete_account");
        delete_account.setOnPreferenceClickListener(new OnPreferenceClickListener(){
        	public boolean onPreferenceClick(Preference preference){
        		// Fetched at click time so the list includes accounts added since the screen
        		// opened.
        		final String[][] accounts = Common.getAccounts
        					(SettingsActivity.this,twitter_settings);
        		
	        	new AlertDialog.Builder(SettingsActivity.this)
				.setTitle("アカウントを選択")
				.setItems(
					accounts[0],
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try{
									AccountSettingsDatabaseHelper dbHelper = new AccountSettingsDatabaseHelper(SettingsActivity.this);
									SQLiteDatabase db = dbHelper.getWritableDatabase();
									db.beginTransaction();
									try {	
										// Drops only the chosen account's table and its row as one
										// transaction; on failure the activity finishes and the
										// rethrown exception reaches the outer catch, which
										// returns before any preference is changed.
										StringBuilder sb_sql = new StringBuilder();
										sb_sql.append("DROP TABLE id_");
										sb_sql.append(accounts[1][which]);
										sb_sql.append(";");
										db.execSQL(sb_sql.toString());

										db.execSQL("DELETE FROM accounts WHERE id=?;",
												new Object[]{accounts[1][which]});
										db.setTransactionSuccessful();
									} catch (Exception e) {
						        		finish();
						        		throw e;
									} finally {
										db.endTransaction();
									}
									db.close();
								} catch(Exception e){
									Common.nanikaga(SettingsActivity.this);
									return;
								}
								
								Editor editor = twitter_settings.edit();
		                		// The count drops by one once the database step has worked.
		                		int accounts_count = twitter_settings.getInt("accounts_count", 0);
		                		editor.putInt("accounts_count", accounts_count -1);
		                		// When the count was 1 the last account is gone and no default
		                		// remains. Otherwise the new default is the first remaining entry:
		                		// with ids [a, b, c], removing index 0 picks b, removing 1 or 2
		                		// picks a.
		                		if( accounts_count == 1 ){
		                			editor.remove("default_account");
		                		} else {
			                		if(which == 0){
			                			editor.putString("default_account", accounts[1][1]);
			                			editor.putString("default_account_screen_name", accounts[0][1]);
			                		} else {
			                			editor.putString("default_account", accounts[1][0]);
			                			editor.putString("default_account_screen_name", accounts[0][0]);
			                		}
		                		}
		                		editor.commit();
		                		Toast.makeText(SettingsActivity.this, "アカウントの認証を解除しました", Toast.LENGTH_SHORT).show();
	                		}
		        
		                }).show();
	        	
	        return true;
        	}
        });
    }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Accepts every change, so values are saved as entered.
		return true;
	}

}
