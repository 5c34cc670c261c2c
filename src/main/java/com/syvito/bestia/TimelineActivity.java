/*
 * Shows one Twitter account's mentions, home timeline and a log of retweets, favorites and
 * deletions as three pull-to-refresh lists in a ViewPager, and reacts to live user-stream events
 * with sounds, vibration, toasts and status-bar notifications. onCreate picks the layout and
 * either calls startTimeline directly or first runs TwitterAuthActivity to get an account.
 * startTimeline binds StatusNotifyService and builds the pager, then a worker thread fetches the
 * user's id and screen name, opens the stream and runs LoadTweet for the timeline and for
 * mentions. REST pages and stream events reach the lists only through addStatus, which is always
 * posted to the UI thread through the shared handler. The adapters, counters and status maps live
 * in the shared Globals object, and the initialize_cancel flag stops the later startup steps once
 * the activity is cancelled or destroyed.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterStream;
import twitter4j.User;
import twitter4j.UserStreamAdapter;

/**
 * Two interaction modes sit on top of the lists: multi_reply, where taps select several tweets to
 * answer at once, and quick_post, an inline text box sent by the post button. The back key, a page
 * change and the post button leave these modes, in that priority.
 */
public class TimelineActivity extends Activity {

	//Activityの破棄フラグ
	boolean initialize_cancel;
	
	
	//ツイート表示ListView
	PullToRefreshListView lv_mentions;
	/**
	 * Each list is assigned in ViewPagerAdapter.instantiateItem the first time its page is built,
	 * so a list can still be null before then; DisableMultiReply checks each one for null.
	 */
	PullToRefreshListView lv_timeline;
	PullToRefreshListView lv_responses;
	
	//SE
	MediaPlayer se_retweet;
	/**
	 * Created in onCreate from raw resources and started by the stream callbacks; onDestroy resets
	 * and releases all four.
	 */
	MediaPlayer se_reply;
	MediaPlayer se_favo;
	MediaPlayer se_follow;
	
	//VIBRATION
	Vibrator vib;

	//GestureDetector
	GestureDetector gestureDetector;
	/**
	 * Copy of the last ACTION_DOWN event, taken in onDown and handed with long_tap to
	 * StatusOnTouchAction.StatusOnClick when a list row is tapped.
	 */
	MotionEvent touch_event;
	
	//長押しフラグ
	boolean long_tap;
	
    //PreferenceManager
    SharedPreferences settings;
    /**
     * Holds default_account and default_account_screen_name; the screen name also becomes the
     * middle tab's title.
     */
    SharedPreferences twitter_settings;
	
    //Twitter Streaming API
    TwitterStream twitterStream;
    //streamingをbindさせるサービス
    private boolean isBound;
    /**
     * Set in onServiceConnected and cleared on disconnect; StatusNotify in MODE_ACTIVITY calls it,
     * so the service must be bound by then.
     */
    private StatusNotifyService statusNotifyService;
    
	//Handler
	Handler handler = new Handler();

	//ProgressDialog for Initialization
	ProgressDialog progressDialog_initialization;
	/**
	 * Becomes true once the initialization dialog is dismissed, either after both first loads end
	 * or on the first failed load, so the dismissal and the reset of loading happen only once.
	 */
	boolean progressDialog_initialization_status;
	
	//アプリケーションのバージョン
	PackageInfo pi = null;
	
    //Notification
    NotificationManager notificationManager;
	/**
	 * Id of the next status-bar notice; StatusTicker keeps at most three separate notices and
	 * folds the rest into one.
	 */
	int notify_id = 0;

	//PowerHandle
	PowerManager.WakeLock wakelock;
	/**
	 * The wake lock and keyguard check are used together: while the lock screen shows, stream
	 * events wake the screen for a MODE_ACTIVITY notice.
	 */
	KeyguardManager keyguardManager;

	
	//DeviceStatus
	boolean manner_mode = false;
	/**
	 * Refreshed by getMannerMode right before each sound and vibration decision; silent blocks
	 * both, vibrate mode blocks only the sound.
	 */
	boolean silent_mode = false;

	
	//現在のmax_id
	long max_id = 0;
	/**
	 * Paging cursors for older pages, each one less than the oldest id of the last page loaded; 0
	 * means no cursor yet, and the request then fetches the newest page.
	 */
	long max_id_mention = 0;


	/**
	 * Counts finished LoadTweet runs; the initialization dialog closes when it reaches 2, that is
	 * after the first timeline load and the first mention load have both ended.
	 */
	int loading_count = 0;
	
	//Background Check
	boolean background;

	//Mode
	public static final int MODE_TOAST = 0;
	/**
	 * Chooses how StatusNotify shows its view: as a custom toast, or handed to the bound
	 * StatusNotifyService.
	 */
	public static final int MODE_ACTIVITY = 1;
	
	//SenderMode
	public static final int NORMAL = 0;
	/**
	 * Action codes for StatusNotify; each picks a caption, a background and whether a tweet or a
	 * user view is shown.
	 */
	public static final int MENTIONED = 1;
	public static final int RETWEETED = 2;
	public static final int FAVORITED = 3;
	public static final int UNFAVORITED = 4;
	public static final int DELETE_STATUS = 5;
	public static final int FOLLOW = 6;

	
	//タブ
	PagerTabStrip pagerTabStrip;

	//スワイプ処理
	ViewPager viewPager;
   	
	//画面処理のインスタンス
	ViewPagerAdapter viewPagerAdapter;

	//twitter4j
	Twitter twitter;
	
	//recentity replied tweet
	LinkedHashMap<Long, Status> multi_reply_list;
	
	//クローバルフィールド
	Globals globals;
	
	
	/**
	 * Set in instantiateItem so each list's adapter and listeners are created only once, even
	 * though the pager may instantiate the same page again later.
	 */
	boolean inited_mentions = false;
	boolean inited_timeline = false;
	boolean inited_responses = false;
	
	//多重リプライモード
	boolean multi_reply;
	
	/**
	 * True from the start of the first loads until the initialization dialog closes; while true,
	 * list taps and the search key do nothing.
	 */
	boolean loading;
	
	boolean mention;
	
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, as tracked by dispatchTouchEvent.
	 */
	boolean tap = false;
	
	/**
	 * Raised only while a quick post is being handed to Post, so a second tap in that window is
	 * rejected with the length toast.
	 */
	boolean posting;
	
	/**
	 * True while the inline quick-post box is visible; disableQuickPost and the back key turn it
	 * off.
	 */
	boolean quick_post;
	
	//自分で自分のTweetをふぁぼったか否か
	boolean jikofavo;
	
