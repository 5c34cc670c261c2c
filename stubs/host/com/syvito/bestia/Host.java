/*
 * Plays the host's part for the app under Robolectric, and no more: brings up the Twitter stand-in,
 * gives MediaPlayer its media info, binds the real StatusNotifyService, plays the browser of the
 * sign-in page, builds the activities the app starts and hands results back, and runs what the
 * app's threads post to the main looper.
 */
package com.syvito.bestia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;
import twitterstandin.TwitterStandIn;

public class Host extends ExternalResource {
	/**
	 * One stand-in for the whole run of a sandbox: twitter4j keeps the first sign-in address it reads.
	 * A test in another graphics mode runs in a sandbox of its own, with its own stand-in, so each
	 * test points the system properties at its sandbox's one again.
	 */
	private static TwitterStandIn running;
	public TwitterStandIn standIn;
	private static final List<ActivityController<?>> timelines = new ArrayList<ActivityController<?>>();

	/** Brings the stand-in up, empty, and readies the host's services for the app. */
	@Override
	protected void before() throws IOException {
		if (running == null) running = new TwitterStandIn();
		standIn = running.pointAt();
		standIn.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Globals app = (Globals) RuntimeEnvironment.getApplication();
		StatusNotifyService service = Robolectric.setupService(StatusNotifyService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusNotifyService.class), service.onBind(null));
	}

	@Override
	protected void after() {
		close();
	}

	/** Starts the app from its launcher activity, signing in screenName through the browser page if it asks. */
	public TimelineActivity start(String screenName) throws Exception {
		ActivityController<TimelineActivity> launched = Robolectric.buildActivity(TimelineActivity.class).setup();
		timelines.add(launched);
		TimelineActivity timeline = launched.get();
		Intent auth = shadowOf(timeline).getNextStartedActivity();
		if (auth != null) {
			TwitterAuthActivity activity = Robolectric.buildActivity(TwitterAuthActivity.class, auth).setup().get();
			signIn(activity, screenName);
			waitUntil(activity::isFinishing);
			shadowOf(timeline).receiveResult(auth, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		waitUntil(() -> !timeline.loading && timeline.globals.my_twitter_screen_name != null && ShadowToast.showedToast("接続しました"));
		return timeline;
	}

	/**
	 * The device's media store, as far as the app uses it: a row per image, its file under _data, and
	 * no row for an image it does not hold. The camera's row is made empty and its file written by
	 * the camera.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		private final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String data = values.getAsString(MediaStore.Images.Media.DATA);
			files.add(data != null ? data : new File(getContext().getCacheDir(), values.getAsString(MediaStore.Images.Media.TITLE)).getPath());
			return ContentUris.withAppendedId(uri, files.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			int row = (int) ContentUris.parseId(uri) - 1;
			if (row < files.size()) cursor.addRow(new Object[]{files.get(row)});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The gallery: the picked file becomes a media store row, and its content Uri the result. */
	public static Intent pick(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return new Intent().setData(uri);
	}

	/** The user leaves: every timeline still open is closed, its stream with it. */
	public void close() {
		for (ActivityController<?> timeline : timelines) {
			if (!timeline.get().isDestroyed()) timeline.pause().stop().destroy();
		}
		timelines.clear();
	}

	/** A pull on the list from its start or its end, released: what the library's drag and release do. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void pull(PullToRefreshBase<?> list, PullToRefreshBase.Mode from) {
		ReflectionHelpers.setField(list, "mCurrentMode", from);
		ReflectionHelpers.callInstanceMethod(list, "setState",
				ReflectionHelpers.ClassParameter.from(PullToRefreshBase.State.class, PullToRefreshBase.State.REFRESHING),
				ReflectionHelpers.ClassParameter.from(boolean[].class, new boolean[]{true}));
		((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(list, "mOnRefreshListener")).onRefresh(list);
	}

	/** The browser: the page asks for a screen name, the form sends it, and the page's PIN goes to the alert. */
	public void signIn(TwitterAuthActivity activity, String screenName) throws Exception {
		WebView webView = activity.findViewById(R.id.webView1);
		waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String url = shadowOf(webView).getLastLoadedUrl() + "&screen_name=" + screenName;
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		String page = fetch(url);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		Matcher code = Pattern.compile("<code>([^<]*)</code>").matcher(page);
		if (code.find()) {
			shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, code.group(1), new JsResult(result -> { }));
		}
	}

	/** Another account acting through the stand-in's own API, signed in as a client named clientName. */
	public Twitter account(String screenName, String clientName) throws Exception {
		Twitter twitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(clientName)
				.setOAuthConsumerSecret("secret").build()).getInstance();
		RequestToken token = twitter.getOAuthRequestToken();
		Matcher code = Pattern.compile("<code>([^<]*)</code>").matcher(fetch(token.getAuthenticationURL() + "&screen_name=" + screenName));
		code.find();
		twitter.getOAuthAccessToken(token, code.group(1));
		return twitter;
	}

	public static String fetch(String url) throws IOException {
		return new String(fetchBytes(url), StandardCharsets.UTF_8);
	}

	public static byte[] fetchBytes(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Builds the activity that from started last, as the system would. */
	public static <T extends Activity> T next(Activity from) {
		return build(shadowOf(from).getNextStartedActivity());
	}

	/** Builds the activity an intent names, up to resumed. */
	public static <T extends Activity> T build(Intent intent) {
		return Host.<T>controller(intent).get();
	}

	/** Builds the activity an intent names, up to resumed, and hands back its controller to pause and resume it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(Intent intent) {
		try {
			ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			if (controller.get() instanceof TimelineActivity) timelines.add(controller);
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what was posted to the main looper until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
		}
	}

	/**
	 * A tap (or long tap) on row of a list, at a fraction of the screen's width: the gesture detector
	 * leaves the touch and the long-tap flag on the activity, then the list reports the click.
	 */
	public static void tap(Activity activity, PullToRefreshListView list, int row, float across, boolean longTap) {
		int width = ((Globals) activity.getApplication()).window_width;
		ReflectionHelpers.setField(activity, "touch_event", MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * across, 10, 0));
		ReflectionHelpers.setField(activity, "long_tap", longTap);
		ListView inner = list.getRefreshableView();
		inner.performItemClick(inner.getAdapter().getView(row + 1, null, inner), row + 1, row + 1);
	}

	/** A touch, down and up in place, on the menu row that shows label. */
	public static void touch(Activity activity, String label) {
		View row = (View) find(activity.getWindow().getDecorView(), label).getParent();
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The text view that shows text, or null. */
	public static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** What a row shows, its texts joined by spaces. */
	public static String text(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = text(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty()) text.append(text.length() == 0 ? "" : " ").append(child);
			}
		}
		return text.toString();
	}
}
