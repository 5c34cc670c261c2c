/*
 * Tests StatusMenuActivity, the screen a centre tap on a home-timeline row opens. Before each
 * test, setUp creates bob, carol and alice, makes alice follow bob, posts bob's "first" and then
 * "hello", and starts alice's timeline. "hello" is a reply to "first" and carries a mention, a
 * hashtag and a link. Each menu row is touched by its label, and the test checks the Intent it
 * starts, the toasts, the account state on the service or the mute settings.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class StatusMenuTest {
	@Rule
	public final Host host = new Host();
	/**
	 * These fields are set again in setUp before every test.
	 */
	Twitter bob;
	Twitter alice;
	Status hello;
	TimelineActivity timeline;

	@Before
	public void setUp() throws Exception {
		bob = host.account("bob", "Web");
		host.account("carol", "Web");
		alice = host.account("alice", "Web");
		alice.createFriendship("bob");
		Status first = bob.updateStatus("first");
		// "hello" is newer than "first", so it sits at row 0 of alice's home list; its mention,
		// tag and link each add a menu row.
		hello = bob.updateStatus(new StatusUpdate("hello @carol #tag https://example.com/x").inReplyToStatusId(first.getId()));
		timeline = host.start("alice");
	}

	/** A centre tap on a home row opens the menu for it. */
	private StatusMenuActivity menu(int row) {
		// A tap at the middle (0.5) of the row opens the menu, and Host.next returns the activity
		// that tap started.
		Host.tap(timeline, timeline.lv_timeline, row, 0.5f, false);
		return Host.next(timeline);
	}

	/**
	 * Opens a new menu on row 0 every time, touches the row with this label, requires the menu to
	 * finish, and returns the Intent it started.
	 */
	private Intent touch(String label) {
		StatusMenuActivity menu = menu(0);
		Host.touch(menu, label);
		assertTrue(menu.isFinishing());
		return shadowOf(menu).getNextStartedActivity();
	}

	/** Each row that opens a screen hands it the status, its author, its links and tags. */
	@Test
	public void rowsOpenTheirScreens() {
		Intent reply = touch("返信");
		assertTrue(reply.getBooleanExtra("reply", false));
		assertEquals(hello.getId(), reply.getLongExtra("reply_id", 0));
		assertEquals("bob", reply.getStringExtra("reply_screen_name"));
		assertTrue(touch("非公式リツイート").getBooleanExtra("retweet", false));
		assertEquals(hello.getText(), touch("パクる").getStringExtra("WORD"));
		assertEquals(hello.getId(), touch("会話を追う").getLongExtra("status_id", 0));
		assertEquals("carol", touch("@carol").getStringExtra("screen_name"));
		assertEquals("https://example.com/x", touch("https://example.com/x").getDataString());
		// The tag row hands over the tag with a leading space.
		assertEquals(" #tag", touch("#tag").getStringExtra("WORD"));
		// Sharing wraps the text in a chooser Intent. The inner EXTRA_TEXT starts with "@bob bob",
		// a newline, the status text and another newline.
		String shared = touch("共有").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("@bob bob\n" + hello.getText() + "\n"));

		// The plugin Intent carries every field as a string; latitude is absent because the status
		// has no location.
		Intent twicca = touch("twiccaプラグインを使う");
		assertEquals("jp.r246.twicca.ACTION_SHOW_TWEET", twicca.getAction());
		assertEquals(String.valueOf(hello.getId()), twicca.getStringExtra("id"));
		assertEquals("bob", twicca.getStringExtra("user_screen_name"));
		assertEquals(String.valueOf(hello.getUser().getId()), twicca.getStringExtra("user_id"));
		assertEquals("Web", twicca.getStringExtra("source"));
		assertEquals(String.valueOf(hello.getCreatedAt().getTime()), twicca.getStringExtra("created_at"));
		assertEquals(String.valueOf(hello.getInReplyToStatusId()), twicca.getStringExtra("in_reply_to_status_id"));
		assertEquals(hello.getUser().getBiggerProfileImageURLHttps(), twicca.getStringExtra("user_profile_image_url_bigger"));
		assertNull(twicca.getStringExtra("latitude"));
	}

	/** Retweet then undo it from the retweet's own row; favourite then undo it. */
	@Test
	public void retweetFavouriteAndUndo() throws Exception {
		// After the retweet, alice's own retweet becomes row 0, so the list holds 3 rows.
		Host.touch(menu(0), "リツイート");
		Host.waitUntil(() -> timeline.globals.tweets_timeline.getCount() == 3);
		assertEquals("リツイートしました", ShadowToast.getTextOfLatestToast());
		Status retweet = timeline.globals.tweets_timeline.getItem(0).status;
		assertEquals(hello.getId(), retweet.getRetweetedStatus().getId());
		// The undo is done from the retweet's row, and afterwards alice's user timeline is empty.
		Host.touch(menu(0), "リツイートを取り消す");
		Host.waitUntil(() -> "リツイートを取り消しました".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, alice.getUserTimeline(new Paging()).size());

		// The test expects row 1 to still be "hello" after the undo.
		Host.touch(menu(1), "ふぁぼる");
		Host.waitUntil(() -> "ふぁぼりました".equals(ShadowToast.getTextOfLatestToast()));
		// status_all_isFavorited maps a status id to its favourite state as the app last saw it.
		assertTrue(timeline.globals.status_all_isFavorited.get(hello.getId()));
		assertTrue(alice.showStatus(hello.getId()).isFavorited());
		Host.touch(menu(1), "あんふぁぼ");
		Host.waitUntil(() -> "あんふぁぼしました".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(alice.showStatus(hello.getId()).isFavorited());
	}

	/** Only my own status offers delete, which drops it from the list; mute stores the name or the client. */
	@Test
	public void deleteMineAndMute() throws Exception {
		StatusMenuActivity others = menu(0);
		// Host.find returns null when no view in the tree shows the label, so bob's status has no
		// delete row.
		assertNull(Host.find(others.getWindow().getDecorView(), "ツイートを削除"));
		others.finish();
		Status mine = alice.updateStatus("mine");
		// Alice's own post has to reach the home list first; it becomes row 0.
		Host.waitUntil(() -> timeline.globals.tweets_timeline.getCount() == 3);
		Host.touch(menu(0), "ツイートを削除");
		// Deleting asks for confirmation, and the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitUntil(() -> timeline.globals.tweets_timeline.getCount() == 2);
		assertEquals("削除しました", ShadowToast.getTextOfLatestToast());
		assertEquals(0, alice.getUserTimeline(new Paging()).size());

		Context settings = timeline;
		// Choice 0 mutes the author's screen name and choice 1 mutes the client, one after the
		// other on the same row.
		for (int which = 0; which < 2; which++) {
			Host.touch(menu(0), "ミュート");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		}
		assertEquals("bob", settings.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("mute_screen_name", ""));
		assertEquals("Web", settings.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("mute_client_name", ""));
	}
}
