/*
 * Drives the timeline's options menu and hardware keys as alice: adding and switching accounts,
 * the menu's launches and dialogs, and what the back, search, volume and camera keys do. The menu
 * helper returns the intent that the item started, and answer presses a button on the dialog the
 * item opened.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuAndKeysTest {
	@Rule
	public final Host host = new Host();
	TimelineActivity timeline;

	@Before
	public void setUp() throws Exception {
		timeline = host.start("alice");
	}

	private Intent menu(int id) {
		shadowOf(timeline).clickMenuItem(id);
		// Returns null when the item started nothing.
		return shadowOf(timeline).getNextStartedActivity();
	}

	private AlertDialog answer(int id, int button) {
		shadowOf(timeline).clickMenuItem(id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		return dialog;
	}

	/** An account added from the settings can be switched to: the timeline restarts as it. */
	@Test
	public void switchAccount() throws Exception {
		SettingsActivity settings = Host.build(menu(R.id.settings));
		Preference addAccount = settings.findPreference("add_account");
		addAccount.getOnPreferenceClickListener().onPreferenceClick(addAccount);
		TwitterAuthActivity add = Host.next(settings);
		host.signIn(add, "bob");
		Host.waitUntil(add::isFinishing);
		SharedPreferences twitter_settings = timeline.getSharedPreferences("Twitter_settings", Context.MODE_PRIVATE);
		// alice from setUp plus bob make two stored accounts.
		assertEquals(2, twitter_settings.getInt("accounts_count", 0));

		shadowOf(timeline).clickMenuItem(R.id.select_account);
		// Items follow the order in which the accounts were added, so item 1 is bob; choosing it
		// finishes this timeline and starts a new one as bob.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(timeline.isFinishing());
		assertEquals("@bob", twitter_settings.getString("default_account_screen_name", null));
		TimelineActivity bob = Host.next(timeline);
		Host.waitUntil(() -> !bob.loading);
		assertEquals("bob", bob.globals.my_twitter_screen_name);
		assertEquals("@bob", bob.viewPager.getAdapter().getPageTitle(1));
	}

	/** My profile, opinion, follow developer (only when that account exists), about and exit. */
	@Test
	public void optionsMenu() throws Exception {
		assertEquals("alice", menu(R.id.open_my_profile).getStringExtra("screen_name"));
		assertEquals("@sample_dev ", menu(R.id.send_opinion).getStringExtra("WORD"));
		assertEquals(SearchActivity.class.getName(), menu(R.id.menu_search).getComponent().getClassName());
		// Following fails until the sample_dev account exists; after that it succeeds and the
		// friendship shows up.
		answer(R.id.follow_atomi, DialogInterface.BUTTON_POSITIVE);
		Host.waitUntil(() -> "失敗しました".equals(ShadowToast.getTextOfLatestToast()));
		host.account("sample_dev", "Web");
		answer(R.id.follow_atomi, DialogInterface.BUTTON_POSITIVE);
		Host.waitUntil(() -> "成功しました".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.account("sample_dev", "Web").showFriendship("alice", "sample_dev").isSourceFollowingTarget());
		assertTrue(shadowOf(answer(R.id.help, DialogInterface.BUTTON_POSITIVE)).getMessage().toString().startsWith("Version:1.0"));
		shadowOf(timeline).clickMenuItem(R.id.exit);
		assertTrue(timeline.isFinishing());
	}

	/** Back leaves multi-reply, then quick post, and is refused under returnkey_disable; search, volume and camera keys. */
	@Test
	public void keys() {
		KeyEvent any = new KeyEvent(KeyEvent.ACTION_DOWN, 0);
		shadowOf(timeline).clickMenuItem(R.id.multi_reply);
		// The post button pressed with long_tap set leaves the quick post box visible, as asserted
		// below.
		timeline.long_tap = true;
		timeline.findViewById(R.id.post).performClick();
		// Back undoes one thing per press: first multi-reply, then the quick post box, and only
		// after that would it leave.
		timeline.onKeyDown(KeyEvent.KEYCODE_BACK, any);
		assertFalse(timeline.multi_reply);
		assertEquals(View.VISIBLE, timeline.globals.quick_post.getVisibility());
		timeline.onKeyDown(KeyEvent.KEYCODE_BACK, any);
		assertEquals(View.GONE, timeline.globals.quick_post.getVisibility());
		SharedPreferences settings = timeline.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		settings.edit().putBoolean("returnkey_disable", true).commit();
		// Under returnkey_disable the final back shows a toast and the timeline stays open.
		timeline.onKeyDown(KeyEvent.KEYCODE_BACK, any);
		assertEquals("戻るキーでは終了しません", ShadowToast.getTextOfLatestToast());
		assertFalse(timeline.isFinishing());

		timeline.onKeyDown(KeyEvent.KEYCODE_SEARCH, any);
		assertEquals(SearchActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Volume up sets nosleep and keeps the screen on, a second press only reports that it is
		// already on, and volume down clears both.
		timeline.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, any);
		assertTrue(settings.getBoolean("nosleep", false));
		assertEquals(keepOn, timeline.getWindow().getAttributes().flags & keepOn);
		timeline.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, any);
		assertEquals("既にスリープは無効です", ShadowToast.getTextOfLatestToast());
		timeline.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, any);
		assertEquals(0, timeline.getWindow().getAttributes().flags & keepOn);
		assertFalse(settings.getBoolean("nosleep", true));

		// A held camera key starts one compose screen with the camera extra; repeated presses
		// start nothing until the key is released.
		timeline.onKeyDown(KeyEvent.KEYCODE_CAMERA, any);
		timeline.onKeyDown(KeyEvent.KEYCODE_CAMERA, any);
		assertTrue(shadowOf(timeline).getNextStartedActivity().getBooleanExtra("camera", false));
		assertEquals(null, shadowOf(timeline).getNextStartedActivity());
		timeline.onKeyUp(KeyEvent.KEYCODE_CAMERA, any);
		timeline.onKeyDown(KeyEvent.KEYCODE_CAMERA, any);
		assertTrue(shadowOf(timeline).getNextStartedActivity().getBooleanExtra("camera", false));
	}
}
