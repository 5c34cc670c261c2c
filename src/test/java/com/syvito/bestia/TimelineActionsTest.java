/*
 * Tests taps on home-timeline rows and the multi-reply mode. setUp makes alice follow bob and
 * carol, who each post once, and starts alice's timeline. Host.tap takes a horizontal position
 * (0.1 left, 0.5 centre, 0.9 right) and a long-press flag. Each action is checked through the next
 * started Intent, a toast or the account state on the service. Settings changes made halfway
 * through (nounfavo, right_tap_action, StS) alter later taps.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class TimelineActionsTest {
	@Rule
	public final Host host = new Host();
	Twitter alice;
	Status fromBob;
	Status fromCarol;
	TimelineActivity timeline;

	@Before
	public void setUp() throws Exception {
		Twitter bob = host.account("bob", "Web");
		Twitter carol = host.account("carol", "Web");
		alice = host.account("alice", "Web");
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		// Carol posts last, so her status is row 0 and bob's is row 1.
		fromBob = bob.updateStatus("from bob");
		fromCarol = carol.updateStatus("from carol");
		timeline = host.start("alice");
	}

	/** Multi-reply: two selected rows make one reply that addresses both and answers the first selected. */
	@Test
	public void multiReplyAddressesBothAndAnswersTheFirst() {
		// In multi-reply mode the post button builds one reply from the selected rows; with fewer
		// than two selected it only shows a toast.
		shadowOf(timeline).clickMenuItem(R.id.multi_reply);
		timeline.findViewById(R.id.post).performClick();
		assertEquals("ツイートを2つ以上選択してください", ShadowToast.getTextOfLatestToast());
		// Bob's row is selected first, so his status is the one the reply answers.
		Host.tap(timeline, timeline.lv_timeline, 1, 0.5f, false);
		Host.tap(timeline, timeline.lv_timeline, 0, 0.5f, false);
		assertTrue(timeline.globals.tweets_timeline.getItem(1).is_selected);
		timeline.findViewById(R.id.post).performClick();
		Intent compose = shadowOf(timeline).getNextStartedActivity();
		// The addressees come in selection order after a leading dot, with a trailing space.
		assertEquals(".@bob @carol ", compose.getStringExtra("reply_screen_name"));
		assertEquals(fromBob.getId(), compose.getLongExtra("reply_id", 0));
		// Starting the compose screen clears the selection.
		assertEquals(false, timeline.globals.tweets_timeline.getItem(1).is_selected);
		TweetActivity tweet = Host.build(compose);
		// The compose screen adds one more space after the names it was given.
		assertEquals(".@bob @carol  ", tweet.edit_status.getText().toString());
	}

	/** Row taps by zone with the default actions, and the menu for every touch with StS off. */
	@Test
	public void rowTapsByZone() throws Exception {
		// Default zones: a left tap opens the profile, a right tap replies, a long centre tap
		// sends the text to another app, a long left tap favourites and a long right tap retweets.
		Host.tap(timeline, timeline.lv_timeline, 1, 0.1f, false);
		assertEquals("bob", shadowOf(timeline).getNextStartedActivity().getStringExtra("screen_name"));
		Host.tap(timeline, timeline.lv_timeline, 1, 0.9f, false);
		assertEquals(fromBob.getId(), shadowOf(timeline).getNextStartedActivity().getLongExtra("reply_id", 0));
		Host.tap(timeline, timeline.lv_timeline, 1, 0.5f, true);
		assertEquals("com.product.kanzmrsw.tofubuster.ACTION_SHOW_TEXT", shadowOf(timeline).getNextStartedActivity().getAction());
		Host.tap(timeline, timeline.lv_timeline, 1, 0.1f, true);
		Host.waitUntil(() -> "ふぁぼりました".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(alice.showStatus(fromBob.getId()).isFavorited());
		// Row 0, carol's status, is retweeted, which moves the new retweet to the top and bob's
		// status to row 2.
		Host.tap(timeline, timeline.lv_timeline, 0, 0.9f, true);
		Host.waitUntil(() -> "リツイートしました".equals(ShadowToast.getTextOfLatestToast()));

		SharedPreferences settings = timeline.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		settings.edit().putBoolean("nounfavo", true).commit();
		// Bob's status is already favourited, so with nounfavo on a long left tap is refused with
		// a toast.
		Host.tap(timeline, timeline.lv_timeline, 2, 0.1f, true);
		assertEquals("あんふぁぼは甘え", ShadowToast.getTextOfLatestToast());
		// A right tap set to "nothing" only shows a toast.
		settings.edit().putString("right_tap_action", "nothing").commit();
		Host.tap(timeline, timeline.lv_timeline, 2, 0.9f, false);
		assertEquals("アクション未設定", ShadowToast.getTextOfLatestToast());

		// With StS off every touch opens the menu for the row, whatever its zone. Only that one
		// activity starts, which the final assertNull confirms.
		settings.edit().putBoolean("StS", false).commit();
		Host.tap(timeline, timeline.lv_timeline, 2, 0.1f, true);
		Intent menu = shadowOf(timeline).getNextStartedActivity();
		assertEquals(StatusMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(fromBob.getId(), menu.getLongExtra("StatusId", 0));
		assertNull(shadowOf(timeline).getNextStartedActivity());
	}
}
