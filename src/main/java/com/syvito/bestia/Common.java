/*
 * Builds twitter4j clients from the app's consumer pair and the default account's stored token,
 * lists the stored accounts, shows the shared error toast on the main thread, and builds tweet and
 * user rows by hand. The row builders nest: createTweet and createUser call row, which adds the
 * icon and the header, byLine adds a small icon and a label, and every text view comes from text.
 * Each builder reads its sizes from the Globals application object, so the context passed in must
 * belong to an application whose class is Globals.
 */
package com.syvito.bestia;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * 共通処理: the default account's Twitter objects, the stored accounts, the shared error message
 * and the rows that show a tweet or a user.
 */
public class Common {

	/**
	 * Index 0 is the consumer key and index 1 the secret; getConfiguration reads them in that
	 * order.
	 */
	public static String[] getConsumer(Context context) {
		return new String[]{
				context.getString(R.string.consumer_key),
				context.getString(R.string.consumer_secret)};
	}

	/**
	 * Built like TwitterAuthActivity's, with the default account's token from its table id_<id>;
	 * without a default account the token is left out.
	 */
	private static Configuration getConfiguration(Context context) {
		String[] consumer = getConsumer(context);
		ConfigurationBuilder confbuilder = new ConfigurationBuilder()
		.setOAuthConsumerKey(consumer[0])
		.setOAuthConsumerSecret(consumer[1])
		.setUseSSL(true);
		// The default account id is stored as text and parseLong below turns it into the table
		// suffix, so a non-numeric value throws NumberFormatException, while a missing key skips
		// the token entirely.
		String default_account = context.getSharedPreferences("Twitter_settings", Context.MODE_PRIVATE)
				.getString("default_account", null);
		if (default_account != null) {
			SQLiteDatabase db = new AccountSettingsDatabaseHelper(context).getReadableDatabase();
			Cursor cursor = db.rawQuery("select oauth_token, oauth_token_secret from id_" + Long.parseLong(default_account), null);
			// Only the first row of id_<id> is read; an empty table leaves the configuration
			// without an access token, the same as having no default account.
			if (cursor.moveToFirst()) {
				confbuilder.setOAuthAccessToken(cursor.getString(0))
				.setOAuthAccessTokenSecret(cursor.getString(1));
			}
			// The cursor and the database are opened and closed on every call, so each getTwitter
			// or getTwitterStream reads whichever account is the default at that moment.
			cursor.close();
			db.close();
		}
		return confbuilder.build();
	}

	/**
	 * A new client is built per call, so switching the default account affects only clients built
	 * afterwards.
	 */
	public static Twitter getTwitter(Context context) {
		return new TwitterFactory(getConfiguration(context)).getInstance();
	}

	public static TwitterStream getTwitterStream(Context context) {
		return new TwitterStreamFactory(getConfiguration(context)).getInstance();
	}

	/**
	 * [0] the names the pickers show ("@" + screen name), [1] the account ids, in the order the
	 * accounts were added.
	 */
	public static String[][] getAccounts(Context context, SharedPreferences twitter_settings) {
		SQLiteDatabase db = new AccountSettingsDatabaseHelper(context).getReadableDatabase();
		Cursor cursor = db.rawQuery("select screen_name, id from accounts order by _id", null);
		// Both arrays are sized from the row count, so with no accounts two empty arrays come
		// back; with alice added and then bob the result is {{"@alice", "@bob"}, {alice's id,
		// bob's id}}.
		String[][] accounts = new String[2][cursor.getCount()];
		for (int c = 0; cursor.moveToNext(); c++) {
			accounts[0][c] = "@" + cursor.getString(0);
			accounts[1][c] = cursor.getString(1);
		}
		cursor.close();
		db.close();
		return accounts;
	}

