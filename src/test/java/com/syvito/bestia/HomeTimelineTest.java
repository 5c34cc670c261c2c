package com.syvito.bestia;

import static org.junit.Assert.assertEquals;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class HomeTimelineTest {
	@Rule
	public final Host host = new Host();

	/**
	 * Mentions, home and Logs: a followed account's statuses show newest first, a page of 100, and a
	 * pull from the end loads the older page; a mention shows under Mentions, its deletion under Logs,
	 * and a pull from the start of Mentions reloads it.
	 */
	@Test
	public void tabsAndTheirPages() throws Exception {
		Twitter bob = host.account("bob", "Web");
		host.account("alice", "Web").createFriendship("bob");
		// 105 posts plus the mention make 106 statuses: the first page of 100 holds the mention
		// and posts 104 down to 6.
		for (int i = 0; i < 105; i++) {
			bob.updateStatus("post " + i);
		}
		bob.updateStatus("@alice hi");
		TimelineActivity timeline = host.start("alice");
		StatusListAdapter home = timeline.globals.tweets_timeline;
		assertEquals(100, home.getCount());
		assertEquals("@alice hi", home.getItem(0).status.getText());
		assertEquals("post 104", home.getItem(1).status.getText());
		assertEquals(1, timeline.globals.tweets_mention.getCount());
		assertEquals("@alice hi", timeline.globals.tweets_mention.getItem(0).status.getText());

		Host.pull(timeline.lv_timeline, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> home.getCount() == 106);
		// The older page adds the last 6, ending with post 0 at index 105.
		assertEquals("post 0", home.getItem(105).status.getText());

		assertEquals("Mentions", timeline.viewPager.getAdapter().getPageTitle(0));
		assertEquals("Logs", timeline.viewPager.getAdapter().getPageTitle(2));
		// Tab 2 is Logs.
		timeline.pagerTabStrip.getChildAt(2).performClick();
		assertEquals(2, timeline.viewPager.getCurrentItem());
		// Item 0 is the mention. Its deletion goes to Logs, and Mentions keeps it until the pull
		// from the start reloads and drops it.
		bob.destroyStatus(home.getItem(0).status.getId());
		Host.waitUntil(() -> timeline.globals.tweets_response.getCount() == 1);
		assertEquals("@alice hi", timeline.globals.tweets_response.getItem(0).status.getText());
		assertEquals(1, timeline.globals.tweets_mention.getCount());
		Host.pull(timeline.lv_mentions, PullToRefreshBase.Mode.PULL_FROM_START);
		Host.waitUntil(() -> timeline.globals.tweets_mention.getCount() == 0);
	}
}
