/*
 * Shows one Twitter user's screen as five swipeable pages: timeline, profile, follows, followers
 * and favorites. The first time the pager builds a page, that page's list or profile widgets are
 * wired up and its first twitter4j request starts; pulling at the end of a list calls the same
 * fetch method again for the next page or cursor. Every request runs on a new thread and posts its
 * results through handler to the main thread, where items are inserted at running index counters
 * and any pull in progress is completed. The timeline and favorites adapters and status maps live
 * on the application-wide Globals object, so onPause copies them into fields and onResume puts
 * them back. Every touch also passes through a gesture detector that records the last down event
 * and whether it became a long press, and status clicks pass both on.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class UserActivity extends Activity {

	/**
	 * Static, so it is shared by every instance of this activity; onCreate assigns it from
	 * Common.getTwitter, so the most recently created instance sets the client all of them use.
	 */
	static Twitter twitter;
	Globals globals;
	Intent i;
	SharedPreferences settings;
	/**
	 * Unlike the status adapters, these two are held only by this activity, and instantiateItem
	 * creates each one once.
	 */
	UserListAdapter users_follow, users_follower;
	
	PullToRefreshListView lv_timeline;
	PullToRefreshListView lv_follow;
	PullToRefreshListView lv_follower;
	PullToRefreshListView lv_favorites;
	ViewPagerAdapter viewPagerAdapter;
	Handler handler;
	
	User user;
	String screen_name;
	
	/**
	 * Keyed by status id, so a status fetched twice overwrites its entry. onCreate creates these
	 * maps, the first onResume publishes them to globals, getTimeline and getFavorites fill them
	 * through globals, and onPause takes the global references back here.
	 */
	HashMap<Long, Status> status_all_user;
	HashMap<Long, Boolean> status_all_user_isFavorited;
	HashMap<Long, Status> status_all_favorites;
	HashMap<Long, Boolean> status_all_favorites_isFavorited;
	/**
	 * Keyed by the list position each user was inserted at, which lets the follows and followers
	 * click handlers turn a clicked row into a user.
	 */
	SparseArray<User> user_all_follow;
	SparseArray<User> user_all_follower;
	
	int lv_init = 0;
	int cnt = 1;
	int cnt_favorite = 1;
	/**
	 * Next insertion position in the timeline adapter, which is also the number of statuses
	 * inserted so far: after two full pages of 100 it is 200.
	 */
	int index = 0;
	int index_favorites = 0;
	int index_follow = 0;
	int index_follower = 0;
	boolean inited_timeline = false;
	boolean inited_profile = false;
	boolean inited_follow = false;
	boolean inited_follower = false;
	boolean inited_favorited = false;
	boolean isFollower;
	boolean isFriend;
	boolean change = false;
	boolean long_tap;
	boolean cancel=false;	// Activityが終了したかどうか
	/**
	 * Twitter's cursor paging uses -1 for the first page; getFollow and getFollower replace it
	 * with the next cursor after each page that reports more.
	 */
	long follow_cursor = -1;
	long follower_cursor = -1;
	String icon_url;
	
	/**
	 * Hold this activity's copies of the shared list item and adapters while another screen may be
	 * using the global fields; onPause fills them and onResume writes them back.
	 */
	StatusListAdapter tweets_user = null;
	StatusListAdapter tweets_favorites = null;
	ElementStatus list_item = null;
	
	boolean cencel_getting_tl = false;

	/**
	 * Set by the gesture listener on every down and long press, then passed to StatusOnClick when
	 * a status row is clicked.
	 */
	MotionEvent touch_event;
	GestureDetector gestureDetector;
	Vibrator vib;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		i = getIntent();
		
		handler = new Handler();
		// Holds the stored settings, read here for the "donated" flag and handed to status clicks
		// and icon loading.
		settings = getSharedPreferences("Settings", MODE_PRIVATE);
		globals = (Globals)this.getApplicationContext();

		gestureDetector = new GestureDetector(this, onGestureListener);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Screen name of the user to show, taken from the launching intent; every request and the
		// own-profile checks below use it.
		screen_name = i.getStringExtra("screen_name");
		status_all_user = new HashMap<Long, Status>();
		status_all_user_isFavorited = new HashMap<Long, Boolean>();
		status_all_favorites = new HashMap<Long, Status>();
		status_all_favorites_isFavorited = new HashMap<Long, Boolean>();
		user_all_follow = new SparseArray<User>();
		user_all_follower = new SparseArray<User>();
		
		// The client must be set before the pager is built below, because building pages 0 to 2
		// already starts requests.
		twitter = Common.getTwitter(this);

		// The stored "donated" flag, false when absent, chooses between two layouts; both must
		// contain the ViewPager and PagerTabStrip ids looked up below.
		if(settings.getBoolean("donated", false)) {
			setContentView(R.layout.activity_steroid_user);
		} else {
			setContentView(R.layout.activity_non_steroid_user);
		}
		
		// ViewPager
		viewPagerAdapter = new ViewPagerAdapter(this);
		// ViewPagerAdapter inflates all five page views in its constructor, so getPageView can
		// return any page before the pager has shown it.
		ViewPager viewPager = (ViewPager) findViewById(R.id.ViewPager);
		viewPager.setAdapter(viewPagerAdapter);
		// Opening on page 1 (Profile) makes the pager also build the neighbouring pages 0 and 2
		// under its default offscreen limit, so the timeline and follows fetches start as soon as
		// the screen opens.
		viewPager.setCurrentItem(1);
		
		final PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.PagerTabStrip);
		// Tab titles that are not selected are drawn at 30% opacity, under a full-width underline
		// in the mention color.
		pagerTabStrip.setNonPrimaryAlpha(0.3f);
		pagerTabStrip.setDrawFullUnderline(true);
		pagerTabStrip.setBackgroundColor(Color.TRANSPARENT);
		pagerTabStrip.setTabIndicatorColor(getResources().getColor(
				R.color.status_name_mention));
    }

    /**
     * Starts one timeline request; it is called once when page 0 is first built and again by every
     * pull on that list.
     */
    public void getTimeline() {
    	Paging paging = new Paging();
		// Each call fetches the next page of up to 100 statuses; cnt starts at 1 and goes up by
		// one after every request that worked, so a failed page is retried rather than skipped.
		paging.setCount(100);
	    paging.setPage(cnt);

	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	            try {
	                // The network call runs on the worker thread, and cnt moves on only when it
	                // returns; a TwitterException skips the increment and goes to the catch block.
	                final ResponseList<twitter4j.Status> result = twitter.getUserTimeline(screen_name, paging);
	                cnt = cnt + 1;
	                // View and adapter changes have to happen on the main thread, so the results
	                // are handed to handler, which onCreate created on that thread.
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {		
	                		if(result != null) {
	                			for(twitter4j.Status status: result) {
	    	                        // Set in onPause and cleared in onResume; while the activity is
	    	                        // paused, the rest of a page already fetched is dropped.
	    	                        if (cencel_getting_tl) {
	    	                            break;
	    	                        }
	                		        globals.status_all_user.put(status.getId(), status);
	                		        globals.status_all_user_isFavorited.put(status.getId(), status.isFavorited());
	                		        ElementStatus tweet = new ElementStatus();
	                		        tweet.status = status;
	                		        // location 5 is the same value this activity passes to
	                		        // StatusOnClick for timeline rows, so the row and the click
	                		        // both carry the timeline code.
	                		        tweet.status_count = index;
	                		        tweet.location = 5;
	                		        // Inserting at the running index appends in the order
	                		        // received: page 1 fills positions 0 to 99 and page 2 starts
	                		        // at 100.
	                		        globals.tweets_user.insert(tweet, index);
	                		        index++;
	                			}
	                			globals.tweets_user.notifyDataSetChanged();
	                			// After a page has loaded, only a pull from the end is offered,
	                			// and that pull fetches the next page.
	                			lv_timeline.setMode(Mode.PULL_FROM_END);
	                		}
	                		// Only a pull-started call has a refresh to finish; the first
	                		// automatic load from instantiateItem finds none.
	                		if(lv_timeline.isRefreshing()) {
	                			lv_timeline.onRefreshComplete();
	                		}
	                	}
	                });
	            } catch (TwitterException e) {
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {
	                		// On failure the shared error handler runs and the pull is completed.
	                		Common.nanikaga(UserActivity.this);
	                		if(lv_timeline.isRefreshing()) {
	                			lv_timeline.onRefreshComplete();
	                		}
	                	}
	                });
	            }
	    	}
	    }).start();
    }
	
    /**
     * Same paging scheme as the timeline, with its own counter cnt_favorite, also advanced only
     * after a request that worked.
     */
    public void getFavorites() {
    	Paging paging = new Paging();
		paging.setCount(100);
	    paging.setPage(cnt_favorite);

	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	            try {
	                // Same flow as getTimeline, but without the pause check: a favorites page that
	                // has been fetched is always inserted in full.
	                final ResponseList<twitter4j.Status> result = twitter.getFavorites(screen_name, paging);
	                cnt_favorite++;
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {		
	                		if(result != null) {
	                			for(twitter4j.Status status: result) {
	                		        globals.status_all_favorites.put(status.getId(), status);
	                		        globals.status_all_favorites_isFavorited.put(status.getId(), status.isFavorited());
	                		        ElementStatus tweet = new ElementStatus();
	                		        tweet.status = status;
	                		        tweet.status_count = index_favorites;
	                		        // location 6 matches the value favorites clicks pass to
	                		        // StatusOnClick.
	                		        tweet.location = 6;
	                		        globals.tweets_favorites.insert(tweet, index_favorites);
	                		        index_favorites++;
	                			}
	    	                    lv_favorites.setMode(Mode.PULL_FROM_END);
	    	                    globals.tweets_favorites.notifyDataSetChanged();
	                		}
	                		if(lv_favorites.isRefreshing()) {
	                			lv_favorites.onRefreshComplete();
	                		}
	                	}
	                });
	            } catch (TwitterException e) {
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {
	                		Common.nanikaga(UserActivity.this);
	                		if(lv_favorites.isRefreshing()) {
	                			lv_favorites.onRefreshComplete();
	                		}
	                	}
	                });
	            }
	    	}
	    }).start();
    }
    
    /**
     * Loads one page of the accounts this user follows; follow_cursor picks the page, starting at
     * -1 for the first.
     */
    public void getFollow() {
	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	            try {
	                // follow_cursor is read on the worker thread and changed only in the posted
	                // runnable, so a request that fails leaves it unchanged and the next pull asks
	                // for the same page again.
	                final PagableResponseList<User> result = twitter.getFriendsList(screen_name, follow_cursor);
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {		
	            			if(result != null) {
	                			for(User user: result) {
	                				ElementUser user_element = new ElementUser();
	                				user_element.user = user;
	                			    // The same counter keys the lookup array and the adapter
	                			    // position, which keeps user_all_follow.get(row) and the row
	                			    // showing that user in step.
	                			    user_all_follow.put(index_follow, user);
			                        users_follow.insert(user_element, index_follow);
			                        index_follow++;
	                			}
	                			users_follow.notifyDataSetChanged();
	                			// The pull is completed before the mode changes, so a list that
	                			// has just reached its end still has its spinner closed.
	                			if(lv_follow.isRefreshing()) {
		                			lv_follow.onRefreshComplete();
		                		}
                				// With more pages, the next cursor is saved and pulling from the
                				// end loads them; on the last page pulling is turned off, so
                				// getFollow is not called again.
                				if(result.hasNext()) {
                					follow_cursor = result.getNextCursor();
                					lv_follow.setMode(Mode.PULL_FROM_END);
                				} else {
                					lv_follow.setMode(Mode.DISABLED);
                				}
	                		} else {
	                			if(lv_follow.isRefreshing()) {
		                			lv_follow.onRefreshComplete();
		                		}
	                		}
	                	}
	                });
	            } catch (TwitterException e) {
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {
	                		Common.nanikaga(UserActivity.this);
	                		if(lv_follow.isRefreshing()) {
	                			lv_follow.onRefreshComplete();
	                		}
	                	}
	                });
	            }
	    	}
	    }).start();
    }
    
    /**
     * Mirror of getFollow for this user's followers, with its own cursor, index counter, lookup
     * array and list.
     */
    public void getFollower() {
	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	            try {
	                final PagableResponseList<User> result = twitter.getFollowersList(screen_name, follower_cursor);
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {		
	            			if(result != null) {
	                			for(User user: result) {
	                				ElementUser user_element = new ElementUser();
	                				user_element.user = user;
	                			    user_all_follower.put(index_follower, user);
	                			    users_follower.insert(user_element, index_follower);
			                        index_follower++;
	                			}
	                			users_follower.notifyDataSetChanged();
	                			if(lv_follower.isRefreshing()) {
		                			lv_follower.onRefreshComplete();
		                		}
                				// For example, a user with 450 followers has more than one page:
                				// after the first page hasNext is true and pulling stays on, and
                				// the list is disabled once a page reports no next cursor.
                				if(result.hasNext()) {
                					follower_cursor = result.getNextCursor();
                					lv_follower.setMode(Mode.PULL_FROM_END);
                				} else {
                					lv_follower.setMode(Mode.DISABLED);
                				}
	                		} else {
	                			if(lv_follower.isRefreshing()) {
		                			lv_follower.onRefreshComplete();
		                		}
	                		}
	                	}
	                });
	            } catch (TwitterException e) {
	                handler.post(new Runnable() {
	                	@Override
	                	public void run() {
	                		Common.nanikaga(UserActivity.this);
	                		if(lv_follower.isRefreshing()) {
	                			lv_follower.onRefreshComplete();
	                		}
	                	}
	                });
	            }
	    	}
	    }).start();
    }
    
	// ViewPagerに入れるアダプター
	private class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Viewの実体たち
		 */
		private Page[] pages = {
				new Page(R.layout.activity_no_ad_lv),
				new Page(R.layout.activity_no_ad_user_profile),
				new Page(R.layout.activity_no_ad_lv),
				new Page(R.layout.activity_no_ad_lv),
				new Page(R.layout.activity_no_ad_lv)
		};

		/**
		 * Tab titles in page order; the profile request replaces entries 0, 2, 3 and 4 with
		 * versions that end in the user's counts.
		 */
		private String pageTitle[] = {
			"Timeline",
			"Profile",
			"Follows",
			"Followers",
			"Favorites"
		};
		
		/**
		 * コンストラクタ
		 * @param context
		 */
		public ViewPagerAdapter(Context context) {
			// Every page is inflated here, once, and the same View objects are reused each time
			// the pager adds them back.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			for (Page page : pages) {
				page.initView(inflater);
			}
		}

		/**
		 * Pageに応じたViewを返す。
		 * @param position 取得したいPageのposition
		 * @return Viewのインスタンス
		 */
		public View getPageView(int position) {
			// Gives the code that wires each page its inflated view, so lists can be found before
			// the pager first shows that page.
			return pages[position].getView();
		}

		/**
		 * @return Pageの数
		 */
		@Override
		public int getCount() { return pages.length; }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so a plain identity check
			// matches a view to its key.
			return view == object;
		}

		/**
		 * PagerにPageを登録
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(pages[position].getView(), 0);
			// Each case first refreshes an adapter that already exists, because the pager may have
			// removed and re-added the page; the inited_ flags make the setup below run only once
			// per page.
			if(lv_init < pages.length) {
			    switch (position) {
			    case 0:
    	            if(globals.tweets_user != null) {
                        globals.tweets_user.notifyDataSetChanged();
                    }
			    	if(!inited_timeline) {
	        			inited_timeline = true;
	        			
	        			// The adapter is stored on globals rather than in this activity, so code
	        			// elsewhere can reach the timeline list through the shared object, and
	        			// onPause saves it with the others.
	        			globals.tweets_user = new StatusListAdapter(UserActivity.this, new ArrayList<ElementStatus>());
	        			// Pages 0, 2, 3 and 4 all inflate the same list layout, so each finds its
	        			// own list under the same id inside its own page view.
	        			lv_timeline = (PullToRefreshListView)viewPagerAdapter.getPageView(0).findViewById(R.id.lv_timeline);
	        			lv_timeline.setAdapter(globals.tweets_user);
	        			lv_timeline.setOnItemClickListener(new OnItemClickListener() {
	        				@Override
	        				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        					// Clicks are ignored while the shared menu flag is set.
	        					if(!globals.menu_open) {
	            					// The clicked row's adapter index is its list position minus
	            					// one, and the chosen item is also stored on globals before
	            					// the click handler runs.
	            					globals.list_item = globals.tweets_user.getItem(position - 1);

	        					    // The last down event and long-press flag recorded by the
	        					    // gesture listener are passed along, which lets the handler
	        					    // tell a long press from a short tap.
	        					    StatusOnTouchAction.StatusOnClick(
	        							UserActivity.this,
	        							5, 
	        							false, 
	        							globals.tweets_user.getItem(position -1), 
	        							v,
	        							touch_event, 
	        							long_tap, 
	        							settings
	        					    );
	        					}
	        				}
	    	        	});
	        			
	        			lv_timeline.setOnRefreshListener(new OnRefreshListener<ListView>() {
	        				@Override
	        				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	        					getTimeline();
	        				}
	        			});
	        			// Loads page 1 as soon as the list is set up, before any pull.
	        			getTimeline();
	        		}
	        		break;
			    case 1:
	        		if(!inited_profile) {
	        			inited_profile = true;
	        			
	        			final ImageView user_icon = (ImageView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_icon);
	        			final ImageView protected_icon = (ImageView)viewPagerAdapter.getPageView(1).findViewById(R.id.protected_icon);
	        			// The follow toggle gets a listener only when the screen is not the
	        			// signed-in user's own; the relationship request below is gated the same
	        			// way and is what makes the button visible.
	        			final ToggleButton button_reration = (ToggleButton)viewPagerAdapter.getPageView(1).findViewById(R.id.button_reration);
	                    
	        			final TextView user_reration = (TextView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_reration);
	        			final TextView user_screen_name = (TextView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_screen_name);
	        			final TextView user_name = (TextView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_name);
	        			final TextView user_biography = (TextView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_biography);
	        			final TextView user_location = (TextView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_location);
	        			final TextView user_url = (TextView)viewPagerAdapter.getPageView(1).findViewById(R.id.user_url);

	        			if(!screen_name.equals(globals.my_twitter_screen_name)) {
        		            button_reration.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        						@Override
        						public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        							// change is true only while code sets the button itself, so
        							// those programmatic setChecked calls do not send another
        							// follow or unfollow request.
        							if(!change) {
        								// Checked means follow, unchecked means unfollow; each
        								// choice runs its request on a new thread and shows a
        								// short toast when it works.
        								if(isChecked) {
        									new Thread(new Runnable() {
        									    @Override
        									    public void run() {
        									        try {
        									            twitter.createFriendship(screen_name);
        									            handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                    UserActivity.this,
                                                                    "フォローしました",
                                                                    Toast.LENGTH_SHORT
                                                                ).show();
                                                            }
                                                        });
        									        } catch (TwitterException e) {
        									            handler.post(new Runnable() {
        									                public void run() {
                                                                Common.nanikaga(
                                                                    UserActivity.this
                                                                );
                                                                // If the follow fails, the button is turned back off
                                                                // with change set, so the revert does not fire an
                                                                // unfollow request.
                                                                change = true;
                                                                buttonView.setChecked(false);
                                                                change = false;
        									            }
        									        });
        									        }
        									    }
        									}).start();
        								} else {
        									new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        twitter.destroyFriendship(screen_name);
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(
                                                                    UserActivity.this,
                                                                    "フォロー解除しました",
                                                                    Toast.LENGTH_SHORT
                                                                ).show();
                                                            }
                                                        });
                                                    } catch (TwitterException e) {
                                                        handler.post(new Runnable() {
                                                            public void run() {
                                                                Common.nanikaga(
                                                                    UserActivity.this
                                                                );
                                                                // A failed unfollow turns the button back on under
                                                                // the same guard, leaving it showing that the user
                                                                // is still followed.
                                                                change = true;
                                                                buttonView.setChecked(true);
                                                                change = false;
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();
        								}
        							}
        						}
        		            });
    	                }
	        			
	        			user_screen_name.setText("@"+screen_name);
	        			
                    	// An icon already held in globals.user_icons for this screen name is shown
                    	// at once; otherwise the larger icon URL is looked up and GetIcon is
                    	// started on the main thread with it.
                    	if (globals.user_icons != null && globals.user_icons.get(screen_name) != null) {
                    		user_icon.setImageBitmap(globals.user_icons.get(screen_name));
                    	} else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // icon_url is a field rather than a local so the posted
                                        // runnable can read it after the worker thread has set it.
                                        icon_url = twitter.showUser(screen_name).getBiggerProfileImageURLHttps();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                GetIcon getIcon = new GetIcon();
    			                                getIcon.getIcon(
    			                                	UserActivity.this,
    			                                	screen_name,
    			                                	icon_url,
    			                                	user_icon,
    			                                	false,
    			                                	false,
    			                                	null,
    			                                	settings
    			                                );
                                            }
                                        });
                                    } catch (TwitterException e) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Common.nanikaga(UserActivity.this);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    	
        				// Loads the full user record on its own thread; the name, optional fields
        				// and tab counts are filled in on the main thread once it returns.
        				new Thread(new Runnable() {
        					@Override
        					public void run() {
        				        try {
        				            user = twitter.showUser(screen_name);
        					        handler.post(new Runnable() {
        					        	@Override
        					        	public void run() {

        					        		user_name.setText(user.getName());
    							            user_name.setVisibility(View.VISIBLE );

        					        		// Biography and location are shown only when present
        					        		// and not empty; URL is checked only for null.
        					        		if(user.getDescription() != null && !user.getDescription().equals("")) {
                                                user_biography.setText("【自己紹介】\n"+user.getDescription());
                                                user_biography.setVisibility(View.VISIBLE );
        					        		}
        					        		
        					        		if(user.getLocation() != null && !user.getLocation().equals("")) {
        					        			user_location.setText("【所在地】 "+user.getLocation());
        					        			user_location.setVisibility(View.VISIBLE );
        					        		}
        					        		
        					        		if(user.getURL() != null) {
                                                user_url.setText("【URL】 "+user.getURL());
                                                user_url.setVisibility(View.VISIBLE );
        					        		}
        					        		
        					        		// The lock icon is made visible only for protected
        					        		// accounts.
        					        		if(user.isProtected()) {
        					        			protected_icon.setVisibility(View.VISIBLE);
        					        		}

    							            UserActivity.this.setTitle("@"+user.getScreenName());
    							            // For example, a user with 1234 statuses gets the tab
    							            // title "Timeline 1234"; getPageTitle returns whatever
    							            // the array holds when the strip asks.
    							            pageTitle[0] = "Timeline " + String.valueOf(user.getStatusesCount());
    							            pageTitle[2] = "Follows " + String.valueOf(user.getFriendsCount());
    							            pageTitle[3] = "Followers " + String.valueOf(user.getFollowersCount());
    							            pageTitle[4] = "Favorites " + String.valueOf(user.getFavouritesCount());
        					        	}
        					        });
        				        } catch (TwitterException e) {
        				            handler.post(new Runnable() {
        				                public void run() {
        				                    Common.nanikaga(UserActivity.this);
        				                }
        				            });
        				        }
        					}
        				}).start();

        				if(!screen_name.equals(globals.my_twitter_screen_name)) {
        			        new Thread(new Runnable() {
        					    @Override
        					    public void run() {
        					        try {
        					            // The viewed user is the source and the signed-in user the
        					            // target: isFollower means the viewed user follows the
        					            // signed-in user, and isFriend means the signed-in user
        					            // follows them.
        					            Relationship rerationship = twitter.showFriendship(screen_name, globals.my_twitter_screen_name);
        						        isFollower = rerationship.isTargetFollowedBySource();
        						        isFriend = rerationship.isTargetFollowingSource();
        						        
        						        handler.post(new Runnable() {
        						        	@Override
        						        	public void run() {
        									// Sets the button to the current follow state without
        									// sending a request, then shows it for the first time.
        									change = true;
        									button_reration.setChecked(isFriend);
        									change = false;
        						        	button_reration.setVisibility(View.VISIBLE);
        						        	
        						        	// One of four labels is chosen from the two flags:
        						        	// both true, only isFollower, only isFriend, or
        						        	// neither.
        						        	if(isFollower && isFriend) {
        						        		user_reration.setText("相互フォロー");
        						        	} else if(isFollower && !isFriend) {
        						        		user_reration.setText("ファン");
        						        	} else if(!isFollower && isFriend) {
        						        		user_reration.setText("片思い");
        						        	} else {
        						        		user_reration.setText("無関係");
        						        	}
        						        }
        						    });
        					        } catch (TwitterException e) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                            	Common.nanikaga(UserActivity.this);
                                    	    }
                                    	});
        					        }
        					    }
        					}).start();
        				}
	        		}
	        		break;
		    case 2:
		    	if(users_follow != null) {
                    users_follow.notifyDataSetChanged();
                }
		    	// Follows page setup: adapter, click handler, pull to load more, and the first
		    	// getFollow call.
		    	if(!inited_follow) {
	    		    inited_follow = true;

	    		    users_follow = new UserListAdapter(UserActivity.this, new ArrayList<ElementUser>());
	                lv_follow = (PullToRefreshListView)viewPagerAdapter.getPageView(2).findViewById(R.id.lv_timeline);
	                lv_follow.setAdapter(users_follow);
	                lv_follow.setOnItemClickListener(new OnItemClickListener() {
	    				@Override
	    				public void onItemClick(AdapterView<?> a, View v, int position, long id) { 
	    					// The click position is one more than the index used in
	    					// user_all_follow, so the same minus-one offset as the status lists
	    					// finds the clicked user.
	    					StatusMenuAction.ViewUser(
	    						UserActivity.this,
	    						user_all_follow.get(position - 1).getScreenName()
	    					);
	    				}
	    	        });
	    	        
	    			lv_follow.setOnRefreshListener(new OnRefreshListener<ListView>() {
	    				@Override
	    				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	    					getFollow();
	    				}
	    			});
	    			getFollow();
	    		}
		    	break;
		    case 3:
	    		if(users_follower != null) {
                    users_follower.notifyDataSetChanged();
                }
                // Followers page setup, mirroring the follows page but using its own adapter,
                // array and getFollower.
                if(!inited_follower) {
		    	    inited_follower = true;

		    	    users_follower = new UserListAdapter(UserActivity.this, new ArrayList<ElementUser>());
	                lv_follower = (PullToRefreshListView)viewPagerAdapter.getPageView(3).findViewById(R.id.lv_timeline);
	                lv_follower.setAdapter(users_follower);
	                lv_follower.setOnItemClickListener(new OnItemClickListener() {
	    				@Override
	    				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	    					StatusMenuAction.ViewUser(
	    							UserActivity.this,
	    							user_all_follower.get(position - 1).getScreenName()
	    					);
	    				}
	    	        });
	                
	    			lv_follower.setOnRefreshListener(new OnRefreshListener<ListView>() {
	    				@Override
	    				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	    					getFollower();
	    				}
	    			});
	    			getFollower();
	    		}
	    		break;
		    case 4:
		    	if(globals.tweets_favorites != null) {
                    globals.tweets_favorites.notifyDataSetChanged();
                }
		    	// Favorites page setup, following the timeline page with location 6 and
		    	// getFavorites.
		    	if(!inited_favorited) {
	    		    inited_favorited = true;

	    		    globals.tweets_favorites = new StatusListAdapter(UserActivity.this, new ArrayList<ElementStatus>());
	        		lv_favorites = (PullToRefreshListView)viewPagerAdapter.getPageView(4).findViewById(R.id.lv_timeline);
	        		lv_favorites.setAdapter(globals.tweets_favorites);
		    	    lv_favorites.setOnItemClickListener(new OnItemClickListener() {
		    			@Override
		    			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		    				if(!globals.menu_open) {
		    					globals.list_item = globals.tweets_favorites.getItem(position-1);

        					    StatusOnTouchAction.StatusOnClick(
        							UserActivity.this,
        							6, 
        							false, 
        							globals.tweets_favorites.getItem(position-1), 
        							v,
        							touch_event, 
        							long_tap, 
        							settings
        					    );
		    				}
		    			}
					});
		    	    
					lv_favorites.setOnRefreshListener(new OnRefreshListener<ListView>() {
	    				@Override
	    				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	    					getFavorites();
	    				}
	    			});
					getFavorites();
		    	}
                break;
			}
		}
			
			// The returned view is the key that isViewFromObject later compares against.
			return pages[position].getView();
		}

		/**
		 * Removes the page's view from the pager but keeps it in pages, so instantiateItem can add
		 * the same view again with its list and data intact.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		/**
		 * PageにTitleを表示するときに使う。
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions 0 to 4 index straight into pageTitle, in the same order as pages.
			return pageTitle[position];
		}

		/**
		 * pagesを構成する1つの要素
		 *
		 */
		private class Page {
			/** 取得したビューを保持 */
			private View view;
			/** ViewのリソースID */
			private int resource;

			/**
			 * コンストラクタ
			 * @param resource
			 */
			Page(int resource) {
				this.resource = resource;
			}

			/**
			 * Viewを初期化
			 * @param inflater XML展開に使用
			 */
			void initView(LayoutInflater inflater) {
				// Inflated without a parent; the pager attaches the view itself when it adds the
				// page.
				view = inflater.inflate(resource, null);
			}

			/**
			 * このPageが持つViewを返す
			 */
			View getView() {
				return view;
			}
		}
	}
    
	/**
	 * Puts this activity's saved references back into the shared fields and lets timeline pages be
	 * inserted again. Before a page adapter exists, the saved value is null and that null is
	 * copied too; instantiateItem creates the adapters when the pages are built.
	 */
	@Override
    public void onResume() {
    	globals.list_item = list_item;
        globals.tweets_user = tweets_user;
        globals.tweets_favorites = tweets_favorites;
        cencel_getting_tl = false;
        
        globals.status_all_user = status_all_user;
        globals.status_all_user_isFavorited = status_all_user_isFavorited;
        globals.status_all_favorites = status_all_favorites;
        globals.status_all_favorites_isFavorited = status_all_favorites_isFavorited;
        
        super.onResume();
    }
	
	/**
	 * Runs before another screen can replace the shared fields, so taking the global references
	 * here keeps this activity's lists and maps for the matching onResume.
	 */
	@Override
    public void onPause() {
		// Stops any timeline page still being added to the list until the activity resumes.
		cencel_getting_tl = true;
		
		list_item = globals.list_item;
		tweets_user = globals.tweets_user;
		tweets_favorites = globals.tweets_favorites;
		
		status_all_user = globals.status_all_user;
		status_all_user_isFavorited = globals.status_all_user_isFavorited;
		status_all_favorites = globals.status_all_favorites;
		status_all_favorites_isFavorited = globals.status_all_favorites_isFavorited;
		
		super.onPause();
	}
	
	/**
	 * The event goes through normal dispatch first, so the lists still get their clicks; the
	 * gesture detector then sees the same event, and its result is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		super.dispatchTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Keeps touch_event and long_tap current for every touch, so a status click can be handled as
	 * a long press when the last press lasted long enough.
	 */
	private final OnGestureListener onGestureListener = new SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			long_tap = true;
			// Vibrates for 50 ms as feedback that the press counts as a long tap.
			vib.vibrate(50);
			super.onLongPress(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			long_tap = false;
			// A copy is taken because the system may reuse the event object after dispatch, and
			// touch_event is read later when the click arrives.
			touch_event = MotionEvent.obtain(e);
			return super.onDown(e);
		}
	};
	
	/**
	 * Sets the finished flag before the normal finish.
	 */
	@Override
	public void finish() {
        cancel=true;
        super.finish();
    }
}
