/*
 * Tests the timeline's quick-post field through Host. Host creates the accounts and starts alice's
 * timeline, and then the post button is clicked with TimelineActivity.long_tap set to choose
 * between opening the field and posting from it. The assertions read Globals.quick_post and
 * Globals.tweets_timeline. Host.waitUntil is used wherever a post lands on the list only after
 * background work.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class QuickPostTest {
	@Rule
	public final Host host = new Host();

	/**
	 * The flag is set before the click, so the same performClick counts as a long press when
	 * longTap is true and as a plain tap otherwise.
	 */
	private static void postButton(TimelineActivity timeline, boolean longTap) {
		timeline.long_tap = longTap;
		timeline.findViewById(R.id.post).performClick();
	}

	/**
	 * A long press opens quick post and a tap posts and closes it (quick_jikkyou keeps it open);
	 * a right tap on a row starts a quick reply that answers that status, a retweet's original.
	 */
	@Test
	public void quickPostAndQuickReply() throws Exception {
		Twitter bob = host.account("bob", "Web");
		Twitter carol = host.account("carol", "Web");
		Twitter alice = host.account("alice", "Web");
		// Alice follows carol but not bob, so bob's "hello" reaches her home timeline only through
		// carol's retweet of it.
		alice.createFriendship("carol");
		Status hello = bob.updateStatus("hello");
		carol.retweetStatus(hello.getId());
		TimelineActivity timeline = host.start("alice");
		Globals globals = timeline.globals;

		postButton(timeline, true);
		assertEquals(View.VISIBLE, globals.quick_post.getVisibility());
		// A post with an empty field is refused with a toast, and the field stays open for another
		// try.
		postButton(timeline, false);
		assertEquals("文字数がおかしいです", ShadowToast.getTextOfLatestToast());
		globals.quick_post.setText("first");
		postButton(timeline, false);
		assertEquals(View.GONE, globals.quick_post.getVisibility());
		// The count is 2 because the list holds carol's retweet and the new "first", with the
		// newest at index 0.
		Host.waitUntil(() -> globals.tweets_timeline.getCount() == 2);
		assertEquals("first", globals.tweets_timeline.getItem(0).status.getText());

		// With quick_jikkyou on, posting keeps the field visible and only empties it, as the
		// checks after the next post show.
		timeline.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("quick_jikkyou", true).commit();
		postButton(timeline, true);
		// Row 1 is now the retweet because "first" took row 0; a tap at 0.9 of the width starts a
		// reply to bob, the retweeted author, not to carol.
		Host.tap(timeline, timeline.lv_timeline, 1, 0.9f, false);
		assertEquals("@bob ", globals.quick_post.getText().toString());
		globals.quick_post.append("thanks");
		postButton(timeline, false);
		assertEquals(View.VISIBLE, globals.quick_post.getVisibility());
		assertEquals("", globals.quick_post.getText().toString());
		Host.waitUntil(() -> globals.tweets_timeline.getCount() == 3);
		Status reply = bob.getMentionsTimeline(new Paging()).get(0);
		assertEquals("@bob thanks", reply.getText());
		// The reply is tied to bob's original status, not to carol's retweet of it.
		assertEquals(hello.getId(), reply.getInReplyToStatusId());
	}
}
