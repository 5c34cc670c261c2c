/*
 * Runs the actions offered on a tweet, either by starting an activity (in this app, in an external
 * app, or through a share chooser) or by calling the Twitter API on a new background thread.
 * Retweet and Favorite run the network call on a plain Thread. A Handler created on the calling
 * thread posts the result toast and any shared-state changes back to that thread, so these two
 * methods must be called from a thread with a Looper, normally the UI thread. Favorite also writes
 * favourite flags into per-screen maps held by the application object and refreshes shared
 * adapters, choosing which by a location code.
 */
package com.syvito.bestia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class StatusMenuAction {

	/**
	 * Opens the compose screen in reply mode: the "reply" flag selects the mode, and the id,
	 * screen name and text describe the status being answered, under keys that TweetActivity must
	 * read back under the same names.
	 */
	public static void Reply(final Context context, final Long reply_id,
			final String reply_screen_name, final String reply_text) {
		Intent intent = new Intent(context, TweetActivity.class);
		intent.putExtra("reply", true);// mode
		intent.putExtra("reply_id", reply_id);
		intent.putExtra("reply_screen_name", reply_screen_name);
		intent.putExtra("reply_text", reply_text);

		context.startActivity(intent);
	}

	/**
	 * Sends the same extras as Reply, but flagged "retweet" instead of "reply", so the compose
	 * screen opens in quote mode with the same target fields.
	 */
	public static void QT(final Context context, final Long reply_id,
			final String reply_screen_name, final String reply_text) {
		Intent intent = new Intent(context, TweetActivity.class);
		intent.putExtra("retweet", true);
		intent.putExtra("reply_id", reply_id);
		intent.putExtra("reply_screen_name", reply_screen_name);
		intent.putExtra("reply_text", reply_text);

		context.startActivity(intent);
	}

	/**
	 * When un_rt is true this undoes a retweet by deleting the status with status_id; otherwise it
	 * retweets that status.
	 */
	public static void Retweet(final Context context, boolean un_rt,
			final long status_id, int index) {
		final Twitter twitter;
		// Bound to the calling thread's Looper, so the posted runnables show their toasts on that
		// thread rather than on the worker.
		final Handler handler = new Handler();
		// Fetched once here and captured by the worker thread.
		twitter = Common.getTwitter(context);

		{
			if (un_rt) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// destroyStatus deletes the status with this id, so for an undo the
							// caller passes the id of the retweet itself rather than that of the
							// original tweet.
							twitter.destroyStatus(status_id);
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(
											context,
											context.getResources().getString(
													R.string.unrt_complete),
											Toast.LENGTH_SHORT).show();
								}
							});
						} catch (TwitterException e) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(
											context,
											context.getResources().getString(
													R.string.unrt_failure),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					public void run() {
						try {
							twitter.retweetStatus(status_id);
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(
											context,
											context.getResources().getString(
													R.string.rt_complete),
											Toast.LENGTH_SHORT).show();
								}
							});
						} catch (TwitterException e) {
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(
											context,
											context.getResources().getString(
													R.string.rt_failure),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}

		}
	}

	// location: 0-2 main timelines, 3 search, 4 conversation, 5 user page, 6 favorites
	public static void Favorite(final Context context, boolean favoru,
			final Status status, final int location, final ElementStatus item) {
		// The application object owns the favourite-flag maps and the adapters updated below; this
		// cast assumes the app's Application class is Globals.
		final Globals globals = (Globals) context.getApplicationContext();

		final Twitter twitter;
		final Handler handler = new Handler();
		twitter = Common.getTwitter(context);

		// favoru picks between creating and destroying the favourite.
		if (favoru) {
			new Thread(new Runnable() {
				public void run() {
					try {
						// For a retweet, the API call targets the original status, but the maps
						// below are keyed by the wrapper's own id so that they match the row
						// shown. For example, retweet 200 wrapping 100 favourites 100 remotely and
						// records 200 -> true locally.
						if (status.isRetweet()) {
							twitter.createFavorite(status.getRetweetedStatus()
									.getId());
						} else {
							twitter.createFavorite(status.getId());
						}
						// Map and adapter changes happen inside this posted runnable so that they
						// run on the handler's thread, in the same place as the toast.
						handler.post(new Runnable() {
							public void run() {
								CharSequence text = context.getResources()
										.getString(R.string.favo_complete);
								Toast toast = Toast.makeText(context, text,
										Toast.LENGTH_SHORT);

								toast.show();
								// Location 6, or any code not listed, writes no flag here; such an
								// item is only marked changed and the adapters are refreshed.
								if (location == 0
										|| location == 1
										|| location == 2) {
									globals.status_all_isFavorited.put(
											status.getId(), true);
								} else if (location == 3) {
									globals.status_all_search_isFavorited.put(
											status.getId(), true);
								} else if (location == 4) {
									globals.status_all_cnv_isFavorited.put(
											status.getId(), true);
								} else if (location == 5) {
									globals.status_all_user_isFavorited.put(
											status.getId(), true);
								}
								// Marks the element so its row is rebuilt; the three main-timeline
								// adapters are notified whatever the location, and the user page's
								// own adapter for location 5.
								item.changed = true;
								globals.tweets_mention.notifyDataSetChanged();
								globals.tweets_timeline.notifyDataSetChanged();
								globals.tweets_response.notifyDataSetChanged();
								if (location == 5) {
									globals.tweets_user.notifyDataSetChanged();
								}
							}
						});
					} catch (TwitterException e) {
						handler.post(new Runnable() {
							public void run() {
								CharSequence text = context.getResources()
										.getString(R.string.favo_failure);
								Toast toast = Toast.makeText(context, text,
										Toast.LENGTH_SHORT);

								toast.show();
							}
						});
					}
				}
			}).start();
		} else {
			// unFavorite
			new Thread(new Runnable() {
				public void run() {
					try {
						// Same retweet handling as when creating: the remote call uses the
						// original id, and the local maps use the shown status's id.
						if (status.isRetweet()) {
							twitter.destroyFavorite(status.getRetweetedStatus()
									.getId());
						} else {
							twitter.destroyFavorite(status.getId());
						}
						handler.post(new Runnable() {
							public void run() {
								CharSequence text = context.getResources()
										.getString(R.string.unfavo_complete);
								Toast toast = Toast.makeText(context, text,
										Toast.LENGTH_SHORT);

								toast.show();
								if (location == 0
										|| location == 1
										|| location == 2) {
									globals.status_all_isFavorited.put(
											status.getId(), false);
									// Only the main timelines also clear the favourited-by-others
									// flag; the other screens keep no such map here.
									globals.status_all_isFavoritedByOther.put(
											status.getId(), false);

								} else if (location == 3) {
									globals.status_all_search_isFavorited.put(
											status.getId(), false);
								} else if (location == 4) {
									globals.status_all_cnv_isFavorited.put(
											status.getId(), false);
								} else if (location == 5) {
									globals.status_all_user_isFavorited.put(
											status.getId(), false);
								}
								// The element is marked so its row is rebuilt wherever it is shown.
								// Refresh depends on location: main timelines redraw their three
								// adapters, the user page redraws its own, and on the favorites
								// list (6) the item is removed outright because it no longer
								// belongs there; 3 and 4 get no adapter refresh here.
								item.changed = true;
								switch (location) {
								case 0:
								case 1:
								case 2:
									globals.tweets_mention
											.notifyDataSetChanged();
									globals.tweets_timeline
											.notifyDataSetChanged();
									globals.tweets_response
											.notifyDataSetChanged();
									break;
								case 5:
									globals.tweets_user.notifyDataSetChanged();
									break;
								case 6:
									// The item is removed before the notify call, so the favorites
									// list redraws without its row.
									globals.tweets_favorites.remove(item);
									globals.tweets_favorites
											.notifyDataSetChanged();
									break;
								}
							}
						});
					} catch (TwitterException e) {

						handler.post(new Runnable() {
							public void run() {
								CharSequence text = context.getResources()
										.getString(R.string.unfavo_failure);
								Toast toast = Toast.makeText(context, text,
										Toast.LENGTH_SHORT);

								toast.show();
							}
						});
					}

				}
			}).start();
		}
	}

	/**
	 * Opens the compose screen prefilled with paku_text under the "WORD" extra, with no reply or
	 * quote flag set.
	 */
	public static void Paku(final Context context, final String paku_text) {
		Intent intent = new Intent(context, TweetActivity.class);
		intent.putExtra("WORD", paku_text);
		context.startActivity(intent);
	}

	/**
	 * Opens the conversation screen, which loads the thread starting from status_id.
	 */
	public static void Conversation(final Context context, final long status_id) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra("status_id", status_id);
		context.startActivity(intent);
	}

	/**
	 * Hands the text to an external app through a custom action, with a fixed subject and copying
	 * enabled. If no app handles the action, ActivityNotFoundException is swallowed and nothing
	 * happens.
	 */
	public static void Tofu(final Context context, final String status_text) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.product.kanzmrsw.tofubuster.ACTION_SHOW_TEXT");
			intent.putExtra(Intent.EXTRA_TEXT, status_text);
			intent.putExtra(Intent.EXTRA_SUBJECT, "淫夢語録");
			intent.putExtra("isCopyEnabled", true);
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
		}
	}

	/**
	 * Passes the status to an external viewer through a custom action. Every numeric value is sent
	 * as a String, so status_id 123 arrives as "123".
	 */
	public static void Twicca(final Context context, final String status_text,
			long status_id, boolean geo, double latitude, double longtude,
			long time_unix, final String source, boolean reply, long reply_id,
			final String screen_name, final String user_name, long user_id,
			final String icon_original, final String icon_normal,
			final String icon_mini, final String icon_bigger) {
		try {
			Intent intent = new Intent();
			intent.setAction("jp.r246.twicca.ACTION_SHOW_TWEET");
			intent.putExtra(Intent.EXTRA_TEXT, status_text);
			intent.putExtra("id", String.valueOf(status_id));

			// The coordinates are sent only when geo is true, and the reply id below only when
			// reply is true; otherwise the receiver finds those keys absent rather than set to
			// zero.
			if (geo) {
				intent.putExtra("latitude", String.valueOf(latitude));
				intent.putExtra("longitude", String.valueOf(longtude));
			}
			// time_unix is forwarded as given; the caller decides its unit.
			intent.putExtra("created_at", String.valueOf(time_unix));
			intent.putExtra("source", source);
			if (reply) {
				intent.putExtra("in_reply_to_status_id",
						String.valueOf(reply_id));
			}
			intent.putExtra("user_screen_name", screen_name);
			intent.putExtra("user_name", user_name);
			intent.putExtra("user_id", String.valueOf(user_id));

			// The four icon URLs are forwarded unchanged under parallel keys, one for each image
			// size.
			intent.putExtra("user_profile_image_url", icon_original);
			intent.putExtra("user_profile_image_url_normal", icon_normal);
			intent.putExtra("user_profile_image_url_mini", icon_mini);
			intent.putExtra("user_profile_image_url_bigger", icon_bigger);

			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
		}
	}

	public static void Share(final Context context, Status status) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (status.isRetweet()) {
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"@"
							+ status.getRetweetedStatus().getUser()
									.getScreenName()
							+ " "
							+ status.getRetweetedStatus().getUser().getName()
							+ "\n" + status.getRetweetedStatus().getText()
							+ "\n"
							+ Constant.SDF.format(status.getRetweetedStatus()
									.getCreatedAt()));

		} else {

			intent.putExtra(
					Intent.EXTRA_TEXT,
					"@" + status.getUser().getScreenName() + " "
							+ status.getUser().getName() + "\n"
							+ status.getText() + "\n"
							+ Constant.SDF.format(status.getCreatedAt()));
		}
		// Wrapping the intent in createChooser makes the app picker appear each time, under a
		// fixed title.
		context.startActivity(Intent.createChooser(intent, "共有"));
	}

	/**
	 * Opens the user page, identified by screen name rather than by numeric user id.
	 */
	public static void ViewUser(final Context context, final String screen_name) {
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("screen_name", screen_name);
		context.startActivity(intent);
	}
}
