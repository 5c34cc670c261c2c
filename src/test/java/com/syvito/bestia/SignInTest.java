package com.syvito.bestia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		String[][] accounts = Common.getAccounts(timeline, twitter_settings);
		assertArrayEquals(new String[]{"@alice"}, accounts[0]);
		assertEquals(accounts[1][0], twitter_settings.getString("default_account", null));
		assertEquals(String.valueOf(timeline.globals.my_twitter_id), accounts[1][0]);
		assertEquals(1, twitter_settings.getInt("accounts_count", 0));
		assertEquals("@alice", timeline.viewPager.getAdapter().getPageTitle(1));
		Host.waitUntil(() -> "接続しました".equals(ShadowToast.getTextOfLatestToast()));
	}
}
