/*
 * Tests how the timeline handles stream events: bob posts, mentions, retweets, favourites,
 * unfavourites, follows and deletes, and muted clients or names are filtered out. setUp only
 * creates the accounts, and start() opens alice's timeline, so each test can post before the
 * timeline exists. The checks read the lists in Globals and the custom-view toast. They also read
 * the sound players, the notification bar and the vibrator while in the background, and the dialog
 * activity started under the keyguard.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	@Rule
	public final Host host = new Host();
	Twitter bob;
	Twitter alice;
	TimelineActivity timeline;
	Globals globals;

	@Before
	public void setUp() throws Exception {
		bob = host.account("bob", "Web");
		alice = host.account("alice", "Web");
		alice.createFriendship("bob");
	}

	/**
	 * Kept apart from setUp so that a status posted earlier ("mine") is already there when the
	 * timeline loads.
	 */
	private void start() throws Exception {
		timeline = host.start("alice");
		globals = timeline.globals;
	}

	/** The event toast, once it shows what. */
	private static void toast(String what) throws InterruptedException {
		Host.waitUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
				&& Host.text(ShadowToast.getLatestToast().getView()).startsWith(what));
	}

	/** Each event lands in its list with its toast and sound. */
	@Test
	public void eventsReachTheirListsWithToastAndSound() throws Exception {
		Status mine = alice.updateStatus("mine");
		start();
		bob.updateStatus("plain");
		// The count is 2: "mine" plus bob's "plain".
		Host.waitUntil(() -> globals.tweets_timeline.getCount() == 2);
		bob.updateStatus("@alice hi");
		toast("リプライが届きました");
		// A mention lands both in the mention list and on the home timeline.
		assertEquals("@alice hi", globals.tweets_mention.getItem(0).status.getText());
		assertEquals("@alice hi", globals.tweets_timeline.getItem(0).status.getText());
		assertTrue(timeline.se_reply.isPlaying());

		bob.retweetStatus(mine.getId());
		toast("リツイートされました");
		bob.createFavorite(mine.getId());
		toast("ふぁぼられました");
		// The response list is newest first: the favourite at index 0, bob's retweet of "mine" at
		// 1.
		assertEquals("bob", globals.tweets_response.getItem(0).favoritter.getScreenName());
		assertTrue(globals.tweets_response.getItem(1).status.isRetweet());
		bob.destroyFavorite(mine.getId());
		toast("あんふぁぼされました");
		bob.createFriendship("alice");
		toast("フォローされました");
		assertTrue(timeline.se_follow.isPlaying());
		// Row 1 is expected to be "plain", the status bob then deletes.
		Status plain = globals.tweets_timeline.getItem(1).status;
		bob.destroyStatus(plain.getId());
		toast("ツイートが削除されました");
		assertEquals(plain.getId(), globals.tweets_response.getItem(0).status.getId());
		// The count is 3: the retweet, the favourite and the deletion. The unfavourite and the
		// follow show toasts but add no row.
		assertEquals(3, globals.tweets_response.getCount());
	}

	/** In the background an event goes to the notification bar and vibrates; under the keyguard it opens the dialog. */
	@Test
	public void backgroundNotifiesAndTheLockScreenShowsTheDialog() throws Exception {
		Status mine = alice.updateStatus("mine");
		start();
		// Leaving through onUserLeaveHint puts the timeline into its background handling.
		timeline.onUserLeaveHint();
		bob.updateStatus("@alice are you there");
		toast("リプライが届きました");
		NotificationManager notifications = (NotificationManager) timeline.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("リプライ：@alice are you there",
				shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		Vibrator vibrator = (Vibrator) timeline.getSystemService(Context.VIBRATOR_SERVICE);
		// In a vibration pattern the first value is a delay and the second the first on-time, here
		// 125 ms.
		assertEquals(125, shadowOf(vibrator).getPattern()[1]);

		// Restricted input mode stands for a shown keyguard.
		shadowOf((KeyguardManager) timeline.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		bob.createFavorite(mine.getId());
		Host.waitUntil(() -> globals.tweets_response.getCount() == 1);
		Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotifyDialogActivity.class.getName(), dialog.getComponent().getClassName());
		NotifyDialogActivity shown = Host.build(dialog);
		assertTrue(Host.text(shown.findViewById(R.id.notify_dialog)).startsWith("ふぁぼられました"));
		// Still one notification: under the keyguard the favourite opens the dialog instead of
		// adding to the bar.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	/** Statuses from a muted client and events from a muted name are skipped. */
	@Test
	public void mutedClientsAndNamesAreSkipped() throws Exception {
		Status mine = alice.updateStatus("mine");
		// mute_screen_name holds several names separated by newlines; mute_client_name holds the
		// client to drop.
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putString("mute_client_name", "Spam").putString("mute_screen_name", "carol\nbob").commit();
		start();
		// A second handle for bob posts with source "Spam", and that status must not reach the
		// home list.
		host.account("bob", "Spam").updateStatus("from spam");
		bob.updateStatus("from web");
		Host.waitUntil(() -> globals.tweets_timeline.getCount() == 2);
		assertEquals("from web", globals.tweets_timeline.getItem(0).status.getText());
		bob.createFavorite(mine.getId());
		host.account("dave", "Web").createFavorite(mine.getId());
		Host.waitUntil(() -> globals.tweets_response.getCount() == 1);
		// Bob's favourite is skipped because his name is muted, while dave's is kept.
		assertEquals("dave", globals.tweets_response.getItem(0).favoritter.getScreenName());
	}
}