	/**
	 * Handles back, search, both volume keys and the camera key here and returns true for them, so
	 * the volume keys never change the volume; every other key goes to the superclass. Back first
	 * leaves multi-reply, then quick-post mode, and closes the activity only when
	 * returnkey_disable is off.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		boolean result = true;
		
    	SharedPreferences.Editor editor = settings.edit();
    	
    	//KEYCODE_BACK
		if(keyCode == KeyEvent.KEYCODE_BACK){
				
			if(multi_reply){
				DisableMultiReply();
			}
			else if(quick_post){
				disableQuickPost();
			}
			else if(settings.getBoolean("returnkey_disable", false)){
				
				Toast.makeText(TimelineActivity.this, getResources().getString(R.string.dont_shutdown), Toast.LENGTH_SHORT).show();
				
			}
			else{
				
				result = super.onKeyDown(keyCode, msg);
			
			}
			
		}
		//KEYCODE_SEARCH
		else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			
			// Search is ignored while the first loads are still running.
			if(!loading){

				Intent i = new Intent(getApplicationContext(), SearchActivity.class);
				startActivity(i);
			
			}
			
		}
		
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){

			// Volume up keeps the screen on and stores nosleep, which onResume re-applies after
			// onStop cleared the flag; volume down undoes both. Pressing either key twice only
			// shows the already-set toast.
			if(!settings.getBoolean("nosleep", false)){

				//スリープ無効を保存
				editor.putBoolean("nosleep", true);
				editor.commit();
				
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				Toast.makeText(TimelineActivity.this, getResources().getString(R.string.sleep_false), Toast.LENGTH_SHORT).show();
				
			}
			else{

				Toast.makeText(TimelineActivity.this, getResources().getString(R.string.sleep_already_false), Toast.LENGTH_SHORT).show();
				
			}
			
		}

		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){

			if(settings.getBoolean("nosleep", false)){

				//スリープ有効を保存
				editor.putBoolean("nosleep", false);
				editor.commit();
				
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				Toast.makeText(TimelineActivity.this, getResources().getString(R.string.sleep_true), Toast.LENGTH_SHORT).show();
				
			}
			else{

				Toast.makeText(TimelineActivity.this, getResources().getString(R.string.sleep_already_true), Toast.LENGTH_SHORT).show();
				
			}
			
		}
		
		
		else if(keyCode == KeyEvent.KEYCODE_CAMERA){

			// Key repeat sends further down events while the key is held; the flag lets only the
			// first one open TweetActivity, and onKeyUp clears it.
			if(!cameraKeyDown){
				
				cameraKeyDown = true;
				
				Intent i = new Intent(getApplicationContext(), TweetActivity.class);
				i.putExtra("camera", true);
				startActivity(i);
				
			}

		}
		
		
		
		else{

			result = super.onKeyDown(keyCode, msg);
			
		}
		
		

		return result;
		
	}


	
	/**
	 * Set by the first camera key down, cleared on camera key up.
	 */
	boolean cameraKeyDown = false;
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_CAMERA){
			
			cameraKeyDown = false;
			
		}
		
		return super.onKeyUp(keyCode, event);
	}



	/**
	 * Fed by dispatchTouchEvent. onDown clears long_tap and keeps a copy of the event; onLongPress
	 * sets long_tap and gives a 50 ms buzz. The post button and the list tap handlers read
	 * long_tap afterwards to tell a long press from a plain tap.
	 */
	private final GestureDetector.SimpleOnGestureListener onGestureListener
	        = new GestureDetector.SimpleOnGestureListener() {

	    @Override
	    public void onLongPress(MotionEvent e) {
	    // 長押しされた時の処理

	    	long_tap = true;
	    	
	    	vib.vibrate(50);
	    	
	    	super.onLongPress(e);
	    }
	    
	    
	   @Override   public boolean onDown(MotionEvent e) {

	    	//長押しフラグの初期化
	    	long_tap = false;
		   
	    	//イベント保存
	    	touch_event = MotionEvent.obtain(e);
	    	
	        return super.onDown(e);

		}
	};
	
	
	
	
	
    /**
     * Order matters here: the preferences must be loaded before the layout is chosen, and the
     * layout must be set before quick_post is looked up and before startTimeline looks up the
     * pager, tab strip and post button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       
      //共通変数の初期化
      globals = ((Globals)getApplication());
      globals.GlobalsAllInit();
        

      //デフォルトアカウント表示
      twitter_settings = getSharedPreferences("Twitter_settings", MODE_PRIVATE);
      
      //PreferenceManager
      settings = getSharedPreferences("Settings", MODE_PRIVATE);
      
      initialize_cancel = false;
      
      //GestureDetectorの初期化
      gestureDetector = new GestureDetector(TimelineActivity.this, onGestureListener);
	  
      //バイブレーションの確保
      vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      
  	  //アプリケーションのバージョン
  	  try {
  		
  	    // When the package is not found, the package info field simply stays null.
  	    pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        
  	  } catch (PackageManager.NameNotFoundException e2) {}

  	  
  	  //PowerHandle
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  	  // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and
  	  // ON_AFTER_RELEASE keeps it on briefly after release; the stream callbacks hold it only
  	  // around a MODE_ACTIVITY notice.
  	  wakelock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK |
  	          PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "wakelock");
  	  keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

  	  
  	 //プリファレンスから寄付情報を取得 
   	 if(settings.getBoolean("donated", false)){
	    	
   		 //寄付済の場合は即座に広告を除去
		 setContentView(R.layout.activity_steroid_timeline);
		 
     }
   	 else{
   		 
		 // The donated flag picks one of two layouts; both must provide the quick_post, ViewPager,
		 // PagerTabStrip and post ids used later.
		 setContentView(R.layout.activity_non_steroid_timeline);
   		 
   	 }
  	  
    	
      globals.quick_post = (EditText) findViewById(R.id.quick_post );
      
  	  se_retweet = MediaPlayer.create(this, R.raw.retweet);
  	  se_reply = MediaPlayer.create(this, R.raw.reply);
  	  se_favo = MediaPlayer.create(this, R.raw.favo);
  	  se_follow = MediaPlayer.create(this, R.raw.follow);
  	  
      // Without a stored default account, the auth screen runs first with request code 1, and
      // onActivityResult then starts the timeline on success or finishes on cancel.
      String default_account = twitter_settings.getString("default_account", null);
      
      if(default_account != null){
      
    	  //デフォルトアカウントが存在すれば開始
    	  startTimeline();
    	  
      }
      else{
 
    	  //Twitter_settingsのIntent
    	  Intent i = new Intent(getApplicationContext(), TwitterAuthActivity.class);
    	  startActivityForResult(i, 1);
    	  
      }
      
		

    

    }

    /**
     * Runs once per activity, from onCreate or after authentication. It clears old cache files,
     * builds the pager, tab strip, dialog and post button on the UI thread, starts one worker
     * thread for the account lookup, the stream and the first loads, and finally shows a version
     * dialog when the stored VersionCode is older.
     */
    public void startTimeline(){

  	  
  	  File cache_dir = new File( getExternalFilesDir("cache").toString());
  	  
	  // Deletes the contents of the cache folder, each file an argument of rm, when the folder
	  // already exists. The folder itself is kept.
	  if(cache_dir.exists()){

	  	  //古いキャッシュの削除
	      Runtime runtime = Runtime.getRuntime();
		  
	      try {

		       File[] cache_files = cache_dir.listFiles();
		       // The array holds rm, -R and then one path per cached entry; with two cached files
		       // it has four elements. exec does not wait for the process, so the deletion runs
		       // alongside the rest of startup.
		       String[] command = new String[cache_files.length + 2];
		       command[0] = "rm";
		       command[1] = "-R";
		       for(int i = 0; i < cache_files.length; i++) command[i + 2] = cache_files[i].getPath();
		       runtime.exec(command);
		       
		   } catch (IOException e1) {
		   }

	      
	  }
      
    	//キーボードの制御オブジェクトの確保
	   final InputMethodManager inputMethodManager =
	                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      
    	//streamingのサービスのBind
    	doBindService();

    	//twitterのinit
        twitter = Common.getTwitter(TimelineActivity.this);
      
      
      	// The adapter's constructor inflates all three pages at once, while the lists inside are
      	// wired up later in instantiateItem. Page 1, the home timeline, is shown first without a
      	// scroll animation.
      	viewPagerAdapter = new ViewPagerAdapter(TimelineActivity.this);
     	viewPager = (ViewPager) findViewById(R.id.ViewPager);
     	viewPager.setAdapter(viewPagerAdapter);
 	    viewPager.setCurrentItem(1, false);

 	   
 	    // Moving to another page leaves multi-reply mode, which clears the selections in every
 	    // list.
 	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

 	    	 @Override
 	    	 public void onPageSelected(int page) {
 	    	
 	    		if(multi_reply){
 	    			DisableMultiReply();
 	    		}
 	    		
 	    	 }
 	    	 
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

    	});
 	    
     	// Non-selected tab titles are drawn at 30% opacity; the indicator uses the mention color,
     	// the same color that marks multi-reply mode on the tab text.
     	pagerTabStrip = (PagerTabStrip) findViewById(R.id.PagerTabStrip);
     	pagerTabStrip.setNonPrimaryAlpha(0.3f);
     	pagerTabStrip.setDrawFullUnderline(true);
     	pagerTabStrip.setBackgroundColor(Color.TRANSPARENT);
     	pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.status_name_mention));

    	// Cancelling the dialog sets initialize_cancel and finishes the activity, so the worker
    	// thread skips whatever startup steps remain. The key listener consumes only the search
    	// key, so search cannot be opened over the dialog.
    	progressDialog_initialization = new ProgressDialog(TimelineActivity.this);
		progressDialog_initialization.setMessage(getResources().getString(R.string.initializing));
		progressDialog_initialization.setIndeterminate(false);
		progressDialog_initialization.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_initialization.setCancelable(true);
		progressDialog_initialization.setOnCancelListener( new DialogInterface.OnCancelListener() {

		    @Override
		    public void onCancel(DialogInterface d){
		    	
		    	initialize_cancel=true;
		    	
		    	d.cancel();
		    	finish();
		    }
		   });
		
		progressDialog_initialization.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
	        @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				return KeyEvent.KEYCODE_SEARCH == keyCode;
		    	
		    }
		    
		});
		
    	//ポストボタン
        findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
        	
    		// A long press only opens the quick-post box, and only when it is closed. A plain tap
    		// sends the quick post when the box is open, otherwise opens a multi-reply
    		// TweetActivity in multi-reply mode, otherwise opens an empty TweetActivity.
    		@Override
    		public void onClick(View v) {
    	
    	        // long_tap was set by the gesture detector during the same touch, before this
    	        // click arrives.
    	        if(long_tap){
    	        	
    	        	//クイックポストのオンオフ
        	        if(!quick_post){
        	        	
        	        	quick_post = true;
        	        	
        	        	globals.quick_post.setVisibility(View.VISIBLE);
        	        	globals.quick_post.requestFocus();
        	        	inputMethodManager.showSoftInput(globals.quick_post, InputMethodManager.SHOW_IMPLICIT);

        	        }
    	        	
    	        }
    	        else{
    	        
    	        	//クイックポストか否かの判定
        	        if(quick_post){
        	        	
        	        	// The same over-140 toast covers an empty box, text longer than 140
        	        	// characters and a send already in progress.
        	        	if(globals.quick_post.length() > 140 || globals.quick_post.length() == 0 || posting){
        	        	
        	        		Toast.makeText(TimelineActivity.this, getResources().getString(R.string.over140), Toast.LENGTH_SHORT).show();	

        	        	}
    	        	    else{
    	        	
    	        	    	// posting is set here and cleared once this branch ends, right after
    	        	    	// post.post returns.
    	        	    	posting = true;
    	        	    	
    		        		Post post = new Post();
    		        		
    		        		// Replying to a retweet answers the original tweet.
    		        		if(globals.quick_post_reply != null) {
    		        		
        		        		if(globals.quick_post_reply.isRetweet()){
        	
        		        			// The boolean marks the post as a reply, followed by the id of
        		        			// the tweet being answered.
        		        			post.post(TimelineActivity.this,
        		        					globals.quick_post.getText().toString(), true, globals.quick_post_reply.getRetweetedStatus().getId(), false, null, handler);
        		        		}
        		        		else{
        	
        		        			post.post(TimelineActivity.this, 
        			        				globals.quick_post.getText().toString(), true, globals.quick_post_reply.getId(), false, null, handler);
        		        			
        		        		}
    		        		
    		        			// The reply target is used once and then cleared, so the next
    		        			// quick post is a plain tweet.
    		        			globals.quick_post_reply = null;
    		        			
    		        		}
    		        		else{
    		        			
    		        			// false and 0 send the text as a plain tweet with no reply target.
    		        			post.post(TimelineActivity.this, 
    			        			globals.quick_post.getText().toString(), false, 0, false, null, handler);
    		        			
    		        		}
    		        		
    		        		// With quick_jikkyou off, the box is closed and the keyboard hidden
    		        		// after each send; with it on, the box stays open and is only emptied,
    		        		// so several posts can follow one another.
    		        		if(!settings.getBoolean("quick_jikkyou", false)){
    	
    		        			disableQuickPost();

    		        			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	
    		        		}
    		        		else{
    		        			
    	   		        		//クイックポストを閉じずに、直前の書き込み内容を消すのみ
    	   		        		globals.quick_post.setText("");
    		        				
    		        		}
    		        		
    	        	    }
    		        		
        	        	posting = false;
        	        	
    	        }
    	        else if(multi_reply){
        	       
        	        //マルチリプライか否かの判定
	        		if(multi_reply_list.size() > 1){		        		
		        		       		
		        		Intent create_i = new Intent(getApplicationContext(), TweetActivity.class);
		       		
		        		//Tweetするテキストの作成
		        		String status_text = ".";
		        		long reply_id = 0;
		        		String reply_text = null;
		        		boolean header = true;
		        		
		        		for (Iterator<Long> it = multi_reply_list.keySet().iterator(); it.hasNext();) {
		        		
		        			Long id = it.next();

		        			String screen_name;
		        			
		        			if(!multi_reply_list.get(id).isRetweet()){

		        				screen_name = multi_reply_list.get(id).getUser().getScreenName();
			        		
		        				// Only the first selected tweet supplies reply_id and reply_text;
		        				// for a retweet both come from the retweeted original.
		        				if(header){
		        			
		        					reply_id = multi_reply_list.get(id).getId(); 
		        					reply_text = multi_reply_list.get(id).getText();
		        					header = false;
		        					
		        				}
		        		
		        			}
		        			else{

		        				screen_name = multi_reply_list.get(id).getRetweetedStatus().getUser().getScreenName();
			        			
		        				if(header){
		        			
		        					reply_id = multi_reply_list.get(id).getRetweetedStatus().getId(); 
		        					reply_text = multi_reply_list.get(id).getRetweetedStatus().getText();
		        					header = false;
		        				}
		        		
		        			}
		        			
		        			status_text += "@" + screen_name + " ";
		        			
		        		}
		        		
		        		create_i.putExtra("reply", true);
		        		create_i.putExtra("multi_reply", true);
		        		create_i.putExtra("reply_id", reply_id);
		        		create_i.putExtra("reply_text", reply_text);
		        		// The whole address line travels as the reply_screen_name extra.
		        		create_i.putExtra("reply_screen_name", status_text);
		        		
		        		//リプライのTweet画面表示
		        		DisableMultiReply();
		        		
		        		startActivity(create_i);
		        		
	        		
	        		}
	        		else{
		        		
	        			Toast.makeText(TimelineActivity.this, getResources().getString(R.string.select_couple_of_tw), Toast.LENGTH_SHORT).show();	
	        			
	        		}
		        	
        	    
        	        
	        	}
        	    else{	        	
        	       
        	        	//Tweet画面表示
    	        		Intent create_i = new Intent(getApplicationContext(), TweetActivity.class);
    	        		
    	        		startActivity(create_i);
    	        		
    	        		
        	    }
    	        
    	       }
        	
    	  }
    });

		// The dialog is shown before the worker thread starts, and the thread's loads dismiss it.
		progressDialog_initialization_status = false;
		progressDialog_initialization.show();
    		
    	// Network work runs on this thread, and all UI changes go back through handler. A failure
    	// to get the id or the screen name posts Common.nanikaga, finishes the activity and
    	// returns before the stream or the loads start.
    	new Thread(new Runnable() {
            
            @Override
            public void run() {

            	try {
            			            		
            		//twitterオブジェクト
            		globals.my_twitter_id = twitter.getId();
            		
            	} catch(final IllegalStateException e) {

               		handler.post(new Runnable() {
	 	        		
                 		@Override
	 	        		public void run() {
	 	        			
	 	        			Common.nanikaga(TimelineActivity.this);
	 	        				 	        			
	 	        		}
	 	        	});
	 	        		
                 	e.printStackTrace();
                 	finish();
                 	return;

            	} catch(final TwitterException e) {

               		handler.post(new Runnable() {
	 	        		
                 		@Override
	 	        		public void run() {
	 	        			
	 	        			Common.nanikaga(TimelineActivity.this);
	 	        				 	        			
	 	        		}
	 	        	});
	 	        		
                 	e.printStackTrace();
                 	finish();
                 	return;

            	}

            	// The screen name is what LoadTweet and onStatus search for, as @name, to spot
            	// mentions.
            	try {
            			            		
            		globals.my_twitter_screen_name = twitter.getScreenName();
            		
            	} catch(final IllegalStateException e) {

               		handler.post(new Runnable() {
	 	        		
                 		@Override
	 	        		public void run() {
	 	        			
	 	        			Common.nanikaga(TimelineActivity.this);
	 	        				 	        			
	 	        		}
	 	        	});
	 	        		
                 	e.printStackTrace();
                 	finish();
                 	return;

            	} catch(final TwitterException e) {

               		handler.post(new Runnable() {
	 	        		
                 		@Override
	 	        		public void run() {
	 	        			
	 	        			Common.nanikaga(TimelineActivity.this);
	 	        				 	        			
	 	        		}
	 	        	});
	 	        		
                 	e.printStackTrace();
                 	finish();
                 	return;

            	}
            	
		  	    //StreamingAPIの開始
                twitterStream =  Common.getTwitterStream(TimelineActivity.this);
		  	    twitterStream.addListener(new MyUserStreamAdapter());
		  	    twitterStream.addConnectionLifeCycleListener(new MyConnectionLifeCycleListener());
		    	
                if(!initialize_cancel){
		  	    
                	//Streamingの開始
		  	    	twitterStream.user();
		  	    
                }
		    	
		    	// Set before the loads so taps and search stay blocked until the dialog closes.
		    	loading=true;
			    	
				// Each LoadTweet starts its own thread, so the timeline and mention loads run at
				// the same time, and loading_count reaches 2 only after both have ended.
				if(!initialize_cancel){
			    	
					//タイムライン読み込み
					LoadTweet("timeline", null);
			    	
				}
            	
				if(!initialize_cancel){
					
					//メンション読み込み
			    	LoadTweet("mention", null);
			    	
				}
            	
            }
    	}).start();
  	  
  	 //パッケージ情報保存
  	 SharedPreferences.Editor editor = settings.edit();
  	  	     	
  	   // The stored code is read before it is overwritten, so the check below compares against the
  	   // previous launch; a stored 0 means first run, which also shows the dialog.
  	   int vCode = settings.getInt("VersionCode", 0);

   	   editor.putInt("VersionCode", pi.versionCode);
   	   editor.putString("VersionName", pi.versionName);
   	   
   	   editor.commit();
   	   
  	  if(pi != null){
  	  
  		  if(pi.versionCode > vCode || vCode == 0){

			  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimelineActivity.this);
				alertDialogBuilder.setTitle("バージョン情報" + "(Ver. " + pi.versionName + ")");
				alertDialogBuilder.setMessage("・微修正\n・投稿画面の広告を削除");
				alertDialogBuilder.setNegativeButton("閉じる", null);
				alertDialogBuilder.setCancelable(true);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
				
				}
  		  
  	  }
   	   
    }

    
    /**
     * With a user, matches the screen name against the newline-separated mute_screen_name setting.
     * Without one, takes the client name from group 2 of Constant.PATTERN_VIA applied to the
     * status source, or to the retweeted original's source for a retweet, and matches it against
     * mute_client_name; a source the pattern does not match counts as the client Web. Each match
     * is an exact, case-sensitive comparison with one whole line.
     */
    public boolean isMute(Status status, User user){
    	
    	boolean mute_flag;
    	
		//ミュートTweetの判定
		if(user != null){
		
			//ミュートスクリーンネーム取得
			String[] muted_screen_names = settings.getString("mute_screen_name", "").split("\n"); 
			
   	     	//ミュートユーザーか否か
   	     	if(Arrays.asList(muted_screen_names).contains(user.getScreenName())){
   	     		
   	     		mute_flag = true;
   	     		
   	     	}
   	     	else{
   	     	
   	     		mute_flag = false;
   	     		
   	     	}
   		
		}
		else{

			Matcher matcher;	
			
			//ミュートクライアント名取得
			String[] muted_client_names = settings.getString("mute_client_name", "").split("\n");

        	if(!status.isRetweet()){
        	
	        	//マッチャーの設定
	        	matcher = Constant.PATTERN_VIA.matcher(status.getSource());
		        		
        	}
			else{
				
	        	//マッチャーの設定
    	        matcher = Constant.PATTERN_VIA.matcher(status.getRetweetedStatus().getSource());
			
			}
			
			//viaの要素見つかり次第
        	if(matcher.find()){
			
				//ミュートクライアントか否か
        		if(Arrays.asList(muted_client_names).contains(matcher.group(2))){
				
    				mute_flag = true;

        		}
        		else{
        			
    				mute_flag = false;
    			
        		}
        		
    		}
    		else{
    		
				//ミュートクライアントか否か
        		if(Arrays.asList(muted_client_names).contains("Web")){
				
    				mute_flag = true;

        		}
        		else{
        			
    				mute_flag = false;
    			
        		}
    		
    		}
        		
		}
		
		
		
    	return mute_flag;
    	
    }
    
    //ReceiveStatusを各リストに挿入
    public void addStatus(Status status, String target_timeline, int index, boolean my_status_is_favorited, boolean mention, User favoritter){
    	
    	//ミュートか否か
		if(!isMute(status, null)){

    		// Inserts status at index into the list named by target_timeline: timeline,
    		// timeline_and_mentions, mentions or responses. Any other name only updates the maps.
    		// A status from a muted client is dropped entirely. Must run on the UI thread, since
    		// it changes adapters and scroll positions; every caller in this activity posts it
    		// through handler.
    		ElementStatus tweet;
    		ElementStatus tweet_mention;

    		tweet = new ElementStatus();
    		tweet_mention = new ElementStatus();

    		//新規Statusがmy_ItemsにMapとしてない場合に作成
   	        if(globals.my_items.get(status.getId()) == null){
   	        	
	        	// my_items keeps a three-slot array per status id, slot 0 for the timeline row, 1
	        	// for the mention row and 2 for the response row, matching the location values set
	        	// below.
	        	globals.my_items.put(status.getId(), new ElementStatus[3]);
	        	
	        }
    		
    		tweet.status = status;
    		
    		//My StatusがFavoriteされたか否かの判別
    		if(my_status_is_favorited){
    			
    			tweet.favoritter = favoritter;
    			
    		}
    		
    		//Timeline挿入
    		if(target_timeline.equals("timeline")){
    			
    			//現在表示されている最上行位置の取得
    			int position = lv_timeline.getFirstVisiblePosition();
                int y = lv_timeline.getScroll(); 
                
    			// The row gets the current count of the list it joins, which is incremented only
    			// at the end of this method, so the first row added gets 0.
    			tweet.status_count = globals.status_count;
    			tweet.location = 0;
    			
    			globals.tweets_timeline.insert(tweet, index);
    	    	globals.tweets_timeline.notifyDataSetChanged();
    	        
    	        //スクロール場所の復元
    	        if((index == 0) && (position != 0)){
                
                	// When a row goes in at the top while the list is scrolled down, selecting one
                	// row further at the same offset keeps the visible rows still; a first visible
                	// row of 5 becomes 6. At the very top the list is left alone and shows the new
                	// row.
                	lv_timeline.setSelectionFromTop(position + 1, y);	        	
                	
                }
    	        
    	        //自分のStatusをMapに保存
    	        if(status.getUser().getId() == globals.my_twitter_id){
    		        	
    		        if(globals.my_items.get(status.getId()) == null){
    		        	
    		        	globals.my_items.put(status.getId(), new ElementStatus[3]);
    		        	
    		        }
    		        
    	        	globals.my_items.get(status.getId())[0] = tweet;
    	    	}
				
    		}
    		//mentionsにもTimelineにも挿入
    		else if(target_timeline.equals("timeline_and_mentions")){
    			
    			// Two separate elements share one status, so each list keeps its own selection
    			// flag and count for it.
    			tweet_mention.status = status;
    			
    			//現在表示されている最上行位置の取得
    			int position = lv_timeline.getFirstVisiblePosition();
                int y = lv_timeline.getScroll(); 
                
                int position2 = lv_mentions.getFirstVisiblePosition();
                int y2 = lv_mentions.getScroll(); 
                
    			tweet.status_count = globals.status_count;
    			tweet.location = 0;

    			
    			globals.tweets_timeline.insert(tweet, index);
    			globals.tweets_timeline.notifyDataSetChanged();
        	        
        	      //スクロール場所の復元
        	    if((index == 0) && (position != 0)){
                    
                    // Restores the timeline scroll after the top insert of one row.
                    lv_timeline.setSelectionFromTop(position + 1, y);	        	
                    	
                }
        	        
        	    // The mention row takes the mention counter, which is separate from the timeline
        	    // counter used just above.
        	    tweet_mention.status_count = globals.status_count_mentions;
    			tweet_mention.location = 1;
    			
    			globals.tweets_mention.insert(tweet_mention, index);
	        	globals.tweets_mention.notifyDataSetChanged();
        	        
        	      //スクロール場所の復元
        	    if((index == 0) && (position2 != 0)){
                    
        	    	lv_mentions.setSelectionFromTop(position2 + 1, y2);	        	
                    	
                }
    			
	        	//自分のStatusをMapに保存
	        	if(status.getUser().getId() == globals.my_twitter_id){
	        		
	        		// Both slots can be written directly because the array was created above when
	        		// the id was new.
	        		globals.my_items.get(status.getId())[0] = tweet;
	        		globals.my_items.get(status.getId())[1] = tweet_mention;

	        	}
    	        	
	        	
    		}
    		//mentionsに挿入
    		else if(target_timeline.equals("mentions")){
    			
    			//現在表示されている最上行位置の取得
    			int position = lv_mentions.getFirstVisiblePosition();
                int y = lv_mentions.getScroll(); 
                
    			tweet.status_count = globals.status_count_mentions;
    			tweet.location = 1;

    			globals.tweets_mention.insert(tweet, index);
	    		globals.tweets_mention.notifyDataSetChanged();
        	        
	    		if((index == 0) && (position != 0)){
                    
                    lv_mentions.setSelectionFromTop(position + 1, y);	        	
                    	
                }
        	        
	    		//自分のStatusをMapに保存
	    		if(status.getUser().getId() == globals.my_twitter_id){
			        		
	    			globals.my_items.get(status.getId())[1] = tweet;
	    		        		
	    		}
					
	    	}
    		//Responsesに挿入
    		else if(target_timeline.equals("responses")){
			
    			//現在表示されている最上行位置の取得
    			int position = lv_responses.getFirstVisiblePosition();
                int y = lv_responses.getScroll(); 
			
    			tweet.status_count = globals.status_count_renponse;
    			tweet.location = 2;

    			globals.tweets_response.insert(tweet, index);
	    		globals.tweets_response.notifyDataSetChanged();
        	        
	    		if((index == 0) && (position != 0)){
                    
                    lv_responses.setSelectionFromTop(position + 1, y);	        	
                    	
                }
        	        
	    		//Mapに保存
	    		globals.my_items.get(status.getId())[2] = tweet;
					
    		}

    		//map挿入
    		//すべてのステータスに関するMap
    		globals.status_all.put(status.getId(), status);

    		//リツイート状況
    		if(status.isRetweet()){
    			
    			// A retweet's own favorite flags are always stored as false; otherwise isFavorited
    			// comes from the status and the by-others flag from the caller.
    			globals.status_all_isFavorited.put(status.getId(), false);
    			globals.status_all_isFavoritedByOther.put(status.getId(), false);
    			
    		}
    		else{

    			globals.status_all_isFavorited.put(status.getId(), status.isFavorited());
    			globals.status_all_isFavoritedByOther.put(status.getId(), my_status_is_favorited);
    			
    		}
    		
    		//カウントアップ
    		//すべてのステータスに対して表示順を保持
    		if(target_timeline.equals("timeline_and_mentions") || target_timeline.equals("timeline")){
    			
    			// Each counter advances only when its list received a row. LoadTweet passes the
    			// counter itself as the insert index, which appends after the rows counted so far,
    			// while stream events pass 0 to insert at the top.
    			globals.status_count++;
    			
    		}
    		
    		if(target_timeline.equals("timeline_and_mentions") || target_timeline.equals("mentions")){
    			
    			globals.status_count_mentions++;
    			
    		}
    		
    		if(target_timeline.equals("responses")){
    			
    			globals.status_count_renponse++;
    			
    		}
    		
    	}
    	
    }

    //タイムライン読み込み
    public void LoadTweet(final String timeline, final PullToRefreshBase.Mode mode){
  	  
    	// timeline loads the home timeline and any other name loads mentions; mode is the pull
    	// direction, or null for the first load. Requests run on a new thread and list changes are
    	// posted to handler. The home list is switched to PULL_FROM_END after each load, so after
    	// its first load it is only pulled for older tweets from max_id.
    	if(!initialize_cancel){
	    	
	    	new Thread(new Runnable() {
	            
	            @Override
	            public void run() {
	            		            	
			    	// Each load keeps its own page, as the timeline and mention loads run at the same
			    	// time. A failed request leaves it null, and the handler post below is then skipped.
			    	ResponseList<Status> statuses = null;
			    	try {
			    		
				    		Paging paging = new Paging();
				    		// Up to 100 tweets per request.
				    		paging.setCount(100);
				    		
			    	   		if(timeline.equals("timeline")){
	
			    	   			if(max_id != 0){
			    	   				
			    	   				paging.setMaxId(max_id);
			    	   				
			    	   			}
			    	   			   		
			    	   			statuses = twitter.getHomeTimeline(paging);
					    		
			    	   			if(statuses.size() != 0){
			    	   			
			    		    		// A page whose oldest tweet has id 1000 sets the cursor to
			    		    		// 999, so the next request starts just below it without
			    		    		// fetching that tweet again.
			    		    		max_id = statuses.get(statuses.size()-1).getId()-1;
			    	   			
			    	   			}
			    	   			
			    	   		}
			    	   		else{
			    	   			
			    	        	// Mentions use the cursor only for a pull from the end. A first
			    	        	// load or a pull from the start fetches the newest page and then
			    	        	// resets the cursor from it, so the next older page follows on
			    	        	// from that fresh page.
			    	        	if(mode == PullToRefreshBase.Mode.PULL_FROM_END){
				    	
			    	        		if(max_id_mention != 0){
			    	        	
			    	        			paging.setMaxId(max_id_mention);
			    	        		
			    	        		}
			    	        	
			    	        	}
				    	
			    	        	statuses = twitter.getMentionsTimeline(paging);
					     
			    	        	if(statuses.size() != 0){

			    	        		max_id_mention = statuses.get(statuses.size()-1).getId()-1;
			    	        		
			    	        	}
			    	   			
			    	   		}
			    		
			    	} catch(final TwitterException e) {
		            
			    		// On a failed load the dialog is dismissed at once, the status flag is set
			    		// so the loading_count check further down never dismisses it a second
			    		// time, and taps on list items are allowed again.
			    		if(!progressDialog_initialization_status){
			    			
			    			progressDialog_initialization.dismiss();
			    			progressDialog_initialization_status = true;
			    			loading = false;
			    			
			    		}

			    		handler.post(new Runnable() {
	 			    		
	 		            	@Override
	 			    		public void run() {
	 			    			
	 			    			if(e.isCausedByNetworkIssue()){
		 			    			
		 			    			Toast.makeText(TimelineActivity.this, "ネットワーク障害です", Toast.LENGTH_SHORT).show();
		 			    			
		 						}
		 						else{

		 			    			Toast.makeText(TimelineActivity.this, "多分API切れです", Toast.LENGTH_SHORT).show();
		 			    			
		 			    		}
	 			    			
	 			    		}
	 			    	});

	 			    }
			    	
		            // A final copy is needed so the posted Runnable can read the page.
		            final ResponseList<Status> page = statuses;
		            if(statuses != null){
			            	
        	        	handler.post(new Runnable() {
		        		
		 		            @Override
		 		            	
		        		    	public void run() {

					        	    	// A pull from the start clears the mention list and its
					        	    	// counter, so the fresh newest page replaces the list
					        	    	// instead of being appended to it.
					        	    	if(mode == PullToRefreshBase.Mode.PULL_FROM_START){
					        		
						    	    		globals.status_count_mentions = 0;
						    	    		globals.tweets_mention.clear();
						    	    		globals.tweets_mention.notifyDataSetChanged();

					        	    	}
					        	    	
					            		int i=1;
					        			for (Status status : page) {

				    		
					        				if (timeline.equals("timeline")) {
				    	            		
				    	            		//リプライのチェック
					        					if(status.getText().indexOf("@" + globals.my_twitter_screen_name) != -1){
						                		        	
						                  			addStatus(status, "timeline", globals.status_count, false, true, null);

					        					}
					        					else{
				        			    
					        						addStatus(status, "timeline", globals.status_count, false, false, null);
					        			    
					        					}
				        		
					        				}
					        				else{
				        			    
					        					// Mention pages are appended at the current mention
					        					// count.
					        					addStatus(status, "mentions", globals.status_count_mentions, false, true, null);
				    	            		
					        				}
					        				
				        		
				        			    	 if(i == page.size()){
				        				    		
				        						break;
				        						
				        				     }
				        			    	 
				        			    	 i++;
				    	            	
					        			}
						    
		        		    	}
		 		        	});
			    		
		            }

					//ローディングカウントアップ
	    			synchronized(TimelineActivity.this){ loading_count++; }
		        	
			    	// Stops the pull-to-refresh spinner of whichever list this load served.
			    	handler.post(new Runnable() {
	        		
	 		            @Override
	 		            	
	        		    public void run() {
	 		            	
	 		            	if(timeline.equals("timeline")){
	 		            		
	 		            		if(lv_timeline.isRefreshing()){

	 		            			lv_timeline.onRefreshComplete();
	 		            			
	 		            		}
	 		            		
	 		            	}
	 		            	else{
	 		            		
	 		            		if(lv_mentions.isRefreshing()){
	 		            			
	 		            			lv_mentions.onRefreshComplete();
	 		            			
	 		            		}
	 		            		
	 		            	}

	 		            }
	 		            
			    	});


					if(!progressDialog_initialization_status){

				    	// After the second of the two first loads ends, the dialog closes and taps
				    	// are allowed again. Later refresh loads push the count past 2, and by
				    	// then the status flag is already true, so the dialog is never touched
				    	// again.
				    	if(loading_count == 2){
				    		
				    		handler.post(new Runnable() {
				        		
				 		            @Override
				 		            	
				        		    public void run() {

							    		progressDialog_initialization.dismiss();

				 		            }
				 		            
						    	});

				    		progressDialog_initialization_status = true;
				    		
				    		loading = false;
							
				    	}
				    	
					}
		            	
		    		// After every load the home list can only be pulled from the end, for older
		    		// tweets, and the mention list from both ends.
		    		handler.post(new Runnable() {
	        		
	 		            @Override
	 		            	
	        		    public void run() {

	 		            	if(timeline.equals("timeline")){
	 		            		
	 		            		lv_timeline.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	 		            		
	 		            	}
	 		            	else{
	 		            		
	 		            		lv_mentions.setMode(PullToRefreshBase.Mode.BOTH);
	 		            		
	 		            	}

	 		            }
	 		            
			    	});
			    	
	            	
	            }
		    }).start();
	    	
    	}
		
    }   


	/**
	 * Touches go to the views first and then to the gesture detector, and the detector's result is
	 * what is returned. tap stays true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

			super.dispatchTouchEvent(ev);

	  
		  if(ev.getAction() == MotionEvent.ACTION_DOWN){
	    		
			  tap = true;
	    	  
	      }
	      
	      if(ev.getAction()==MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP){

	    	  tap = false;
	    	  
	      }

	      return gestureDetector.onTouchEvent(ev);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.activity_timeline, menu);
        return true;
    }
    
    
    //オプションメニュー用設定
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Handled items return true; unknown ids fall through to the superclass.
    	boolean ret=true;

      switch(item.getItemId()){  
        
      // Entering the mode creates a fresh insertion-ordered map, so replies follow tap order, and
      // tints the tab text as a mode marker; a second selection of the item leaves the mode and
      // DisableMultiReply turns the text white again.
      case R.id.multi_reply:
      //返信
      
      	if(!multi_reply){
      
      		//マルチリプライモード
      		multi_reply_list = new LinkedHashMap<Long, Status>();
    		  
      		//選択されたことを文字色で判別
    		pagerTabStrip.setTextColor(getResources().getColor(R.color.status_name_mention));
    		  
      		//マルチモード切り替え
      		multi_reply = true;
      		
      		Toast.makeText(TimelineActivity.this, getResources().getString(R.string.select_the_tweet), Toast.LENGTH_SHORT).show();
    		  
      	}
      	else{
      	
      		//マルチリプライモード解除
      		DisableMultiReply();
      		
      	}
      
      	break;   
       
      case R.id.menu_search:
      //検索
      
          //検索画面へ移行
          Intent search = new Intent(getApplicationContext(), SearchActivity.class);
          startActivity(search);
         
          break;
      
        case R.id.open_my_profile:
  
      	  // Opens the profile of the screen name fetched at startup.
      	  StatusMenuAction.ViewUser(TimelineActivity.this, globals.my_twitter_screen_name);
          
          break;
                 
                
         // Common.getAccounts returns two parallel arrays: row 0 holds the screen names shown in
         // the list, and row 1 the values stored as default_account, both indexed by the tapped
         // item.
         case R.id.select_account:
          //アカウント選択
        	  
        	  //アカウント指定
        	  final String[][] accounts = Common.getAccounts(TimelineActivity.this, twitter_settings);
        	  
              AlertDialog.Builder builder = new AlertDialog.Builder(TimelineActivity.this);
              builder.setTitle(getResources().getString(R.string.account_selection));
              
              //選択リスト指定
              builder.setItems(accounts[0], new DialogInterface.OnClickListener() {

	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	                    
	            	   // Picking an account saves it as the default and restarts: this activity
	            	   // finishes and a new TimelineActivity starts, whose onCreate reads the new
	            	   // default.
	            	   SharedPreferences.Editor editor = twitter_settings.edit();
	            	   
	            	   editor.putString("default_account", accounts[1][which]);
						editor.putString("default_account_screen_name", accounts[0][which]);
						
						editor.commit();
						
	            	   //Intent to TimelineActivity
	            	   finish();
	            	   
	            	   Intent timeline_activity = new Intent(getApplicationContext(), TimelineActivity.class);
	            	   
   	      		   	   startActivity(timeline_activity);
   	      		   	   
	               }

              });
              
            //ダイアログの開始
              builder.show();
        	  
                
          break;

          case R.id.settings:
          //設定
          
          	Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
			// Request code 0; onActivityResult closes this activity when the settings screen
			// returns RESULT_OK.
			startActivityForResult(settings, 0);   
	
			break;

          case R.id.send_opinion:

          //意見の送信
    		  
    		Intent create_i = new Intent(getApplicationContext(), TweetActivity.class);
    		  
    		// The WORD extra pre-fills the tweet text with the address for feedback.
    		create_i.putExtra("WORD", "@sample_dev ");
    		  
    		//Tweet画面表示
    		startActivity(create_i);  
    		  
			break;

          // After confirmation, createFriendship runs on a worker thread, and the success or
          // failure toast is posted back to the UI thread.
          case R.id.follow_atomi:
          //フォローする
	
			//選択ダイアログ
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimelineActivity.this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.a_follow) + ":" + "@sample_dev");
			alertDialogBuilder.setMessage(getResources().getString(R.string.follow_ok));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.hai),
	    			  
				new DialogInterface.OnClickListener() {
					
	    			//OKボタン反応
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {

	    						//フォロー
	    						new Thread(new Runnable() {
	
	    							@Override
	    							public void run() {
	    				    
	    	    						try {
	
	    	    							twitter.createFriendship("sample_dev");
	    	    							
	    	    							handler.post(new Runnable() {
	    		            	  
	    					            		@Override
	    					            	  
	    					            		public void run() {
	    					            	
	    					            			Toast.makeText(TimelineActivity.this, getResources().getString(R.string.succeeded), Toast.LENGTH_SHORT).show();
	    					            	
	    					            		}
	    					            	});                
	    								
	    	    						} catch (TwitterException e) {

	    					            	handler.post(new Runnable() {
	    		            	  
	    					            		@Override
	    					            	  
	    					            		public void run() {
	    					            	
	    					            			Toast.makeText(TimelineActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
	    					            	
	    					            		}
	    					            	});                
	
	    	    						}
	    	    						
	    							}      
	    
	    						}).start();
	    					
	    				   }
	
		    		 });
			
		          	     alertDialogBuilder.setNegativeButton(getResources().getString(R.string.iie),null);
			
			             //Dialogを閉じることを許可
		                 alertDialogBuilder.setCancelable(true);
			
		                 //Dialogの作成
		                 AlertDialog alertDialog = alertDialogBuilder.create();
			
		                 //Dialogの表示
		                 alertDialog.show();  
	  			 
          		break;

          case R.id.help:
          //ヘルプ
        	  
		      AlertDialog.Builder alertDialogBuilder_help = new AlertDialog.Builder(TimelineActivity.this);
		      alertDialogBuilder_help.setTitle("About");
		      // Reads the version name from the package info fetched in onCreate.
		      alertDialogBuilder_help.setMessage("Version:" + pi.versionName +
			 					"\nSound：魔王魂\n(C)2013 Example Studio All rights reserved.");
		      alertDialogBuilder_help.setPositiveButton("OK", null);
		      
		      //Dialogを閉じることを許可
		      alertDialogBuilder_help.setCancelable(true);
		      
		      //Dialogの作成
		      AlertDialog alertDialog_help = alertDialogBuilder_help.create();
		      
		      //Dialogの表示
		      alertDialog_help.show();

    		  
          break;

          case R.id.exit:
          //終了
          finish();
       
          break;

          default:
                 ret = super.onOptionsItemSelected(item);
      }
      
      return ret;
      
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the settings screen, whose RESULT_OK closes this activity. Code 1 is
        // authentication: OK starts the timeline, while cancel shows a failure toast and closes.
        // Other codes and results are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case 0:
	        	  
            if (resultCode == Activity.RESULT_OK) {
	      		   
	      		   finish();
	      		   
	        }
     
            break;
            
        case 1:
	        	  
            if (resultCode == Activity.RESULT_OK) {

            	startTimeline();

            }else if (resultCode == Activity.RESULT_CANCELED) {

           	 	Toast.makeText(TimelineActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
	             
            	finish();
           	 	
            }
            
            break;
    
		}
        
    }
    
    /**
     * Inflates the notice layout, sets its caption and background from action, appends a tweet
     * view built by Common or, for FOLLOW, a user view, and then shows it as a custom toast or
     * hands it to the bound service according to mode. The FOLLOW callers pass a null status; user
     * is read only by FAVORITED, UNFAVORITED and FOLLOW.
     */
    public void StatusNotify(Status status, int action, User user, int mode){
    	
    	//status_textのフォルダの呼び出し
    	LayoutInflater inflater = (LayoutInflater)getSystemService(TimelineActivity.LAYOUT_INFLATER_SERVICE);

    	//Liner Layoutでオプションを設定
    	LinearLayout base = (LinearLayout) inflater.inflate(R.layout.received_status_toast, null);

        // The caption is 90% of the stored window width; a 720 px window gives 648 px.
        TextView status_text = (TextView) base.findViewById(R.id.toast_status);
        //通知の幅を画面幅に合わせる
        status_text.setWidth((int)(globals.window_width * 0.9));
        
        //各通知処理、指定されたレイアウトを追加
    	LinearLayout tweet = null;
    	
    	switch(action){
    	
    		case NORMAL:
    			
    			status_text.setText(getResources().getString(R.string.new_tweet));
    			
    			//通常時
    			base.setBackgroundResource(R.layout.received_status_toast_background_normal);
    			
    			tweet = new Common().createTweet(TimelineActivity.this, status, false, 7, null);
    			
    			break;
    			
    		case MENTIONED:
    			
    			status_text.setText(getResources().getString(R.string.mentioned));
    			
    			//メンション時
    			base.setBackgroundResource(R.layout.received_status_toast_background_mention);
    			
    			tweet = new Common().createTweet(TimelineActivity.this, status, false, 7, null);
				
    			break;
    			
    		case RETWEETED:
    			
    			status_text.setText(getResources().getString(R.string.retweeted));
    			
    			//Reweet時
    			base.setBackgroundResource(R.layout.received_status_toast_background_retweet);
    			
    			tweet = new Common().createTweet(TimelineActivity.this, status, false, 7, null);
    			
    			break;

    		case FAVORITED:
    			
    			status_text.setText(getResources().getString(R.string.favorited));
    			
    			//Favorite時
    			base.setBackgroundResource(R.layout.received_status_toast_background_favorite);
    			
    			// For favorites a bare element carries only the favoriter into createTweet,
    			// together with the true flag.
    			ElementStatus favorited = new ElementStatus();
    			
    			favorited.favoritter = user;
				
    			tweet = new Common().createTweet(TimelineActivity.this, status, true, 7, favorited);
    			
    			break;

    		case UNFAVORITED:
    			
    			status_text.setText(getResources().getString(R.string.un_favorited));
    			
    			//Unfavorite時
    			base.setBackgroundResource(R.layout.received_status_toast_background_normal);
    			
    			// Unfavorites reuse the favorite path, with the normal background and the
    			// un-favorited caption.
    			ElementStatus unfavorited = new ElementStatus();
    			
    			unfavorited.favoritter = user;
				
    			tweet = new Common().createTweet(TimelineActivity.this, status, true, 7, unfavorited);
    			
    			break;

    		case DELETE_STATUS:
    			
    			status_text.setText(getResources().getString(R.string.deleted));
    			
    			base.setBackgroundResource(R.layout.received_status_toast_background_normal);
    			
    			tweet = new Common().createTweet(TimelineActivity.this, status, false, 7, null);
    			    			
    			break;

    		case FOLLOW:
    			
    			status_text.setText(getResources().getString(R.string.followed));
    			
    			base.setBackgroundResource(R.layout.received_status_toast_background_normal);
    			
    			tweet = new Common().createUser(TimelineActivity.this, user);
    			    			
    			break;
    		
    	}
    	
    	
        base.addView(tweet);
    	
    	//Toast表示の開始
       	switch(mode){
       	
   	    	case MODE_TOAST:
    			
    			Toast toast = new Toast(TimelineActivity.this);

    			// The toast shows the inflated view instead of plain text, for the short duration.
    			toast.setView(base);
    			
    			//トーストの表示時間を設定する
    			toast.setDuration(Toast.LENGTH_SHORT);

    			//トーストにビューを指定して表示する
    			toast.show();

   	    		break;
   	    		
   	    	case MODE_ACTIVITY:
    			
   	    		// Used by the stream callbacks only while the lock screen is showing, around the
   	    		// wake lock.
   	    		statusNotifyService.statusNotify(base);

   	    		break;
   	    		
       	}
    
    }
    
    //通知バーへの通知
    public void StatusTicker( String notify_text ){

		 // 通知をタップしたときに起動するActivityをIntentで指定
		 Intent intent = new Intent(TimelineActivity.this, TimelineActivity.class);
		 // Tapping the notice returns to this activity, clearing any activities above it; all
		 // notices share request code 0, so FLAG_UPDATE_CURRENT keeps one PendingIntent and
		 // updates it.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 PendingIntent contentIntent = PendingIntent.getActivity(TimelineActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		 // アイコンを読み込み
		 Bitmap largeIcon = BitmapFactory.decodeResource(TimelineActivity.this.getResources(), R.drawable.icon);
		 
		 // NotificationやTickerなど通知全般に関する共通設定
		 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		 builder.setContentIntent(contentIntent); // タップしたときにcontentIntentのActivityを起動
		 builder.setSmallIcon(R.drawable.icon_status); // 小アイコン（必須）
		 
		 builder.setContentTitle(TimelineActivity.this.getResources().getString(R.string.app_name)); // 通知の一行目のタイトル
		 builder.setLargeIcon(largeIcon); // 通知の大アイコン
		 builder.setWhen(System.currentTimeMillis()); // 通知のタイムスタンプ
		 builder.setDefaults(Notification.DEFAULT_LIGHTS); // 通知時のLED設定
		 builder.setAutoCancel(true); // 通知をタップしたら通知を削除

		 // 通知を作成して通知バーに通知を表示 
		 NotificationManager mng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		 // The first three notices, ids 0 to 2, each get their own entry with the text. The fourth
		 // clears them all and posts one generic notice as id 0, leaving notify_id at 1, so two
		 // more texted notices follow before the next reset.
		 if(notify_id < 3){
			 
			 builder.setTicker(notify_text); // 通知到着時に通知バーに一瞬だけ表示されるテキスト
			 builder.setContentText(notify_text); // 通知の二行目のテキスト
			 
			 mng.notify(notify_id, builder.getNotification());
			 
		 }
		 else{
			 
			 builder.setTicker(getResources().getString(R.string.new_activity)); // 通知到着時に通知バーに一瞬だけ表示されるテキスト
			 builder.setContentText(getResources().getString(R.string.new_activity)); // 通知の二行目のテキスト
			 
			 mng.cancelAll();
			 
			 notify_id = 0;
			 
			 mng.notify(notify_id, builder.getNotification());
			 
		 }
		 
		 notify_id++;
    
     }
    
    
    

