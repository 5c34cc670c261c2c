/*
 * Tests SearchActivity, which is reached from the timeline's search menu item. A search fills
 * edit_query and clicks the search button. The results land in search.tweets, and a pull from the
 * end of lv_search loads older ones. The japanese_search setting, switched by the menu, decides
 * whether English-only matches appear. A second test empties host.standIn so that requests are
 * refused, and checks that the dialog and the pull both end.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public final Host host = new Host();

	/**
	 * Each call starts a fresh search with the given query.
	 */
	private static void search(SearchActivity search, String query) {
		search.edit_query.setText(query);
		search.findViewById(R.id.button_search).performClick();
	}

	/** Japanese results only until the menu switches it off; older results on a pull from the end. */
	@Test
	public void japaneseFilterAndOlderResults() throws Exception {
		Twitter bob = host.account("bob", "Web");
		// There are 101 matching Japanese statuses plus one English one, so a first page of 100
		// leaves exactly one older Japanese match for the pull.
		for (int i = 0; i < 101; i++) {
			bob.updateStatus("りんご apple " + i);
		}
		bob.updateStatus("apple pie");
		TimelineActivity timeline = host.start("alice");
		shadowOf(timeline).clickMenuItem(R.id.menu_search);
		SearchActivity search = Host.next(timeline);

		search(search, "apple");
		// The filter is on, so "apple pie" is left out and the newest result is Japanese status
		// 100; the wait also requires the progress dialog to be closed.
		Host.waitUntil(() -> search.tweets.getCount() == 100 && !search.progressDialog_searching.isShowing());
		assertEquals("りんご apple 100", search.tweets.getItem(0).status.getText());
		// The pull from the end appends the single remaining match, status 0, at index 100.
		Host.pull(search.lv_search, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> search.tweets.getCount() == 101);
		assertEquals("りんご apple 0", search.tweets.getItem(100).status.getText());

		// A RoboMenu lets the test build and prepare the options menu by hand; while the filter is
		// on, the japanese_on item is hidden.
		Menu menu = new RoboMenu(search);
		search.onCreateOptionsMenu(menu);
		search.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.japanese_on).isVisible());
		// Turning the filter off writes japanese_search=false to Settings, and the next prepare
		// shows japanese_on again.
		shadowOf(search).clickMenuItem(R.id.japanese_off);
		assertFalse(search.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("japanese_search", true));
		search.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.japanese_on).isVisible());
		search(search, "apple");
		// With no filter, "apple pie" is the newest match and the page is again 100 long.
		Host.waitUntil(() -> search.tweets.getCount() == 100 && search.tweets.getItem(0).status.getText().equals("apple pie"));

		// A tap at 0.1 of the row width opens the author's profile, which the test identifies by
		// the screen_name extra.
		Host.tap(search, search.lv_search, 0, 0.1f, false);
		assertEquals("bob", shadowOf(search).getNextStartedActivity().getStringExtra("screen_name"));
	}

	/** A refused search shows the error and closes its dialog; a refused pull ends the pull. */
	@Test
	public void refusedSearchEndsTheDialogAndThePull() throws Exception {
		TimelineActivity timeline = host.start("alice");
		shadowOf(timeline).clickMenuItem(R.id.menu_search);
		SearchActivity search = Host.next(timeline);
		// After host.standIn is cleared, the search is expected to fail with the error toast.
		host.standIn.clear();
		search(search, "apple");
		Host.waitUntil(() -> ShadowToast.showedToast("何かがおかしいです") && !search.progressDialog_searching.isShowing());
		// A pull that fails must still stop refreshing; the wait passes only once isRefreshing
		// turns false.
		Host.pull(search.lv_search, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> !search.lv_search.isRefreshing());
	}
}
