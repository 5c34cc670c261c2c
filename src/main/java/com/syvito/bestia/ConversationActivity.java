/*
 * Follows a reply chain from the status named by the status_id extra. A background thread fetches
 * each status with showStatus and moves on to its in-reply-to id, posting every result to the main
 * thread, where it is cached in the globals and appended to the list. Rows therefore appear newest
 * first. A tap opens the status action with the last down event and whether a long press happened,
 * both recorded by the gesture listener.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 会話: the status given by the extra status_id, then the status it replies to, and so on up the
 * chain.
 */
public class ConversationActivity extends Activity {
	Globals globals;
	SharedPreferences settings;
	Handler handler;
	StatusListAdapter tweets;
	GestureDetector gestureDetector;
	/**
	 * A copy of the last down event and the long-press flag, filled in by the gesture listener and
	 * read when a row is tapped.
	 */
	MotionEvent touch_event;
	boolean long_tap;
	Vibrator vib;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globals = (Globals) getApplication();
		settings = getSharedPreferences("Settings", MODE_PRIVATE);
		handler = new Handler();
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.activity_no_ad_lv);

		tweets = new StatusListAdapter(this, new ArrayList<ElementStatus>());
		PullToRefreshListView lv_cnv = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		// Pulling is turned off, since the chain is loaded once.
		lv_cnv.setMode(PullToRefreshBase.Mode.DISABLED);
		lv_cnv.setAdapter(tweets);
		lv_cnv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!globals.menu_open) {
					// position 0 is the pull-to-refresh header
					globals.list_item = tweets.getItem(position - 1);
					StatusOnTouchAction.StatusOnClick(ConversationActivity.this, 4, false, tweets.getItem(position - 1), v, touch_event, long_tap, settings);
				}
			}
		});

		final Twitter twitter = Common.getTwitter(this);
		// A missing extra gives -1, so the loop below makes no request.
		final long status_id = getIntent().getLongExtra("status_id", -1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// twitter4j gives -1 where a status replies to none
					for (long id = status_id; id != -1; ) {
						final Status status = twitter.showStatus(id);
						handler.post(new Runnable() {
							@Override
							public void run() {
								globals.status_all_cnv.put(status.getId(), status);
								globals.status_all_cnv_isFavorited.put(status.getId(), status.isFavorited());
								ElementStatus element = new ElementStatus();
								element.status = status;
								// This is read on the main thread at add time, so it equals the
								// index the element lands at: 0, 1 and 2 for a chain of three.
								element.status_count = tweets.getCount();
								element.location = 4;
								tweets.add(element);
							}
						});
						id = status.getInReplyToStatusId();
					}
				} catch (TwitterException e) {
					// A failure keeps the rows already added and shows the shared error toast.
					Common.nanikaga(ConversationActivity.this);
				}
			}
		}).start();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched as usual first, so the list still gets every touch, and only
		// then fed to the detector, whose result this method returns.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	private final GestureDetector.SimpleOnGestureListener onGestureListener =
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public void onLongPress(MotionEvent e) {
					long_tap = true;
					vib.vibrate(50);
					super.onLongPress(e);
				}

				@Override
				public boolean onDown(MotionEvent e) {
					long_tap = false;
					// MotionEvent.obtain makes a copy, since the original event is recycled after
					// dispatch.
					touch_event = MotionEvent.obtain(e);
					return super.onDown(e);
				}
			};
}