//StreamingAPI設定************************************************************************************************************

    class MyUserStreamAdapter extends UserStreamAdapter {
    	
    	@Override
    	public void onStatus(Status status) {

    		//ミュートの判定
    		if(!isMute(status, null)){
    	  
				handler.post(new Runnable() {
	            
					@Override
					public void run() {
	
						getMannerMode();
				
						//自分のTweetがリツイートされた場合
						if(status.isRetweet() && status.getRetweetedStatus().getUser().getId() == globals.my_twitter_id){
				    			
							//responsesに追加
				  			addStatus(status, "responses", 0, false, false, null);
				  			
				  			if(settings.getBoolean("se_retweet", true) && !silent_mode && !manner_mode){
			        	
				  				se_retweet.start();
							
				  			}
                      
				  			// With vib_background on, the default, vibration happens only while
				  			// the activity is in the background; with it off, it is allowed at any
				  			// time. The per-event setting and silent mode are checked after that.
				  			if(settings.getBoolean("vib_background", true) && background || !settings.getBoolean("vib_background", true)){
						
				  				if(settings.getBoolean("vib_retweet", true) && !silent_mode){

				  					vib.vibrate(vib_pattern_retweet, -1);

				  				}

				  			}	
				  	        				  			
					
				  			////
						    if(keyguardManager.inKeyguardRestrictedInputMode()){

						    	// While the lock screen is up, the screen is woken around handing
						    	// the view to the service; otherwise a status-bar ticker is added
						    	// when in the background, and a toast is always shown.
						    	if(settings.getBoolean("wakeup_retweet", true)){
				  		
						    		wakelock.acquire();
						    		StatusNotify(status, RETWEETED, null, MODE_ACTIVITY);
						    		wakelock.release();
				        		
						    	}
				              
						    }
						    else{

						    	if(settings.getBoolean("ticker_retweet", true) && background){

						    		StatusTicker(getResources().getString(R.string.a_rt) + "：" + status.getRetweetedStatus().getText());
				              		
						    	}
	                            
						    	StatusNotify(status, RETWEETED, null, MODE_TOAST);
						    	
						    }
						    ////
						    
						    
						}
						else if(!status.isRetweet() && status.getText().indexOf("@" + globals.my_twitter_screen_name) != -1){

							addStatus(status, "timeline_and_mentions", 0, false, true, null);
							
				        	//timelineとmentionの場合
			        	            
				        	if(settings.getBoolean("se_reply", true) && !silent_mode && !manner_mode){
				  		        	
				        		se_reply.start();
								
							}
	                  
							if(settings.getBoolean("vib_background", true) && background || !settings.getBoolean("vib_background", true)){
							
				        		if(settings.getBoolean("vib_reply", true) && !silent_mode){

				        			vib.vibrate(vib_pattern_reply, -1);
	                				
				        		}
	              	        
				        	}	
					  	        				  		

						    if(keyguardManager.inKeyguardRestrictedInputMode()){

						    	if(settings.getBoolean("wakeup_reply", true)){
				  		
						    		wakelock.acquire();
							    	StatusNotify(status, MENTIONED, null, MODE_ACTIVITY);
						    		wakelock.release();
				        		
						    	}
				              
						    }
						    else{

						    	if(settings.getBoolean("ticker_reply", true) && background){
				        		
						    		StatusTicker(getResources().getString(R.string.a_mention) + "：" + status.getText());
	                			
						    	}
	                            
						    	StatusNotify(status, MENTIONED, null, MODE_TOAST);
                
						    }
                

						}
						else{
            
							addStatus(status, "timeline", 0, false, false, null);

							//通常ツイートの自動リロード

    	        			//自分のtweetは表示対象外
							if((status.getUser().getId() != globals.my_twitter_id) && settings.getBoolean("shinchaku", false)){
    					        			
								StatusNotify(status, NORMAL, null, MODE_TOAST);
    				
							}
    				
						}
						
					}
                    
                });
            
    		}
	        
    		super.onStatus(status); 
    	}

    	
    	//バイブレーションパターン(待ち時間と振動時間の交互)
    	final long[] vib_pattern_reply = {
    			
    		0, //start without a delay
    		125, 125, 125,
    		375, 125, 125, 125
    	};

    	/**
    	 * Patterns alternate off and on times in milliseconds, starting with the off delay, and -1
    	 * plays them once; the retweet pattern buzzes 250, pauses 250 and buzzes 250, while reply
    	 * uses three short bursts, a pause of 375, then three more.
    	 */
    	final long[] vib_pattern_retweet = {
    			
        	0, //start without a delay
        	250, 250, 250,
    	};

    	final long[] vib_pattern_favo = {
    			
           	0, //start without a delay
           	500,
    	};

    	final long[] vib_pattern_follow = {
    			
           	0, //start without a delay
           	1000,
    	};
    	
    	/**
    	 * Only favorites of the user's own tweets are handled, self-favorites included, which
    	 * jikofavo records; the favoriter's screen-name mute is checked first, and a muted
    	 * favoriter is ignored completely.
    	 */
    	@Override
    	public void onFavorite(User user_source, User user_target,
    							Status status) {

    		if(!isMute(null, user_source)){

    	        //自分のふぁぼAの状況を把握
    			if(user_target.getId() == globals.my_twitter_id){
    			
    				if(user_source.getId() == globals.my_twitter_id){

    					jikofavo = true;
    				}
    				else{
    					
    					jikofavo = false;
    					
    				}
    				
    				handler.post(new Runnable() {
    					
						@Override
						public void run() {
    		            
							getMannerMode();
								
							//すべてresponsesに追加
    						addStatus(status, "responses", 0, true, false, user_source);
							
							if(settings.getBoolean("se_favo", true) && !silent_mode && !manner_mode){
	    				        	
    				        	se_favo.start();
								
							}
		                    
							if(settings.getBoolean("vib_background", true) && background || !settings.getBoolean("vib_background", true)){
								
							    if(settings.getBoolean("vib_favo", true) && !silent_mode){

				  			
							    	vib.vibrate(vib_pattern_favo, -1);

							    } 
			      			
							}
							
				      		if(keyguardManager.inKeyguardRestrictedInputMode()){
				  		
				      			if(settings.getBoolean("wakeup_favo", true)){
					  		
				      				wakelock.acquire();
				      				StatusNotify(status, FAVORITED, user_source, MODE_ACTIVITY);
				      				wakelock.release();
				        		
				      			}

				      		}
				      		else{
			      		    	      		        			
				      			if(settings.getBoolean("ticker_favo", true) && background){
			  				
				      				StatusTicker(getResources().getString(R.string.a_favo) + "：" + status.getText());
			            		
				      			}
			              	          
				      			StatusNotify(status, FAVORITED, user_source, MODE_TOAST);	
	          	      		
				      		}
			              	        	
				      	}
					});   
            
    			}

    		}
    		
    		super.onFavorite(user_source, user_target, status);
    		
    	}    	
    	
    	/**
    	 * Only a toast is shown, with no list entry, sound or vibration, and nothing at all for
    	 * the user's own unfavorites; the target user is not checked.
    	 */
    	@Override
    	public void onUnfavorite(User source, User target,
    							Status unfavoritedStatus) {

    		//ミュートの判定
    		if(!isMute(null, source)){
    	
		    	handler.post(new Runnable() {
		            
		    		@Override
		    		public void run() {
		    			
		    			//自分によるアンふぁぼは通知を行わない
		    			if(source.getId() != globals.my_twitter_id){
    			
		    				StatusNotify(unfavoritedStatus, UNFAVORITED, source, MODE_TOAST);
    			
		    			}
    		           	
		    		}
		           
		    	});
        
    		}
    		
    		super.onUnfavorite(source, target, unfavoritedStatus);
    		
    	}

    	/**
    	 * showUser is a network call made on the stream thread to find the deleter for the mute
    	 * check. Only statuses still in status_all, that is seen during this session, can be
    	 * shown, and the user's own deletions are skipped.
    	 */
    	@Override
    	public void onDeletionNotice(
    			StatusDeletionNotice statusDeletionNotice) {

    		try {

    			//ミュートの判定
    			if(!isMute(null, twitter.showUser(statusDeletionNotice.getUserId()))){
    				
    				handler.post(new Runnable() {
    					
    					@Override
    					public void run() {

    						//削除されたStatusを取得
    						Status status = globals.status_all.get(statusDeletionNotice.getStatusId());
    		
    						//取得できたStatusのみ対象
    						if(status != null){
    							
    							//自分のTweetでなければ表示
    							if(status.getUser().getId() != globals.my_twitter_id){

    								// The deleted tweet is added to the Logs list before the
    								// deletion toast.
    								addStatus(status, "responses", 0, false, false, null);
    								StatusNotify(status, DELETE_STATUS, null, MODE_TOAST);
    								
    							}
    							
    						}
    						
    					}

    				});
    				
    			}
    			
    		} catch (TwitterException e) {

    			Common.nanikaga(TimelineActivity.this);
    			
    		}

    		super.onDeletionNotice(statusDeletionNotice);
    		
    	}

    	@Override
    	public void onFollow(final User source, final User followedUser) {

    		// Only follows of this user raise sound, vibration and notices; a null status is
    		// passed because FOLLOW shows a user view.
    		if(followedUser.getId() == globals.my_twitter_id){
	    
    			handler.post(new Runnable() {
		    		 
    				@Override
    				public void run() {
    					
    					getMannerMode();
				        			
    					if(settings.getBoolean("se_follow", true) && !silent_mode && !manner_mode){
				        				
    						se_follow.start();
						        		
    					}
					        	                    
    					if(settings.getBoolean("vib_background", true) && background || !settings.getBoolean("vib_background", true)){
						      	
    						if(settings.getBoolean("vib_follow", true) && !silent_mode){
	  			
    							vib.vibrate(vib_pattern_follow, -1);

    						} 
				      			
					    }
						
    					if(keyguardManager.inKeyguardRestrictedInputMode()){
		  		
    						if(settings.getBoolean("wakeup_follow", true)){
		  		
    							wakelock.acquire();
    							StatusNotify(null, FOLLOW, source, MODE_ACTIVITY);
    							wakelock.release();
		        		
    						}

				      	}
    					else{
					  		      		        			
    						if(settings.getBoolean("ticker_follow", true) && background){
	    				
    							StatusTicker(getResources().getString(R.string.a_follow) + "：" + " @" + source.getScreenName());
				            		
    						}
		              	          
    						StatusNotify(null, FOLLOW, source, MODE_TOAST);	
			          	   
    					}
    					
    				}
    			});
    			
    		}
    		
    		super.onFollow(source, followedUser);
    		
    	}
    	

    	@Override
    	public void onException(Exception ex) {
    	
    		// Every stream exception leads to the same Common.nanikaga call on the UI thread.
    		handler.post(new Runnable() {
	            
    			@Override
    			public void run() {

    				Common.nanikaga(TimelineActivity.this);
    	           	
    			}
	            
    		});
    		
    	}
    	
    }
    
    /**
     * Reports connection changes with toasts; onConnect also shuts the stream down when the
     * activity was cancelled while the connection was still being made.
     */
    class MyConnectionLifeCycleListener implements ConnectionLifeCycleListener {

       	@Override
       	public void onConnect() {

       		handler.post(new Runnable() {

       			@Override
       			public void run() {
	    
       				Toast.makeText(TimelineActivity.this, "接続しました", Toast.LENGTH_SHORT).show();
	
       				if(initialize_cancel){
	
       					twitterStream.shutdown();
	
       				}
        		
       			}
       		});

       	}
      
       	@Override
       	public void onDisconnect() {
      	

       		handler.post(new Runnable() {

       			@Override
       			public void run() {

       				Toast.makeText(TimelineActivity.this, "切断されました", Toast.LENGTH_SHORT).show();

       			}
       		});
    	}

      
       	@Override
       	public void onCleanUp() {

       	}

     }



