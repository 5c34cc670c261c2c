/*
 * Tests the sign-in flow through Host. The first test starts alice's timeline and checks what
 * sign-in left in the accounts table and in Twitter_settings, the page title and the connection
 * toast. The second signs the same account in again through a new TwitterAuthActivity and expects
 * an error, a cancelled result and an unchanged account count.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Rule
	public final Host host = new Host();

	/** A first start signs the new account in: it lands in table accounts as the default, and the timeline starts. */
	@Test
	public void newAccountBecomesTheDefaultAndTheTimelineStarts() throws Exception {
		TimelineActivity timeline = host.start("alice");
		SharedPreferences twitter_settings = timeline.getSharedPreferences("Twitter_settings", Context.MODE_PRIVATE);
		// getAccounts returns screen names in row 0 and ids as strings in row 1, in the same
		// order.
		String[][] accounts = Common.getAccounts(timeline, twitter_settings);
		assertArrayEquals(new String[]{"@alice"}, accounts[0]);
		assertEquals(accounts[1][0], twitter_settings.getString("default_account", null));
		// The stored default id must match the user id that Globals holds after sign-in.
		assertEquals(String.valueOf(timeline.globals.my_twitter_id), accounts[1][0]);
		assertEquals(1, twitter_settings.getInt("accounts_count", 0));
		// Page 1 of the timeline's pager carries the account's name.
		assertEquals("@alice", timeline.viewPager.getAdapter().getPageTitle(1));
		Host.waitUntil(() -> "接続しました".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The same account signed in again: the error shows and the sign-in ends cancelled, not as a success. */
	@Test
	public void anAccountAddedTwiceEndsCancelled() throws Exception {
		TimelineActivity timeline = host.start("alice");
		// Clearing the toasts means the showedToast checks below see only what the second sign-in
		// produced.
		ShadowToast.reset();
		TwitterAuthActivity auth = Robolectric.buildActivity(TwitterAuthActivity.class).setup().get();
		host.signIn(auth, "alice");
		Host.waitUntil(() -> auth.isFinishing() && ShadowToast.showedToast("何かがおかしいです"));
		// The sleep and the always-true wait give any late callback time to run, so a success
		// toast or a changed result would show up before the assertions.
		Thread.sleep(300);
		Host.waitUntil(() -> true);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		assertFalse(ShadowToast.showedToast("認証完了"));
		// The duplicate sign-in must not add an account, so the count stays at 1.
		assertEquals(1, timeline.getSharedPreferences("Twitter_settings", Context.MODE_PRIVATE).getInt("accounts_count", 0));
	}
}
