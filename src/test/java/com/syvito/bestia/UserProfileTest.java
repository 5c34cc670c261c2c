/*
 * Tests UserActivity on bob's profile, opened by a left tap on his row in alice's timeline. setUp
 * gives bob profile fields, a mutual follow with alice, 101 statuses, 21 extra mutual followers
 * and one favourite, so each list fills one page and has more to load. UserActivity keeps its
 * status lists in the app-wide Globals (tweets_user, tweets_favorites) and its user lists in its
 * own fields. The tests cover the shown profile, the follow toggle, paging, redrawing favourites,
 * refused pulls, and opening another profile on top and coming back.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
	@Rule
	public final Host host = new Host();
	Twitter alice;
	ActivityController<UserActivity> userController;
	UserActivity user;

	@Before
	public void setUp() throws Exception {
		// The name string carries extra profile fields after '&'; the first test expects each to
		// be shown.
		Twitter bob = host.account("bob&name=Bob+B&description=hello&location=Tokyo&url=https://bob.example&protected=true", "Web");
		alice = host.account("alice", "Web");
		alice.createFriendship("bob");
		// The follow is mutual, so the relation text reads as mutual and the toggle starts
		// checked.
		bob.createFriendship("alice");
		Status last = null;
		// 101 statuses: a first page of 100 with one left for the pull; last ends as "status 100".
		for (int i = 0; i < 101; i++) {
			last = bob.updateStatus("status " + i);
		}
		// Bob follows and is followed by 21 more users, so with alice each list holds 22: a page
		// of 20 plus 2.
		for (int i = 0; i < 21; i++) {
			host.account("u" + i, "Web").createFriendship("bob");
			bob.createFriendship("u" + i);
		}
		bob.createFavorite(last.getId());
		TimelineActivity timeline = host.start("alice");
		// A left tap on row 0 opens bob's profile; the controller is kept so the test can drive
		// the activity's lifecycle.
		Host.tap(timeline, timeline.lv_timeline, 0, 0.1f, false);
		userController = Host.controller(shadowOf(timeline).getNextStartedActivity());
		user = userController.get();
	}

	/**
	 * A row counts as starred when its last child is an ImageView whose drawable was made from
	 * ic_menu_star.
	 */
	private static boolean starred(View row) {
		View last = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
		return last instanceof ImageView && shadowOf(((ImageView) last).getDrawable()).getCreatedFromResId() == R.drawable.ic_menu_star;
	}

	private String shown(int id) {
		return ((TextView) user.findViewById(id)).getText().toString();
	}

	/** The profile shows the account and the relation; the toggle unfollows and follows again. */
	@Test
	public void profileRelationAndFollowToggle() throws Exception {
		// The relation button and the name become visible only after loading, so the wait covers
		// both.
		Host.waitUntil(() -> user.findViewById(R.id.button_reration).getVisibility() == View.VISIBLE
				&& user.findViewById(R.id.user_name).getVisibility() == View.VISIBLE);
		assertEquals("Bob B", shown(R.id.user_name));
		assertEquals("@bob", shown(R.id.user_screen_name));
		assertEquals("【自己紹介】\nhello", shown(R.id.user_biography));
		assertEquals("【所在地】 Tokyo", shown(R.id.user_location));
		assertEquals("【URL】 https://bob.example", shown(R.id.user_url));
		assertEquals(View.VISIBLE, user.findViewById(R.id.protected_icon).getVisibility());
		assertEquals("相互フォロー", shown(R.id.user_reration));
		assertEquals("@bob", user.getTitle().toString());

		ToggleButton follow = user.findViewById(R.id.button_reration);
		assertTrue(follow.isChecked());
		follow.performClick();
		Host.waitUntil(() -> "フォロー解除しました".equals(ShadowToast.getTextOfLatestToast()));
		// After the first click alice no longer follows bob, and the second click restores the
		// follow.
		assertFalse(alice.showFriendship("alice", "bob").isSourceFollowingTarget());
		follow.performClick();
		Host.waitUntil(() -> "フォローしました".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(alice.showFriendship("alice", "bob").isSourceFollowingTarget());
	}

	/** Timeline, follows, followers and favourites pages, each loading its next page on a pull from the end. */
	@Test
	public void pagesWithPaging() throws Exception {
		Globals globals = (Globals) user.getApplication();
		// tweets_user stays null until the first page arrives, so it is checked before its count.
		Host.waitUntil(() -> globals.tweets_user != null && globals.tweets_user.getCount() == 100 && user.users_follow.getCount() == 20);
		assertEquals("status 100", globals.tweets_user.getItem(0).status.getText());
		Host.pull(user.lv_timeline, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> globals.tweets_user.getCount() == 101);
		Host.pull(user.lv_follow, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> user.users_follow.getCount() == 22);
		// Once the last follows arrive, pulling is switched off (mode DISABLED).
		assertEquals(PullToRefreshBase.Mode.DISABLED, user.lv_follow.getMode());

		// Page 3 of the pager loads the followers and the favourites.
		user.<ViewPager>findViewById(R.id.ViewPager).setCurrentItem(3);
		Host.waitUntil(() -> user.users_follower != null && user.users_follower.getCount() == 20
				&& globals.tweets_favorites != null && globals.tweets_favorites.getCount() == 1);
		Host.pull(user.lv_follower, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> user.users_follower.getCount() == 22);
		assertEquals("status 100", globals.tweets_favorites.getItem(0).status.getText());
		// Row 0 of the followers is expected to be alice, and a tap opens her profile.
		Host.tap(user, user.lv_follower, 0, 0.5f, false);
		assertEquals("alice", shadowOf(user).getNextStartedActivity().getStringExtra("screen_name"));
	}

	/** A favourite and its undo on the user page redraw the row with and without the star. */
	@Test
	public void favouriteAndUndoRedrawTheRow() throws Exception {
		Globals globals = (Globals) user.getApplication();
		Host.waitUntil(() -> globals.tweets_user != null && globals.tweets_user.getCount() == 100);
		ListView list = user.lv_timeline.getRefreshableView();
		// A long left tap favourites row 0. getView with a null convertView builds the row again,
		// so the star reflects the current state.
		Host.tap(user, user.lv_timeline, 0, 0.1f, true);
		Host.waitUntil(() -> "ふぁぼりました".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(starred(globals.tweets_user.getView(0, null, list)));
		Host.tap(user, user.lv_timeline, 0, 0.1f, true);
		Host.waitUntil(() -> "あんふぁぼしました".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(starred(globals.tweets_user.getView(0, null, list)));
	}

	/** A pull refused by the service shows the error and ends, on the timeline and the follows. */
	@Test
	public void refusedPullsEnd() throws Exception {
		Globals globals = (Globals) user.getApplication();
		Host.waitUntil(() -> globals.tweets_user != null && globals.tweets_user.getCount() == 100 && user.users_follow.getCount() == 20);
		// With host.standIn cleared, both pulls below fail; the wait needs both to stop
		// refreshing, and then the error toast is the latest.
		host.standIn.clear();
		Host.pull(user.lv_timeline, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.pull(user.lv_follow, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> !user.lv_timeline.isRefreshing() && !user.lv_follow.isRefreshing());
		assertEquals("何かがおかしいです", ShadowToast.getTextOfLatestToast());
	}

	/** Another profile opened from this one and left again: this one's favourites and timeline still work. */
	@Test
	public void anotherProfileOpenedAndLeft() throws Exception {
		Globals globals = (Globals) user.getApplication();
		user.<ViewPager>findViewById(R.id.ViewPager).setCurrentItem(3);
		Host.waitUntil(() -> globals.tweets_user != null && globals.tweets_user.getCount() == 100 && user.users_follower != null
				&& user.users_follower.getCount() == 20 && globals.tweets_favorites != null && globals.tweets_favorites.getCount() == 1);
		// The id of bob's one favourite is kept for comparison after coming back.
		long favourite = globals.tweets_favorites.getItem(0).status.getId();
		// Alice favourites row 99 ("status 1"), so her profile's single favourite differs from
		// bob's.
		alice.createFavorite(globals.tweets_user.getItem(99).status.getId());
		// This opens alice's profile from the followers list, and bob's activity is paused as it
		// would be when covered.
		Host.tap(user, user.lv_follower, 0, 0.5f, false);
		userController.pause();
		ActivityController<UserActivity> other = Host.controller(shadowOf(user).getNextStartedActivity());
		other.get().<ViewPager>findViewById(R.id.ViewPager).setCurrentItem(3);
		// The other profile's favourites replace the shared Globals list, and alice's one follower
		// is bob.
		Host.waitUntil(() -> globals.tweets_favorites != null && globals.tweets_favorites.getCount() == 1
				&& globals.tweets_favorites.getItem(0).status.getId() != favourite
				&& other.get().users_follower != null && other.get().users_follower.getCount() == 1);
		// Destroying the other profile and resuming bob's leaves Globals holding alice's
		// favourites.
		other.pause().stop().destroy();
		userController.resume();

		// A right tap on the favourites row must still reply to bob's favourite, and the pull must
		// still page bob's timeline.
		Host.tap(user, user.lv_favorites, 0, 0.9f, false);
		assertEquals(favourite, shadowOf(user).getNextStartedActivity().getLongExtra("reply_id", 0));
		Host.pull(user.lv_timeline, PullToRefreshBase.Mode.PULL_FROM_END);
		Host.waitUntil(() -> globals.tweets_user.getCount() == 101);
	}
}