//*****ここまでUserStream関係





    private class ViewPagerAdapter extends PagerAdapter  {
       
    	/**
    	 * Each page inflates its layout once and keeps the view, so instantiateItem and
    	 * destroyItem only attach and detach the same view.
    	 */
    	private class Page{

           	private View view;
         	private int resource;

         	Page(int resource){

         		this.resource = resource;

         	}

         	void initView(LayoutInflater inflater){

         		view = inflater.inflate(resource, null);

         	}

         	View getView(){

        		return view;

        	}

        }
          
       	/**
       	 * All three pages use the same layout, each containing an lv_timeline list; index 0 is
       	 * mentions, 1 the home timeline and 2 the Logs list.
       	 */
       	private Page[] pages ={
       	
        		new Page(R.layout.activity_no_ad_lv),
        		new Page(R.layout.activity_no_ad_lv),
        		new Page(R.layout.activity_no_ad_lv)
        		
       	};
     	 
       	/**
       	 * This field initializer reads twitter_settings, so the adapter must be created after
       	 * onCreate has loaded those preferences; without a stored screen name the middle title is
       	 * Timeline.
       	 */
       	private String[] pageTitle ={
        	
        		"Mentions",
        		twitter_settings.getString("default_account_screen_name", "Timeline"),
        		"Logs"
       	};
          
       	public ViewPagerAdapter(Context context){

        	// Inflation happens here, at construction, for all three pages.
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);

         	for (Page page : pages){

         		page.initView(inflater);

         	}
           
        }

       	@Override
       	public int getCount(){

        	return pages.length;
   
        }

       	public View getPageView(int position){
        	
        	return pages[position].getView();
        	
        }
 	  
       	@Override
       	public boolean isViewFromObject(View view, Object object){

        	return view==object;

       	}

       	/**
       	 * Attaches the page view, refreshes its adapter when one already exists, and the first
       	 * time creates the StatusListAdapter in Globals, finds the list and sets its tap and
       	 * refresh listeners. Tap positions are one ahead of adapter positions, so each listener
       	 * reads item position-1.
       	 */
       	@Override
       	public Object instantiateItem(View collection, int position){
          
       		((ViewPager)collection).addView(pages[position].getView(), 0);
           
       		switch(position) {
           	    
       			case 0:
           	    
       				if(globals.tweets_mention != null){

       					globals.tweets_mention.notifyDataSetChanged();

       				}
            	    
               		if(!inited_mentions){

               			inited_mentions = true;

               			globals.tweets_mention = new StatusListAdapter(TimelineActivity.this, new ArrayList<ElementStatus>());
            	    	
               			lv_mentions = (PullToRefreshListView) viewPagerAdapter.getPageView(0).findViewById(R.id.lv_timeline);
	           	    		        	    	   
               			lv_mentions.setAdapter(globals.tweets_mention);
	           	    		        	    	   
               			lv_mentions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
               				@Override
               				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                		
               					// In multi-reply mode a tap toggles the row's selection and its
               					// entry in the reply map, then re-sets the adapter to redraw the
               					// rows and restores the saved scroll position.
               					if(multi_reply){

               						Status status = globals.tweets_mention.getItem(position-1).status;
		                	    	
               						int pos = lv_mentions.getFirstVisiblePosition();

               						int y = lv_mentions.getScroll(); 

               						if(globals.tweets_mention.getItem(position-1).is_selected){
		                	    		
               							globals.tweets_mention.getItem(position-1).is_selected = false;
			                	        
               							multi_reply_list.remove(status.getId());
			                	        
               						}
               						else{
		                	    	
               							globals.tweets_mention.getItem(position-1).is_selected = true;
			                	        
               							multi_reply_list.put(status.getId(), status);
		                	        	
			     					}
			                	         
               						//ListViewを再設定
               						lv_mentions.setAdapter(globals.tweets_mention);
			                	            		        			
               						lv_mentions.setSelectionFromTop(pos, y);

               					}
               					else{

               						// Plain taps are ignored while loading or while
               						// globals.menu_open is set; otherwise the row is stored in
               						// globals.list_item and handed to
               						// StatusOnTouchAction.StatusOnClick with the list's index, 1
               						// for mentions, plus the long-press flag and the saved down
               						// event.
               						if(!loading){
			             	        	
               							if(!globals.menu_open){
			    				        		
			    				        	//タイムライン画面に選択した個別のtweetを表示
			    				        	globals.list_item = globals.tweets_mention.getItem(position-1);
			    				        	
			    				        	StatusOnTouchAction.StatusOnClick(TimelineActivity.this, 1, quick_post, globals.tweets_mention.getItem(position-1), v, touch_event,
			    				        			long_tap, settings);
			    				        	
               							}
			             	        	
               						}
               					}
               				}
               			});
                	    	
               			// The pull direction is passed on, and LoadTweet uses it to pick between
               			// older mentions and a fresh newest page.
               			lv_mentions.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

               				@Override
               				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                	    		
                	    		//メンション読み込み
               					LoadTweet("mention", refreshView.getCurrentMode());
                	    		
               				}
                	    	 
               			});

               		}
            	    
            	    break;
            	    
       			case 1:
       	    		
       	    		if(globals.tweets_timeline != null){

       	    			globals.tweets_timeline.notifyDataSetChanged();

       	    		}
       	    			
       	    		if(!inited_timeline){
       	    			
       	    			inited_timeline = true;

       	    			globals.tweets_timeline = new StatusListAdapter(TimelineActivity.this, new ArrayList<ElementStatus>());

       	    			lv_timeline = (PullToRefreshListView) viewPagerAdapter.getPageView(1).findViewById(R.id.lv_timeline);

       	    			lv_timeline.setAdapter(globals.tweets_timeline);
   	        	    	   
       	    			// Same tap handling as the mention list, with list index 0.
       	    			lv_timeline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
       	    				@Override
       	    				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	                
       	    					if(multi_reply){
	                    	        
       	    						Status status = globals.tweets_timeline.getItem(position-1).status;
	                    	        
       	    						int pos = lv_timeline.getFirstVisiblePosition();

       	    						int y = lv_timeline.getScroll(); 

       	    						if(globals.tweets_timeline.getItem(position-1).is_selected){

       	    			        	
       	    							globals.tweets_timeline.getItem(position-1).is_selected = false;
			                	    	 	        	        
       	    							multi_reply_list.remove(status.getId());
	                	    	        			

       	    						}
       	    						else{

       	    							globals.tweets_timeline.getItem(position-1).is_selected = true;

       	    							multi_reply_list.put(status.getId(), status);
		                	    	        	
	                	    	    }
	                	    	        
	                	    	    //ListViewを再設定
	                	    	    lv_timeline.setAdapter(globals.tweets_timeline);
	                	    			            		        			
	                	    	    lv_timeline.setSelectionFromTop(pos, y);
                	    	        
	                	    	}
	                	    	else{
	                	    	    
	                	    		if(!loading){
 		
	                	    			if(!globals.menu_open){
 			    				        		
	                	        			//タイムライン画面に選択した個別のtweetを表示
	                	    				globals.list_item = globals.tweets_timeline.getItem(position-1);

	                	    				StatusOnTouchAction.StatusOnClick(TimelineActivity.this, 0, quick_post, globals.tweets_timeline.getItem(position-1), v, touch_event,
 			    				        			long_tap, settings);
 			    				        	
	                	    			}
 	             	        	
	                	    		}
	                	    	}   
	                        }
                        });
               			
               			// Home pulls always page backward from max_id, whatever the direction.
               			lv_timeline.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	                	    	 
               				@Override
               				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	                	    		
               					//ホームタイムライン読み込み
               					LoadTweet("timeline", refreshView.getCurrentMode());
	                	    		
               				}
	                	    	 
               			});

               		}
            	    
            		break;
            	    
                case 2:
           	    		
           	    		if(globals.tweets_response != null){

           	    			globals.tweets_response.notifyDataSetChanged();

           	    		}
           	    			
           	    		if(!inited_responses){
           	    			
           	    			inited_responses = true;

           	    			globals.tweets_response = new StatusListAdapter(TimelineActivity.this, new ArrayList<ElementStatus>());

           	    			lv_responses = (PullToRefreshListView) viewPagerAdapter.getPageView(2).findViewById(R.id.lv_timeline);

           	    			lv_responses.setAdapter(globals.tweets_response);
       	        	    	   
           	    			// Same tap handling with list index 2; this list gets no refresh
           	    			// listener, as it is filled only by stream events.
           	    			lv_responses.setOnItemClickListener(new AdapterView.OnItemClickListener() {

           	    				@Override
           	    				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
       	                
           	    					if(multi_reply){
       	                    	        
           	    						Status status = globals.tweets_response.getItem(position-1).status;
       	                    	        
           	    						int pos = lv_responses.getFirstVisiblePosition();

           	    						int y = lv_responses.getScroll(); 

           	    						if(globals.tweets_response.getItem(position-1).is_selected){

           	    			        	
           	    							globals.tweets_response.getItem(position-1).is_selected = false;
   			                	    	 	        	        
           	    							multi_reply_list.remove(status.getId());
       	                	    	        			

           	    						}
           	    						else{

           	    							globals.tweets_response.getItem(position-1).is_selected = true;

           	    							multi_reply_list.put(status.getId(), status);
       		                	    	        	
   	                	    	    }
   	                	    	        
   	                	    	    //ListViewを再設定
	           	    	    		lv_responses.setAdapter(globals.tweets_response);
   	                	    			            		        			
   	                	    	    lv_responses.setSelectionFromTop(pos, y);
                	    	        
   	                	    	}
   	                	    	else{
   	                	    	    
   	                	    		if(!loading){
    		
   	                	    			if(!globals.menu_open){
        			    				        		
   	                	        			//タイムライン画面に選択した個別のtweetを表示
   	                	    				globals.list_item = globals.tweets_response.getItem(position-1);

   	                	    				StatusOnTouchAction.StatusOnClick(TimelineActivity.this, 2, quick_post, globals.tweets_response.getItem(position-1), v, touch_event,
        			    				        			long_tap, settings);
        			    				        	
   	                	    			}
        	             	        	
   	                	    		}
   	                	    	}   
   	                        }
                           });
                    	}
                	    
                	    break;
                	    
                	}
          
        	return pages[position].getView();
        	
        }

       	@Override
       	public void destroyItem(View collection, int position, Object view) {
        	
          	((ViewPager)collection).removeView((View)view);
        
       	}

       	@Override
       	public CharSequence getPageTitle (int position) {

       		// Titles come from the fixed array by page index.
       		return pageTitle[position];  
       		
       	}

	}


  	/**
  	 * Set when the user leaves, for example with the home key, and cleared in onResume; the
  	 * vibration and ticker choices in the stream callbacks read it.
  	 */
  	@Override
  	public void onUserLeaveHint() {

  		//バックグランドで実行するか否かの判定
  		background = true;
  		
  		super.onUserLeaveHint();
  		
  	}


  	@Override
  	public void onStop() {

  		// Keep-screen-on is dropped whenever the activity stops, and onResume restores it from
  		// nosleep.
  		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  		
  		super.onStop();
  		
  	}
    
  	@Override
  	public void onResume() {
  		
  		if(settings.getBoolean("nosleep", false)){
  	        		
  			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

  		}

  		background = false;
  		
  		super.onResume();
  		
  	}

    @Override
    protected void onDestroy() {
    	// Teardown releases the sound players, blocks any remaining startup steps, dismisses the
    	// dialog, shuts down the stream and unbinds the service.
    	super.onDestroy();
    	
    	//音楽のクリア
    	se_retweet.reset();
    	se_reply.reset();
    	se_favo.reset();
    	se_follow.reset();
    	
    	//音楽リソースの開放
    	se_retweet.release();
		se_reply.release();
		se_favo.release();
		se_follow.release();

      	// Stops a startup thread that has not yet reached the stream start or the loads.
      	initialize_cancel = true;
      	
      	if(progressDialog_initialization != null){
      	
      		progressDialog_initialization.dismiss();
      		
      	}

      	if(twitterStream != null){
  	  	
  	  		//twitterのstreamshutdown
  	  		twitterStream.shutdown();
  	  	
      	}
  	  
  	  	//streamingのサービスのunBind
      	doUnbindService();
    	
    }

    /**
     * The service is reached through its local binder and used only for MODE_ACTIVITY notices.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,     IBinder service) {
            
        	statusNotifyService = ((StatusNotifyService.MyServiceLocalBinder) service).getService();
        
        }
        public void onServiceDisconnected(ComponentName className) {
        	
        	statusNotifyService = null;
        
        }
    };

    public void doBindService() {
        bindService(new Intent(TimelineActivity.this, 
                StatusNotifyService.class), connection, Context.BIND_AUTO_CREATE);
        // isBound is set as soon as binding is requested, not on connection, so doUnbindService
        // unbinds even if the service never connected.
        isBound = true;
        
    }

    public void doUnbindService() {
        
    	if (isBound) {
           unbindService(connection);
           isBound = false;
        
    	}
    }
    

    /**
     * Each ringer mode sets both flags: normal clears them, silent sets silent_mode and vibrate
     * sets manner_mode.
     */
    public void getMannerMode(){

    	AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
    	
    	int ringer_mode = audio.getRingerMode();
    	
        switch(ringer_mode){
        
          case AudioManager.RINGER_MODE_NORMAL:
        	  
        	  //通常モード
        	  manner_mode = false;
        	  silent_mode = false;
        	  
          break;
          
          case AudioManager.RINGER_MODE_SILENT:
        	  
          //サイレントモード
          
        	  silent_mode = true;
        	  manner_mode = false;

          break;
          
          case AudioManager.RINGER_MODE_VIBRATE:
        	  
          //バイブレーションモード
          
        	  manner_mode = true;
        	  silent_mode = false;
        	  
          break;
          
        }
        
    }
    
    
    /**
     * Clears every selection in all three adapters, re-sets each existing list's adapter while
     * keeping its scroll position, turns the tab text white and re-sets the pager adapter on the
     * same page. The three adapters are read without null checks, so all pages must have been
     * instantiated before this runs.
     */
    public void DisableMultiReply(){

		//マルチリプライモード解除
		multi_reply = false;
    		  
    	for(int cnt=0; cnt < globals.tweets_mention.getCount(); cnt++){
    	
    		globals.tweets_mention.getItem(cnt).is_selected = false;
    		  
    	}
    	
    	for(int cnt=0; cnt < globals.tweets_timeline.getCount(); cnt++){
	    	
    		globals.tweets_timeline.getItem(cnt).is_selected = false;
    		  
    	}
    	
    	for(int cnt=0; cnt < globals.tweets_response.getCount(); cnt++){
	    	
    		globals.tweets_response.getItem(cnt).is_selected = false;
    		  
    	}
		
		if(lv_mentions != null){
			
			int pos = lv_mentions.getFirstVisiblePosition();
			
			int y = lv_mentions.getScroll(); 
		
			lv_mentions.setAdapter(globals.tweets_mention);
		
			lv_mentions.setSelectionFromTop(pos, y);
		
		}
		
		if(lv_timeline != null){

			int pos = lv_timeline.getFirstVisiblePosition();
			
			int y = lv_timeline.getScroll(); 
		
			lv_timeline.setAdapter(globals.tweets_timeline);
		
			lv_timeline.setSelectionFromTop(pos, y);
		
		}
		
		if(lv_responses != null){

			int pos = lv_responses.getFirstVisiblePosition();
			
			int y = lv_responses.getScroll(); 
		
			lv_responses.setAdapter(globals.tweets_response);
		
			lv_responses.setSelectionFromTop(pos, y);
		
		}
		
		//マルチモード終了
		pagerTabStrip.setTextColor(getResources().getColor(android.R.color.white));
		
		int position = viewPager.getCurrentItem();

		// Re-setting the adapter makes the pager instantiate its pages again, and that step
		// refreshes each list's adapter.
		viewPager.setAdapter(viewPagerAdapter);
      
		viewPager.setCurrentItem(position);

    }
    
    
    /**
     * Hides and empties the quick-post box and clears its tag, without touching the keyboard,
     * which the callers hide themselves where needed.
     */
    public void disableQuickPost(){
    	
        //クイックポスト状態をオフに
        quick_post = false;
		        	        		
		//EditTextを隠す
        globals.quick_post.setVisibility(View.GONE);
		        	        		
        //文字のクリア
        globals.quick_post.setTag(null);

        globals.quick_post.setText("");
        
    }
    
}
