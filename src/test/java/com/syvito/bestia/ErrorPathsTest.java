/*
 * Checks that refusals from the API show up as toasts and leave the lists untouched, and that a
 * first load refused by the rate limit still finishes with usable lists.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {
	@Rule
	public final Host host = new Host();

	/** What the API refuses reaches the user as a toast, and the lists stay as they were. */
	@Test
	public void refusalsShowAndLeaveTheListsAlone() throws Exception {
		Twitter bob = host.account("bob", "Web");
		host.account("alice", "Web").createFriendship("bob");
		bob.updateStatus("hello");
		TimelineActivity timeline = host.start("alice");

		// This long tap on row 0 adds a second row to home; the same tap on row 1 is refused with
		// the retweet failure toast.
		Host.tap(timeline, timeline.lv_timeline, 0, 0.9f, true);
		Host.waitUntil(() -> timeline.globals.tweets_timeline.getCount() == 2);
		Host.tap(timeline, timeline.lv_timeline, 1, 0.9f, true);
		Host.waitUntil(() -> "リツイートに失敗しました".equals(ShadowToast.getTextOfLatestToast()));

		// A long tap at 0.1 favourites row 1; once bob deletes that status, the same tap is
		// refused.
		Host.tap(timeline, timeline.lv_timeline, 1, 0.1f, true);
		Host.waitUntil(() -> "ふぁぼりました".equals(ShadowToast.getTextOfLatestToast()));
		bob.destroyStatus(timeline.globals.tweets_timeline.getItem(1).status.getId());
		Host.tap(timeline, timeline.lv_timeline, 1, 0.1f, true);
		Host.waitUntil(() -> "失敗しました".equals(ShadowToast.getTextOfLatestToast()));

		// After host.standIn is cleared, loading older statuses is refused with the API-limit
		// toast, and home keeps its two rows.
		host.standIn.clear();
		Host.pull(timeline.lv_timeline, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> "多分API切れです".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, timeline.globals.tweets_timeline.getCount());
	}

	/** An initial load refused by the rate limit: the start still ends, and a row tap opens the menu. */
	@Test
	public void aRefusedFirstLoadLeavesTheListsUsable() throws Exception {
		Twitter bob = host.account("bob", "Web");
		Twitter alice = host.account("alice", "Web");
		alice.createFriendship("bob");
		bob.updateStatus("hello");
		// Fifteen mentions calls beforehand make the start's own load hit the rate limit.
		for (int i = 0; i < 15; i++) {
			alice.getMentionsTimeline();
		}
		TimelineActivity timeline = host.start("alice");
		Host.waitUntil(() -> ShadowToast.showedToast("多分API切れです") && timeline.globals.tweets_timeline.getCount() == 1);
		Host.tap(timeline, timeline.lv_timeline, 0, 0.5f, false);
		assertEquals(StatusMenuActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());
	}
}
