/*
 * Builds a three-status reply chain (bob's "one", alice's "two" replying to it, and bob's "three"
 * replying to "two"), opens the conversation from the status menu of the newest row, and checks
 * the chain's order and that a row tap opens a profile.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	@Rule
	public final Host host = new Host();

	/** The menu's conversation row shows a chain of three replies, newest first, and its rows take taps. */
	@Test
	public void replyChainOfThreeInOrder() throws Exception {
		Twitter bob = host.account("bob", "Web");
		Twitter alice = host.account("alice", "Web");
		alice.createFriendship("bob");
		Status one = bob.updateStatus("one");
		Status two = alice.updateStatus(new StatusUpdate("@bob two").inReplyToStatusId(one.getId()));
		bob.updateStatus(new StatusUpdate("@alice three").inReplyToStatusId(two.getId()));
		TimelineActivity timeline = host.start("alice");

		Host.tap(timeline, timeline.lv_timeline, 0, 0.5f, false);
		StatusMenuActivity menu = Host.next(timeline);
		Host.touch(menu, "会話を追う");
		ConversationActivity conversation = Host.next(menu);
		StatusListAdapter rows = conversation.tweets;
		// Rows arrive from a background loader, so the test waits for all three before reading
		// them.
		Host.waitUntil(() -> rows.getCount() == 3);
		assertEquals("@alice three", rows.getItem(0).status.getText());
		assertEquals("@bob two", rows.getItem(1).status.getText());
		assertEquals("one", rows.getItem(2).status.getText());
		assertEquals(4, rows.getItem(2).location);

		// Row 2 is bob's "one"; this tap starts an activity whose screen_name extra is bob.
		Host.tap(conversation, conversation.findViewById(R.id.lv_timeline), 2, 0.1f, false);
		assertEquals("bob", shadowOf(conversation).getNextStartedActivity().getStringExtra("screen_name"));
	}
}
