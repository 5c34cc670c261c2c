/*
 * The start command (see README): the Twitter stand-in comes up, the accounts named in -Dposts
 * ("name: text" separated by ";") sign in through its API, are followed by -Dscreen_name and post
 * their texts, then TimelineActivity starts under Robolectric, signs screen_name in through the
 * browser page and loads; what the screen shows is printed.
 */
package com.syvito.bestia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.before();
		String screenName = System.getProperty("screen_name", "sample_user");
		Twitter me = host.account(screenName, "Web");
		for (String post : System.getProperty("posts", "").split(";")) {
			int colon = post.indexOf(':');
			if (colon < 0) continue;
			String name = post.substring(0, colon).trim();
			host.account(name, "Web").updateStatus(post.substring(colon + 1).trim());
			me.createFriendship(name);
		}
		TimelineActivity timeline = host.start(screenName);
		Host.waitUntil(() -> timeline.lv_timeline != null);
		StatusListAdapter[] lists = {timeline.globals.tweets_mention, timeline.globals.tweets_timeline, timeline.globals.tweets_response};
		for (int page = 0; page < 3; page++) {
			System.out.println("== " + timeline.viewPager.getAdapter().getPageTitle(page));
			for (int row = 0; lists[page] != null && row < lists[page].getCount(); row++) {
				System.out.println("  " + Host.text(lists[page].getView(row, null, null)));
			}
		}
		host.close();
		host.standIn.stop();
	}
}
