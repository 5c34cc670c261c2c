/*
 * Robolectric tests of the compose screen against the host rule's accounts: alice follows bob, bob
 * has posted hello, and the timeline is started as alice. The tests check the remaining-character
 * counter, replies and quotes, gallery and camera images, the refusal of empty, too long or
 * unusable input, and the draft prompt on leaving.
 */
package com.syvito.bestia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	@Rule
	public final Host host = new Host();
	Twitter alice;
	Status hello;
	TimelineActivity timeline;

	@Before
	public void setUp() throws Exception {
		Twitter bob = host.account("bob", "Web");
		alice = host.account("alice", "Web");
		alice.createFriendship("bob");
		hello = bob.updateStatus("hello");
		timeline = host.start("alice");
	}

	private static void post(TweetActivity tweet) {
		tweet.findViewById(R.id.button_post).performClick();
	}

	/**
	 * Waits until the home list holds count rows, which includes the status just posted, then
	 * returns alice's newest status from the API.
	 */
	private Status posted(int count) throws Exception {
		Host.waitUntil(() -> timeline.globals.tweets_timeline.getCount() == count);
		return alice.getUserTimeline(new Paging()).get(0);
	}

	/** A new post, a reply that keeps its target, and a quote of a status. */
	@Test
	public void postReplyAndQuote() throws Exception {
		timeline.findViewById(R.id.post).performClick();
		TweetActivity tweet = Host.next(timeline);
		tweet.edit_status.setText("new post");
		// The counter shows 140 minus the text length: "new post" is 8 characters, so 132 remain.
		assertEquals("132", ((TextView) tweet.findViewById(R.id.text_status_length_limit)).getText().toString());
		post(tweet);
		assertTrue(tweet.isFinishing());
		// A plain post replies to nothing, which twitter4j reports as -1.
		assertEquals(-1, posted(2).getInReplyToStatusId());

		// After the post, row 0 is alice's post and row 1 is bob's hello; this tap opens a reply
		// prefilled with "@bob ".
		Host.tap(timeline, timeline.lv_timeline, 1, 0.9f, false);
		tweet = Host.next(timeline);
		assertEquals("@bob ", tweet.edit_status.getText().toString());
		tweet.edit_status.append("yes");
		post(tweet);
		assertEquals(hello.getId(), posted(3).getInReplyToStatusId());

		// Now the reply is row 0 and hello is row 2; this tap opens the status menu, whose entry
		// prefills "RT: @bob hello", and the test inserts its own text in front.
		Host.tap(timeline, timeline.lv_timeline, 2, 0.5f, false);
		StatusMenuActivity menu = Host.next(timeline);
		Host.touch(menu, "非公式リツイート");
		tweet = Host.next(menu);
		tweet.edit_status.getText().insert(0, "me too");
		post(tweet);
		assertEquals("me too RT: @bob hello", posted(4).getText());
	}

	/**
	 * An image from the gallery (a file Uri, which the preview decodes with native graphics) goes up
	 * with the post; a large, non-image or missing file is refused.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageFromTheGallery() throws Exception {
		TweetActivity tweet = Host.build(new Intent(timeline, TweetActivity.class));
		tweet.findViewById(R.id.post_image).performClick();
		Intent gallery = shadowOf(tweet).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File text = new File(tweet.getCacheDir(), "note.txt");
		Files.write(text.toPath(), new byte[]{1});
		shadowOf(tweet).receiveResult(gallery, Activity.RESULT_OK, Host.pick(text));
		assertEquals("画像ファイルではないか、サイズオーバーです", ShadowToast.getTextOfLatestToast());
		File large = new File(tweet.getCacheDir(), "large.png");
		// One byte over 3 MiB; the refusal is checked through the media flag staying false.
		Files.write(large.toPath(), new byte[3 * 1024 * 1024 + 1]);
		shadowOf(tweet).receiveResult(gallery, Activity.RESULT_OK, Host.pick(large));
		assertFalse(tweet.media);
		ShadowToast.reset();
		// A media store row with id 99, which has no file behind it, is refused as well.
		shadowOf(tweet).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
		assertEquals("画像ファイルではないか、サイズオーバーです", ShadowToast.getTextOfLatestToast());

		File image = new File(tweet.getCacheDir(), "photo.png");
		Files.write(image.toPath(), Host.fetchBytes(hello.getUser().getProfileImageURLHttps()));
		shadowOf(tweet).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		tweet.edit_status.setText("look");
		// With an image attached the limit is 118, so "look" leaves 118 - 4 = 114.
		assertEquals(String.valueOf(118 - 4), ((TextView) tweet.findViewById(R.id.text_status_length_limit)).getText().toString());
		post(tweet);
		Status withImage = posted(2);
		assertEquals(1, withImage.getMediaEntities().length);
		assertArrayEquals(Files.readAllBytes(image.toPath()), Host.fetchBytes(withImage.getMediaEntities()[0].getMediaURLHttps()));
	}

	/** Empty and too long texts are refused; with tweet_shitagaki a draft is only dropped after the prompt. */
	@Test
	public void lengthLimitAndDraftPrompt() throws Exception {
		timeline.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("tweet_shitagaki", true).commit();
		TweetActivity tweet = Host.build(new Intent(timeline, TweetActivity.class));
		post(tweet);
		assertEquals("文字数がおかしいです", ShadowToast.getTextOfLatestToast());
		// 141 characters put the counter at 140 - 141 = -1, and the post is refused with the
		// screen still open.
		tweet.edit_status.setText(new String(new char[141]).replace('\0', 'a'));
		assertEquals("-1", ((TextView) tweet.findViewById(R.id.text_status_length_limit)).getText().toString());
		ShadowToast.reset();
		post(tweet);
		assertEquals("文字数がおかしいです", ShadowToast.getTextOfLatestToast());
		assertFalse(tweet.isFinishing());

		// With tweet_shitagaki on, finishing is held back until the dialog's positive button is
		// pressed.
		tweet.finish();
		assertFalse(tweet.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitUntil(tweet::isFinishing);
	}

	/** The camera key's compose screen asks the camera for a photo into a new media store row. */
	@Test
	public void cameraWritesIntoTheMediaStore() {
		TweetActivity tweet = Host.build(new Intent(timeline, TweetActivity.class).putExtra("camera", true));
		Intent camera = shadowOf(tweet).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output Uri must be the one the screen kept in imageUri, so the photo can be
		// read back from there.
		assertEquals(tweet.imageUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}
}