	/**
	 * 何かがおかしい: the shared error message, shown from any thread.
	 */
	public static void nanikaga(final Context context) {
		// Posting to the main looper lets background threads, such as the conversation loader,
		// call this, since a Toast must be shown from a thread that has a looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.nanikaga), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A tweet row. For a retweet the original is shown with the retweeter under it, for a
	 * favourite event the favouriter (item.favoritter); isFavorited adds a star. Icons come from
	 * the item's bitmap slots, then the icon cache, then GetIcon.
	 */
	public LinearLayout createTweet(Context context, Status status, boolean isFavorited, int location, ElementStatus item) {
		Globals globals = (Globals) context.getApplicationContext();
		// For a retweet the header, text and date come from the original status, while status
		// itself still supplies the retweeter for the RT line below.
		Status shown = status.isRetweet() ? status.getRetweetedStatus() : status;
		User user = shown.getUser();

		LinearLayout tweet = new LinearLayout(context);
		// item may be null; then no stored bitmaps are passed and the icon falls back to the
		// cache.
		LinearLayout body = row(context, tweet, user, item, item == null ? null : item.icon_bitmap);
		body.addView(text(context, shown.getText(), globals.text_size_status, R.color.status_name));

		// A source such as <a href="x" rel="nofollow">Client</a> matches and prints "via Client";
		// any source that doesn't match the pattern prints "via Web".
		Matcher matcher = Constant.PATTERN_VIA.matcher(shown.getSource());
		body.addView(text(context, Constant.SDF.format(shown.getCreatedAt()) + " via " + (matcher.find() ? matcher.group(2) : "Web"),
				globals.text_size_date, R.color.status_sub));

		if (status.isRetweet()) {
			body.addView(byLine(context, status.getUser(), "RT by @", R.color.status_retweeter, true, false, item,
					item == null ? null : item.retweeter_icon_bitmap));
		}
		if (item != null && item.favoritter != null) {
			body.addView(byLine(context, item.favoritter, "★ by @", R.color.status_favoritter, false, true, item,
					item.favoritter_icon_bitmap));
		}
		// The star is added to the outer row after the body, so it sits at the row's right end.
		if (isFavorited) {
			ImageView star = new ImageView(context);
			star.setImageResource(R.drawable.ic_menu_star);
			tweet.addView(star, new LinearLayout.LayoutParams((int) globals.favo_icon_size, (int) globals.favo_icon_size));
		}
		return tweet;
	}

	/**
	 * A user row: icon, name, @screen_name and description.
	 */
	public LinearLayout createUser(Context context, User user) {
		Globals globals = (Globals) context.getApplicationContext();
		LinearLayout row = new LinearLayout(context);
		// A user row has no list element and no stored bitmap, so its icon comes from the cache or
		// from GetIcon.
		LinearLayout body = row(context, row, user, null, null);
		if (user.getDescription() != null) {
			body.addView(text(context, user.getDescription(), globals.text_size_status, R.color.status_name));
		}
		return row;
	}

	/** Lays out a row as the user's icon beside a body that starts with the header; returns the body. */
	private LinearLayout row(Context context, LinearLayout row, User user, ElementStatus item, android.graphics.Bitmap bitmap) {
		Globals globals = (Globals) context.getApplicationContext();
		// The cast binds before the multiplication: a size_margin of 3.5 gives 3 * 2 = 6, not 7.
		int margin = (int) globals.size_margin * 2;
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(margin, margin, margin, margin);
		row.addView(icon(context, user, globals.twitter_user_icon_size, false, false, item, bitmap));
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(margin, 0, 0, 0);
		body.addView(header(context, user, globals.text_size_name));
		// Width 0 with weight 1 lets the body take whatever width the icon leaves.
		row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return body;
	}

	private ImageView icon(Context context, User user, float size, boolean retweet, boolean favorite,
						   ElementStatus item, android.graphics.Bitmap bitmap) {
		Globals globals = (Globals) context.getApplicationContext();
		ImageView icon = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) size, (int) size);
		params.gravity = Gravity.TOP;
		icon.setLayoutParams(params);
		// Lookup order is the bitmap the caller passed, then the cache keyed by screen name; only
		// when both are empty is the view handed to GetIcon, together with the retweet and
		// favourite flags and the element.
		if (bitmap == null) {
			bitmap = globals.user_icons.get(user.getScreenName());
		}
		if (bitmap != null) {
			icon.setImageBitmap(bitmap);
		} else {
			new GetIcon().getIcon(context, user.getScreenName(), user.getProfileImageURLHttps(), icon, retweet, favorite, item,
					context.getSharedPreferences("Settings", Context.MODE_PRIVATE));
		}
		return icon;
	}

	/** Name, @screen_name and the protected mark. */
	private LinearLayout header(Context context, User user, float size) {
		Globals globals = (Globals) context.getApplicationContext();
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		TextView name = text(context, user.getName(), size, R.color.status_name);
		name.setTypeface(Typeface.DEFAULT_BOLD);
		header.addView(name);
		header.addView(text(context, " @" + user.getScreenName(), size, R.color.status_sub));
		if (user.isProtected()) {
			ImageView mark = new ImageView(context);
			mark.setImageResource(R.drawable.icon_status);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) globals.twitter_pretected_icon_size, (int) globals.twitter_pretected_icon_size);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.leftMargin = (int) globals.size_margin * 2;
			header.addView(mark, params);
		}
		return header;
	}

	/** The retweeter's or favouriter's small icon and name. */
	private LinearLayout byLine(Context context, User user, String label, int color, boolean retweet, boolean favorite,
								ElementStatus item, android.graphics.Bitmap bitmap) {
		Globals globals = (Globals) context.getApplicationContext();
		LinearLayout line = new LinearLayout(context);
		line.setOrientation(LinearLayout.HORIZONTAL);
		// The same icon builder as the main row, at the small size, with the retweet or favourite
		// flag passed on to GetIcon.
		line.addView(icon(context, user, globals.twitter_user_icon_size_small, retweet, favorite, item, bitmap));
		TextView name = text(context, " " + label + user.getScreenName(), globals.text_size_date, color);
		name.setGravity(Gravity.CENTER_VERTICAL);
		line.addView(name);
		return line;
	}

	private TextView text(Context context, String text, float size, int color) {
		TextView view = new TextView(context);
		view.setText(text);
		// Sizes from Globals are applied as raw pixels, not scaled points.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		view.setTextColor(context.getResources().getColor(color));
		return view;
	}
}
