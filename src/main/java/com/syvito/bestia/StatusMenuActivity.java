/*
 * Builds a full-width pop-up menu of touchable rows for the tweet stored in globals.item, and runs
 * the chosen action through StatusMenuAction or an Intent. onCreate reads the launching Intent and
 * works out flags such as whether the signed-in account wrote, retweeted or favourited the tweet;
 * StatusLocation then decides which rows exist. Every row uses one touch pattern: ACTION_DOWN
 * stores its y in the shared field lastTouchY and highlights the row, ACTION_UP fires the action
 * only when the finger moved less than 30 px, and any other action restores the normal colour.
 * Rows go into a detached vertical layout in a fixed order, and that layout is attached to
 * word_dialog last. The menu closes through the overridden finish, which clears globals.menu_open.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

public class StatusMenuActivity extends Activity {
	/**
	 * The launching Intent, kept as a field because the Twicca row reads its extras only when
	 * tapped. Later in onCreate a local int named i hides this field, but only for code written
	 * after that declaration.
	 */
	Intent i;

	/**
	 * The tweet taken from globals.item. For a retweet this is the wrapper status whose user is
	 * the retweeter, and the original tweet is status.getRetweetedStatus().
	 */
	Status status;
	/**
	 * True only when status is a retweet whose wrapper user is the signed-in account and
	 * StatusLocation is 3 or outside 3 to 6. It picks the retweet row's label and decides which id
	 * the retweet call receives.
	 */
	boolean StatusIsRetweetedByMe;
	Globals globals;
	/**
	 * Y of the most recent ACTION_DOWN on any row, in that row's own coordinates. One field can
	 * serve all rows because each gesture begins with its own DOWN before the UP that reads the
	 * value.
	 */
	float lastTouchY;
	/**
	 * Created with the activity on the main thread, so runnables posted from the delete thread run
	 * on the main looper, where adapters and Toasts can be used.
	 */
	Handler handler = new Handler();
	
	/**
	 * Everything in the menu is decided once here and no row is rebuilt later, so labels such as
	 * RT or favourite reflect the state at the moment the menu opened.
	 */
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_ad_dialog);
        //ダイアログを横幅いっぱいに広げる
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// A MATCH_PARENT width stretches the dialog-styled window across the screen, and a
		// WRAP_CONTENT height lets it grow with the rows. setAttributes is the call that pushes
		// the edited parameters to the window.
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
        
        //画面をタッチした位置の取得用
        lastTouchY = 0;
		// The cast succeeds only when Globals is the application class; otherwise it throws
		// ClassCastException.
		globals = (Globals)this.getApplication();
		
		i = getIntent();
		
		// "Settings" holds the toggles pakuri, tofu_buster and twicca_view, each read with a
		// default of true, plus the two mute lists that the mute row appends to.
		SharedPreferences settings = getSharedPreferences("Settings", Activity.MODE_PRIVATE);
		
		// A missing extra gives 0. status_id keys only the status_all_isFavoritedByOther lookup;
		// the other lookups use status.getId().
		long status_id = i.getLongExtra("StatusId", 0);
		// status_count is only forwarded to StatusMenuAction.Retweet.
		int status_count = i.getIntExtra("StatusCount", 0);
		
		// A missing extra gives -1, which takes the final else branch, as do 0, 1 and 2.
		int StatusLocation = i.getIntExtra("StatusLocation", -1);
		
		boolean MyTweetIsFavorited;
		User StatusFavoritter = null;
		
		status = globals.item.status;
		
		// Locations 3 to 6 never read the favourited-by-other map and leave StatusFavoritter null.
		// Only location 3 and the final branch check for a retweet made by the signed-in account,
		// so from 4, 5 or 6 even one's own retweet gets the plain RT label.
		if(StatusLocation == 3){
			StatusIsRetweetedByMe = false;
			if(status.isRetweet()){
				if(status.getUser().getId() == globals.my_twitter_id) StatusIsRetweetedByMe = true;
			}
			MyTweetIsFavorited = false;
		}else if(StatusLocation == 4){
			StatusIsRetweetedByMe = false;
			MyTweetIsFavorited = false;
		}else if(StatusLocation == 5){
			StatusIsRetweetedByMe = false;
			MyTweetIsFavorited = false;
		}else if(StatusLocation == 6){
			StatusIsRetweetedByMe = false;
			MyTweetIsFavorited = false;
		}else{
			StatusIsRetweetedByMe = false;
			if(status.isRetweet()){
				if(status.getUser().getId() == globals.my_twitter_id) StatusIsRetweetedByMe = true;
			}
			
			MyTweetIsFavorited = globals.status_all_isFavoritedByOther.get(status_id);
			
			if(MyTweetIsFavorited){
				// StatusFavoritter is set only in this branch. It is read later to add a row for
				// that user when StatusLocation is 2.
				StatusFavoritter = globals.item.favoritter;
			}else{
				StatusFavoritter = null;
				MyTweetIsFavorited = globals.status_all_isFavoritedByOther.get(status_id);
			}
		}

		long StatusId;
		boolean MyStatusFavoritedByMe;
		
		// StatusId is the original tweet's id for a retweet and the tweet's own id otherwise.
		// Reply, retweet, quote, conversation, Twicca and delete all act on it. Example: a retweet
		// with wrapper id 200 of tweet 100 gives StatusId 100.
		if(status.isRetweet()){
			StatusId = status.getRetweetedStatus().getId();
		}else{
			StatusId = status.getId();
		}
		
		// This tests the wrapper's author, so for a retweet it asks whether the retweeter is the
		// signed-in account, not the original author.
		if(status.isFavorited() && status.getUser().getId() == globals.my_twitter_id){
			MyStatusFavoritedByMe = true;
		}else{
			MyStatusFavoritedByMe = false;
		}
		
		String StatusScreenName;
		String StatusText;
		long UserId;
		String StatusRetweeterScreenName = null;
		URLEntity[] StatusUrls;
		MediaEntity[] StatusMedias;
		HashtagEntity[] StatusHashtags;
		
		// For a retweet the name, id, text and entities come from the original, so the reply,
		// quote, copy and link rows address the original author. StatusRetweeterScreenName stays
		// null for a plain tweet and is read only when status.isRetweet() is true.
		if(status.isRetweet()){
			StatusScreenName = status.getRetweetedStatus().getUser().getScreenName();
			UserId = status.getRetweetedStatus().getUser().getId();
			StatusRetweeterScreenName = status.getUser().getScreenName();
			StatusText = status.getRetweetedStatus().getText();
			StatusUrls= status.getRetweetedStatus().getURLEntities();
			StatusMedias = status.getRetweetedStatus().getMediaEntities();
			StatusHashtags = status.getRetweetedStatus().getHashtagEntities();
		}else{
			StatusScreenName = status.getUser().getScreenName();
			UserId = status.getUser().getId();
			StatusText = status.getText();
			StatusUrls = status.getURLEntities();
			StatusMedias = status.getMediaEntities();
			StatusHashtags = status.getHashtagEntities();
		}
		// One client is made here and captured by the background thread of the delete
		// confirmation.
		Twitter twitter = Common.getTwitter(this);
		
		// word_dialog comes from the layout set above. popup_menu is filled while detached and
		// added to it as the last step of onCreate.
		LinearLayout word_dialog = (LinearLayout) findViewById(R.id.word_dialog);
		
		LinearLayout popup_menu = new LinearLayout(this);
		popup_menu.setLayoutParams(Constant.PARAMS_MP);
		popup_menu.setOrientation(LinearLayout.VERTICAL);

		// The rendered tweet is the first child, so menu rows appear below it in the order they
		// are added.
		LinearLayout tweet = new Common().createTweet(this, status, MyTweetIsFavorited, StatusLocation, globals.item);
		popup_menu.addView(tweet);
		
		//返信
		LinearLayout popup_menu_element_reply = new LinearLayout(this);
		// The MATCH_PARENT width makes the whole row width touchable, not just the label.
		LinearLayout.LayoutParams params_popup_menu_element_reply = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		
		popup_menu_element_reply.setLayoutParams(params_popup_menu_element_reply);
		popup_menu_element_reply.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView menu_icon = new ImageView(this);
		menu_icon.setLayoutParams(globals.menu_icon_params);
		menu_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_revert));
		
		TextView menu_text = new TextView(this);
		menu_text.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text.setGravity(Gravity.CENTER_VERTICAL);
		menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		menu_text.setText("返信");
		// The float height is truncated by the cast, for example 47.8 becomes a minimum of 47 px.
		menu_text.setMinimumHeight((int) globals.menu_height);
		
		popup_menu_element_reply.addView(menu_icon);
		popup_menu_element_reply.addView(menu_text);
		
		popup_menu.addView(popup_menu_element_reply);
		
		// Returning true for every event keeps this row receiving the rest of the gesture after
		// DOWN. The mask strips the pointer-index bits, so a second finger's POINTER_DOWN lands in
		// default. UP fires only on a small vertical move: DOWN at y 40 and UP at y 65 differ by
		// 25 and fire, while UP at 75 differs by 35 and does nothing. MOVE and CANCEL reset the
		// colour.
		popup_menu_element_reply.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element_reply.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						// Reply receives the original tweet's id, author and text. finish follows
						// so the menu closes once the action is started.
						StatusMenuAction.Reply(StatusMenuActivity.this, StatusId, StatusScreenName, StatusText);
						finish();
					}
					break;
				default: 
					popup_menu_element_reply.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});
		
		boolean StatusIsMine;
		
		// StatusIsMine tests the original author, so a retweet of one's own tweet counts as mine
		// and hides the retweet row.
		if(status.isRetweet()){ // リツイートである
			if(status.getRetweetedStatus().getUser().getId() == globals.my_twitter_id){ //自分のツイートである
				StatusIsMine = true;
			}else{
				StatusIsMine = false;
			}
		}else{
			if(status.getUser().getId() == globals.my_twitter_id){ //自分のツイートである
				StatusIsMine = true;
			}else{
				StatusIsMine = false;
			}
		}
		
		//リツイート
		if((status.isRetweet() || (!status.getUser().isProtected() && !status.isRetweet())) && !StatusIsMine){
			LinearLayout popup_menu_element_retweet = new LinearLayout(this);
			popup_menu_element_retweet.setLayoutParams(Constant.PARAMS_MPWC);

			popup_menu_element_retweet.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView menu_icon_retweet = new ImageView(this);
			menu_icon_retweet.setLayoutParams(globals.menu_icon_params);
			menu_icon_retweet.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_refresh));
			
			TextView menu_text_retweet = new TextView(this);
			menu_text_retweet.setLayoutParams(Constant.PARAMS_MPWC);
			menu_text_retweet.setGravity(Gravity.CENTER_VERTICAL);
			menu_text_retweet.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
			
			// The label matches the call made on tap: RT when StatusIsRetweetedByMe is false, undo
			// RT otherwise.
			if(!StatusIsRetweetedByMe) menu_text_retweet.setText(getResources().getString(R.string.rt));
			else menu_text_retweet.setText(getResources().getString(R.string.unrt));
			menu_text_retweet.setMinimumHeight((int) globals.menu_height);
			
			popup_menu_element_retweet.addView(menu_icon_retweet);
			popup_menu_element_retweet.addView(menu_text_retweet);
			
			popup_menu.addView(popup_menu_element_retweet);
			
			popup_menu_element_retweet.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						popup_menu_element_retweet.setBackgroundColor(globals.status_menu_color_onTouch);
						break;
					case MotionEvent.ACTION_UP:
						float currentTouchY = event.getY();
						if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
							// A new retweet targets the original id StatusId. An undo passes the
							// wrapper id, because the wrapper is the status that belongs to the
							// signed-in account.
							if(!StatusIsRetweetedByMe) StatusMenuAction.Retweet(StatusMenuActivity.this, false, StatusId, status_count);
							else StatusMenuAction.Retweet(StatusMenuActivity.this, true, status.getId(), status_count);
							finish();
						}
						break;
					default: 
						popup_menu_element_retweet.setBackgroundColor(globals.status_menu_color);
						break;
					}
					return true;
				}
			});
		}
		
		//非公式リツイート
		LinearLayout popup_menu_element_qt = new LinearLayout(this);
		popup_menu_element_qt.setLayoutParams(Constant.PARAMS_MPWC);

		popup_menu_element_qt.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView menu_icon_qt = new ImageView(this);
		menu_icon_qt.setLayoutParams(globals.menu_icon_params);
		menu_icon_qt.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_refresh));
		
		TextView menu_text_qt = new TextView(this);
		menu_text_qt.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text_qt.setGravity(Gravity.CENTER_VERTICAL);
		menu_text_qt.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		
		menu_text_qt.setText("非公式リツイート");
		menu_text_qt.setMinimumHeight((int) globals.menu_height);
		
		popup_menu_element_qt.addView(menu_icon_qt);
		popup_menu_element_qt.addView(menu_text_qt);
		
		popup_menu.addView(popup_menu_element_qt);
		
		popup_menu_element_qt.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element_qt.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						StatusMenuAction.QT(StatusMenuActivity.this, StatusId, StatusScreenName, StatusText);
						finish();
					}
					break;
				default: 
					popup_menu_element_qt.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});

		//気に入りツイート
		LinearLayout popup_menu_element_favo = new LinearLayout(this);
		popup_menu_element_favo.setLayoutParams(Constant.PARAMS_MPWC);
		popup_menu_element_favo.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView menu_icon_favo = new ImageView(this);
		menu_icon_favo.setLayoutParams(globals.menu_icon_params);
		menu_icon_favo.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_star));

		TextView menu_text_favo = new TextView(this);
		menu_text_favo.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text_favo.setGravity(Gravity.CENTER_VERTICAL);
		menu_text_favo.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		boolean favoru;
		
		// The label starts as "favourite" unless either the author-side flag or the cached
		// status_all_isFavorited entry says it is already favourited. A missing map entry counts
		// as not favourited. The choice is frozen into favoru, so the tap performs whatever the
		// label showed.
		if(!MyStatusFavoritedByMe && !(globals.status_all_isFavorited.get(status.getId()) != null && globals.status_all_isFavorited.get(status.getId()).booleanValue())){
			menu_text_favo.setText(getResources().getString(R.string.favo));
			favoru = true;
		}else{
			menu_text_favo.setText(getResources().getString(R.string.unfavo));
			favoru = false;
		}
		
		menu_text_favo.setMinimumHeight((int) globals.menu_height);

		popup_menu_element_favo.addView(menu_icon_favo);
		popup_menu_element_favo.addView(menu_text_favo);
		
		popup_menu.addView(popup_menu_element_favo);
		
		popup_menu_element_favo.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element_favo.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						if(favoru) StatusMenuAction.Favorite(StatusMenuActivity.this, true, status, StatusLocation, globals.item);
						else StatusMenuAction.Favorite(StatusMenuActivity.this, false, status, StatusLocation, globals.item);
						finish();
					}
					break;
				default: 
					popup_menu_element_favo.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});
		
		// A missing pakuri key counts as true, so the copy row shows until the setting is turned
		// off.
		if(settings.getBoolean("pakuri", true)){
			//パクリ
			LinearLayout popup_menu_element = new LinearLayout(this);
			LinearLayout.LayoutParams params_popup_menu_element_paku = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popup_menu_element.setLayoutParams(params_popup_menu_element_paku);
			popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
			ImageView menu_icon_paku = new ImageView(this);
			menu_icon_paku.setLayoutParams(globals.menu_icon_params);
			menu_icon_paku.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_refresh));
			TextView menu_text_paku = new TextView(this);
			menu_text_paku.setLayoutParams(Constant.PARAMS_MPWC);
			menu_text_paku.setGravity(Gravity.CENTER_VERTICAL);
			menu_text_paku.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
			menu_text_paku.setText("パクる");
			menu_text_paku.setMinimumHeight((int) globals.menu_height);
			popup_menu_element.addView(menu_icon_paku);
			popup_menu_element.addView(menu_text_paku);
			popup_menu.addView(popup_menu_element);

			popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
						break;
					case MotionEvent.ACTION_UP:
						float currentTouchY = event.getY();
						if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
							// Paku receives only the text, which for a retweet is the original
							// tweet's text.
							StatusMenuAction.Paku(StatusMenuActivity.this, StatusText);
							finish();
						}
						break;
					default: 
						popup_menu_element.setBackgroundColor(globals.status_menu_color);
						break;
				    }
					return true;
				}
			});
		}
		
		// twitter4j reports -1 when a status answers nothing, so the conversation row needs a
		// reply id and a location other than 4. The test reads status itself, while Conversation
		// is given StatusId, the original's id for a retweet.
		if(status.getInReplyToStatusId() != -1 && StatusLocation != 4){
			//会話ツリーを表示
			LinearLayout popup_menu_element = new LinearLayout(this);
			LinearLayout.LayoutParams params_popup_menu_element_cnv = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popup_menu_element.setLayoutParams(params_popup_menu_element_cnv);
			popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
			ImageView menu_icon_cnv = new ImageView(this);
			menu_icon_cnv.setLayoutParams(globals.menu_icon_params);
			menu_icon_cnv.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_start_conversation));
			TextView menu_text_cnv = new TextView(this);
			menu_text_cnv.setLayoutParams(Constant.PARAMS_MPWC);
			menu_text_cnv.setGravity(Gravity.CENTER_VERTICAL);
			menu_text_cnv.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
			menu_text_cnv.setText("会話を追う");
			menu_text_cnv.setMinimumHeight((int) globals.menu_height);
			popup_menu_element.addView(menu_icon_cnv);
			popup_menu_element.addView(menu_text_cnv);
			popup_menu.addView(popup_menu_element);

			popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
						break;
					case MotionEvent.ACTION_UP:
						float currentTouchY = event.getY();
						if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
							StatusMenuAction.Conversation(StatusMenuActivity.this, StatusId);
							finish();
						}
						break;
					default: 
						popup_menu_element.setBackgroundColor(globals.status_menu_color);
						break;
				    }
					return true;
				}
			});
		}
		
		// getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
		// tofu_exist false. The row needs both the installed package and the tofu_buster setting.
		boolean tofu_exist = false;
		
		try { PackageManager packageManager = getPackageManager();
		      packageManager.getApplicationInfo("com.product.kanzmrsw.tofubuster", PackageManager.GET_META_DATA);
			  tofu_exist = true;
		} catch ( PackageManager.NameNotFoundException e ) {
		}
		
		//豆腐バスター
		if(settings.getBoolean("tofu_buster", true) && tofu_exist){
			LinearLayout popup_menu_element = new LinearLayout(this);
			LinearLayout.LayoutParams params_popup_menu_element_tofu = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popup_menu_element.setLayoutParams(params_popup_menu_element_tofu);
			popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
			ImageView menu_icon_tofu = new ImageView(this);
			menu_icon_tofu.setLayoutParams(globals.menu_icon_params);
			menu_icon_tofu.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_send));
			TextView menu_text_tofu = new TextView(this);
			menu_text_tofu.setLayoutParams(Constant.PARAMS_MPWC);
			menu_text_tofu.setGravity(Gravity.CENTER_VERTICAL);
			menu_text_tofu.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
			menu_text_tofu.setText("トーフよ消え去れ！");
			menu_text_tofu.setMinimumHeight((int) globals.menu_height);
			popup_menu_element.addView(menu_icon_tofu);
			popup_menu_element.addView(menu_text_tofu);
			popup_menu.addView(popup_menu_element);

			popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
						break;
					case MotionEvent.ACTION_UP:
						float currentTouchY = event.getY();
						if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
							// Tofu receives only the text, the original's for a retweet.
							StatusMenuAction.Tofu(StatusMenuActivity.this, StatusText);
							finish();
						}
						break;
					default: 
						popup_menu_element.setBackgroundColor(globals.status_menu_color);
						break;
					}
					return true;
				}
			});
		}


		
		//Twiccaのプラグインを使用
		if(settings.getBoolean("twicca_view", true)){
			LinearLayout popup_menu_element = new LinearLayout(this);
			LinearLayout.LayoutParams params_popup_menu_element_twicca = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popup_menu_element.setLayoutParams(params_popup_menu_element_twicca);
			popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
			ImageView menu_icon_twicca = new ImageView(this);
			menu_icon_twicca.setLayoutParams(globals.menu_icon_params);
			menu_icon_twicca.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_send));
			TextView menu_text_twicca = new TextView(this);
			menu_text_twicca.setLayoutParams(Constant.PARAMS_MPWC);
			menu_text_twicca.setGravity(Gravity.CENTER_VERTICAL);
			menu_text_twicca.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
			menu_text_twicca.setText(getResources().getString(R.string.use_twicca_plugin));
			menu_text_twicca.setMinimumHeight((int) globals.menu_height);
			popup_menu_element.addView(menu_icon_twicca);
			popup_menu_element.addView(menu_text_twicca);
			popup_menu.addView(popup_menu_element);
			
			popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
						break;
					case MotionEvent.ACTION_UP:
						float currentTouchY = event.getY();
						if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
							StatusMenuAction.Twicca(StatusMenuActivity.this, StatusText, StatusId, 
									i.getBooleanExtra("Geo", false), i.getDoubleExtra("Latitude", 0.0), i.getDoubleExtra("Longtude", 0.0), 
									i.getLongExtra("StatusTimeUnix", 0), i.getStringExtra("StatusSource"), i.getBooleanExtra("Reply", false), i.getLongExtra("StatusReplyId", 0), 
									i.getStringExtra("StatusScreenName"), i.getStringExtra("StatusUserName"), i.getLongExtra("StatusUserId", 0),
									i.getStringExtra("StatusUserProfileImageUrlOriginal"), i.getStringExtra("StatusUserProfileImageUrlNormal"),
									i.getStringExtra("StatusUserProfileImageUrlMini"), i.getStringExtra("StatusUserProfileImageUrlBigger"));
							finish();
						}
						break;
					default: 
						popup_menu_element.setBackgroundColor(globals.status_menu_color);
						break;
					}
					return true;
				}
			});
		}

		//共有
		LinearLayout popup_menu_element = new LinearLayout(this);
		LinearLayout.LayoutParams params_popup_menu_element_share = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popup_menu_element.setLayoutParams(params_popup_menu_element_share);
		popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
		ImageView menu_icon_share = new ImageView(this);
		menu_icon_share.setLayoutParams(globals.menu_icon_params);
		menu_icon_share.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_share));
		TextView menu_text_share = new TextView(this);
		menu_text_share.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text_share.setGravity(Gravity.CENTER_VERTICAL);
		menu_text_share.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		menu_text_share.setText("共有");
		menu_text_share.setMinimumHeight((int) globals.menu_height);
		popup_menu_element.addView(menu_icon_share);
		popup_menu_element.addView(menu_text_share);
		popup_menu.addView(popup_menu_element);
		
		//共有
		popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						StatusMenuAction.Share(StatusMenuActivity.this, status);
						finish();
					}
					break;
				default: 
					popup_menu_element.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});

		
		//ユーザ
		menu_user_name(popup_menu, StatusScreenName, UserId);
		
		// StatusRetweeterScreenName was filled only for a retweet, which is the only case that
		// reads it here.
		if(status.isRetweet()) menu_user_name(popup_menu, StatusRetweeterScreenName, UserId);
		// Location 2 goes through the final branch above, so when MyTweetIsFavorited is true,
		// StatusFavoritter came from globals.item.favoritter. The row appears only when the
		// wrapper is mine, someone else favourited it and the signed-in account has not.
		if(status.getUser().getId() == globals.my_twitter_id && MyTweetIsFavorited && !MyStatusFavoritedByMe && StatusLocation == 2) menu_user_name(popup_menu, StatusFavoritter.getScreenName(), UserId);
		
		
		//ツイートの中に入っているユーザネーム
		Matcher matcher;
		// Each match adds its own row with no de-duplication: in "@abc hi @abc" the name abc gets
		// two rows, and a mention of the author repeats the author row. Names are 1 to 15 letters,
		// digits or underscores, so "@a.b" yields just a.
		Pattern pattern_user = Pattern.compile("@([0-9a-zA-Z_]{1,15})");

		if(!status.isRetweet()){
			matcher = pattern_user.matcher(status.getText());
		}else{
			matcher = pattern_user.matcher(status.getRetweetedStatus().getText());
		}
		
		while(matcher.find()){
			menu_user_name(popup_menu, matcher.group(1), UserId);
		}
		
		// This local hides the intent field i from here to the end of onCreate. The Twicca
		// listener above was written before it and so still reads the Intent.
		int i;

		//リンク
		if(StatusUrls != null){
			for(i = 0; i < StatusUrls.length; i++){
				menu_url(popup_menu, StatusUrls[i]);
			}
		}
		
		//リンク
		if(StatusMedias != null){
			// menu_url accepts each MediaEntity as a URLEntity, so media items get the same kind
			// of link row.
			for(i = 0; i < StatusMedias.length; i++){
				menu_url(popup_menu, StatusMedias[i]);
			}
		}
		
		//ハッシュタグ
		if(StatusHashtags != null){
			// Each hashtag row starts a new tweet prefilled with that tag.
			for(i = 0; i < StatusHashtags.length; i++){
				menu_hashtag(popup_menu, StatusHashtags[i]);
			}
		}


		//自分のツイートを削除
		if((StatusLocation == 0 || StatusLocation == 1 || StatusLocation == 2) &&
				(status.isRetweet() && status.getRetweetedStatus().getUser().getId() == globals.my_twitter_id || (!status.isRetweet() && status.getUser().getId() == globals.my_twitter_id))){
			
			LinearLayout popup_menu_element_delete = new LinearLayout(this);
			popup_menu_element_delete.setLayoutParams(Constant.PARAMS_MPWC);
			popup_menu_element_delete.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView menu_icon_delete = new ImageView(this);
			menu_icon_delete.setLayoutParams(globals.menu_icon_params);
			menu_icon_delete.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_delete));
			
			TextView menu_text_delete = new TextView(this);
			menu_text_delete.setLayoutParams(Constant.PARAMS_MPWC);
			menu_text_delete.setGravity(Gravity.CENTER_VERTICAL);
			menu_text_delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
			menu_text_delete.setText("ツイートを削除");
			menu_text_delete.setMinimumHeight((int) globals.menu_height);
			
			popup_menu_element_delete.addView(menu_icon_delete);
			popup_menu_element_delete.addView(menu_text_delete);
			
			popup_menu.addView(popup_menu_element_delete);
			
			popup_menu_element_delete.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						lastTouchY = event.getY();
						popup_menu_element_delete.setBackgroundColor(globals.status_menu_color_onTouch);
						break;
					case MotionEvent.ACTION_UP:
						float currentTouchY = event.getY();
						// The tap opens a confirmation instead of finishing, so the menu stays
						// open behind it and only the positive button closes it.
						if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
							//ダイアログを作成
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StatusMenuActivity.this);
							//アラーとダイアログタイトルを設定
							alertDialogBuilder.setTitle("確認");
							//アラートダイアログのメッセージを設定
							alertDialogBuilder.setMessage("ツイートを削除します。よろしいですか？");
							//アラートダイアログの肯定ボタンがクリックされた時に
							//呼び出されるコールバックリスナーを登録
							alertDialogBuilder.setPositiveButton("はい", 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// destroyStatus is a network call, so it runs on a new
											// thread and its outcome is posted back through
											// handler. finish runs right after start without
											// waiting, so the result Toast appears after the menu
											// has closed. Deleting StatusId removes the original
											// tweet even when the menu shows a retweet of it.
											new Thread(new Runnable(){
												@Override
												public void run(){
													try{
														twitter.destroyStatus(StatusId);
														handler.post(new Runnable() {
															@Override
															public void run(){
																// my_items, keyed by the wrapper id, holds one slot
																// per list: 0 timeline, 1 mentions, 2 response. Each
																// non-null slot is removed from its adapter, the
																// adapter is told to refresh, and that list's
																// counter drops by one. For example, an item only in
																// the timeline changes tweets_timeline and
																// status_count alone.
																if(globals.my_items.get(status.getId())[0] != null){
																	globals.tweets_timeline.remove(globals.my_items.get(status.getId())[0]);
																	globals.tweets_timeline.notifyDataSetChanged();
																	globals.status_count--;
																}
																if(globals.my_items.get(status.getId())[1] != null){
																	globals.tweets_mention.remove(globals.my_items.get(status.getId())[1]);
																	globals.tweets_mention.notifyDataSetChanged();
																	globals.status_count_mentions--;
																}
																if(globals.my_items.get(status.getId())[2] != null){
																	globals.tweets_response.remove(globals.my_items.get(status.getId())[2]);
																	globals.tweets_response.notifyDataSetChanged();
																	globals.status_count_renponse--;
																}
																Toast.makeText(StatusMenuActivity.this, "削除しました", Toast.LENGTH_SHORT).show();
															}
														});
													}catch(TwitterException e){
														// A TwitterException leaves every list untouched and
														// shows a failure Toast instead.
														handler.post(new Runnable() {
															@Override
															public void run(){
																Toast.makeText(StatusMenuActivity.this, "削除出来ませんでした", Toast.LENGTH_SHORT).show();
															}
														});
													}
												}
											}).start();
											finish();
										}
									});
							//アラートダイアログのキャンセルが可能かどうかを設定
							alertDialogBuilder.setNegativeButton("キャンセル", null);
							// Cancelable lets back or an outside touch dismiss the confirmation
							// without deleting, just as the cancel button does with its null
							// listener.
							alertDialogBuilder.setCancelable(true);
							AlertDialog alertDialog = alertDialogBuilder.create();
							// アラートダイアログを表示
							alertDialog.show();
						}
						break;
					default: 
						popup_menu_element_delete.setBackgroundColor(globals.status_menu_color);
						break;
					}
					return true;
				}
			});
		}
		
		//ミュート
		
		LinearLayout popup_menu_element_mute = new LinearLayout(this);
		LinearLayout.LayoutParams params_popup_menu_element_mute = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popup_menu_element_mute.setLayoutParams(params_popup_menu_element_mute);
		popup_menu_element_mute.setOrientation(LinearLayout.HORIZONTAL);
		ImageView menu_icon_mute = new ImageView(this);
		menu_icon_mute.setLayoutParams(globals.menu_icon_params);
		menu_icon_mute.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_ring_notif_mute_am));
		TextView menu_text_mute = new TextView(this);
		menu_text_mute.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text_mute.setGravity(Gravity.CENTER_VERTICAL);
		menu_text_mute.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		menu_text_mute.setText(getResources().getString (R.string.mute));
		menu_text_mute.setMinimumHeight((int) globals.menu_height);
		popup_menu_element_mute.addView(menu_icon_mute);
		popup_menu_element_mute.addView(menu_text_mute);
		popup_menu.addView(popup_menu_element_mute);
		
		popup_menu_element_mute.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element_mute.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						// Index 0 mutes by screen name and 1 by source, with 0 preselected.
						// Choosing an item applies at once with no further confirmation, while the
						// positive button, labelled cancel, only closes the chooser.
						final CharSequence[] items = {getResources().getString(R.string.screen_name), getResources().getString(R.string.source)};
						new AlertDialog.Builder(StatusMenuActivity.this)
						.setTitle(getResources().getString(R.string.mute))
						.setIcon(R.drawable.icon)
						.setSingleChoiceItems(items,
						// デフォルトでチェックされているアイテム
						0,
						// リストのアイテムが選択された時に呼び出されるコールバックリスナーを登録
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Editor editor = settings.edit();
								//スクリーンネーム
								if(which == 0){
									// Mute lists are newline-separated strings, with a separator
									// added only when the list is non-empty: "" plus alice gives
									// "alice", then "alice\nbob". Names are appended without a
									// duplicate check, and for a retweet the original author is
									// muted.
									String mute_screen_name = settings.getString("mute_screen_name", "");
									
									if(!mute_screen_name.equals("")) mute_screen_name += "\n";
									
									if(!status.isRetweet()) editor.putString("mute_screen_name", mute_screen_name + status.getUser().getScreenName());
									else editor.putString("mute_screen_name", mute_screen_name + status.getRetweetedStatus().getUser().getScreenName());
								//ソース
								}else{
									// The source is matched with Constant.PATTERN_VIA and its
									// group 2 is stored; a source that doesn't match is recorded
									// as "Web".
									Matcher matcher;
									if(!status.isRetweet()) matcher = Constant.PATTERN_VIA.matcher(status.getSource());
									else matcher = Constant.PATTERN_VIA.matcher(status.getRetweetedStatus().getSource());
									
									String mute_client_name = settings.getString("mute_client_name", "");
									
									if(!mute_client_name.equals("")) mute_client_name += "\n";
									
									if(matcher.find()){
										editor.putString("mute_client_name", mute_client_name + matcher.group(2));
									}else{
										editor.putString("mute_client_name", mute_client_name + "Web");
									}
								}
								// commit writes synchronously before finish, so the new mute entry
								// is stored by the time the menu closes.
								editor.commit();
								
								finish();
								
							}
						})
						.setPositiveButton(getResources().getString(R.string.cancel), null)
						.show();
					}
					break;
				default: 
					popup_menu_element_mute.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});
		
		
		// Attaching last means the menu appears whole, after every row has been built.
		word_dialog.addView(popup_menu);
	}

	
	private void menu_user_name(LinearLayout popup_menu, String user_name, long user_id){
		LinearLayout popup_menu_element = new LinearLayout(this);
		LinearLayout.LayoutParams params_popup_menu_element = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		
		popup_menu_element.setLayoutParams(params_popup_menu_element);
		popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView menu_icon = new ImageView(this);
		menu_icon.setLayoutParams(globals.menu_icon_params);
		menu_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_allfriends));
		
		TextView menu_text = new TextView(this);
		menu_text.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text.setGravity(Gravity.CENTER_VERTICAL);
		menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		menu_text.setText("@" + user_name);
		menu_text.setMinimumHeight((int) globals.menu_height);
		
		popup_menu_element.addView(menu_icon);
		popup_menu_element.addView(menu_text);
		
		popup_menu.addView(popup_menu_element);
		
		popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						StatusMenuAction.ViewUser(StatusMenuActivity.this, user_name);
						finish();
					}
					break;
				default: 
					popup_menu_element.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Adds a row that shows the entity's expanded URL and, on tap, opens it with ACTION_VIEW,
	 * leaving the choice of app to the system.
	 */
	private void menu_url(LinearLayout popup_menu, final URLEntity url){
		LinearLayout popup_menu_element = new LinearLayout(this);
		// The row copies its margins and size from Constant.PARAMS_MPWC.
		LinearLayout.LayoutParams params_popup_menu_element = new LinearLayout.LayoutParams(
				Constant.PARAMS_MPWC
		);
		
		popup_menu_element.setLayoutParams(params_popup_menu_element);
		popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView menu_icon = new ImageView(this);
		menu_icon.setLayoutParams(globals.menu_icon_params);
		menu_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_share));
		
		TextView menu_text = new TextView(this);
		menu_text.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text.setGravity(Gravity.CENTER_VERTICAL);
		menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		menu_text.setText(url.getExpandedURL());
		menu_text.setMinimumHeight((int) globals.menu_height);
		
		popup_menu_element.addView(menu_icon);
		popup_menu_element.addView(menu_text);
		
		popup_menu.addView(popup_menu_element);
		
		popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					// The raw y is compared, so a release above the row, where y is negative,
					// counts as a move too.
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						Uri uri = Uri.parse(url.getExpandedURL());
						// This local Intent hides the field i, but only inside this listener.
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
						
						finish();
					}
					break;
				default: 
					popup_menu_element.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Adds a "#tag" row. A tap starts TweetActivity with extra WORD set to a space, "#" and the
	 * tag; for example, the tag sample gives " #sample".
	 */
	private void menu_hashtag(LinearLayout popup_menu, final HashtagEntity hashtag){
		LinearLayout popup_menu_element = new LinearLayout(this);
		LinearLayout.LayoutParams params_popup_menu_element = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);
		
		popup_menu_element.setLayoutParams(params_popup_menu_element);
		popup_menu_element.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView menu_icon = new ImageView(this);
		menu_icon.setLayoutParams(globals.menu_icon_params);
		menu_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_attachment));
		
		TextView menu_text = new TextView(this);
		menu_text.setLayoutParams(Constant.PARAMS_MPWC);
		menu_text.setGravity(Gravity.CENTER_VERTICAL);
		menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, globals.menu_text_size);
		menu_text.setText("#" + hashtag.getText());
		menu_text.setMinimumHeight((int) globals.menu_height);
		
		popup_menu_element.addView(menu_icon);
		popup_menu_element.addView(menu_text);
		
		popup_menu.addView(popup_menu_element);
		
		popup_menu_element.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					popup_menu_element.setBackgroundColor(globals.status_menu_color_onTouch);
					break;
				case MotionEvent.ACTION_UP:
					float currentTouchY = event.getY();
					if(Math.abs(lastTouchY - currentTouchY) < 30.0F){
						// The application context launches TweetActivity, and finish closes the
						// menu right after.
						Intent create_i = new Intent(getApplicationContext(), TweetActivity.class);
						create_i.putExtra("WORD", " #" + hashtag.getText());
						startActivity(create_i);
						finish();
					}
					break;
				default: 
					popup_menu_element.setBackgroundColor(globals.status_menu_color);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Each close requested by this class goes through here, so globals.menu_open is false before
	 * the activity ends.
	 */
	@Override
	public void finish(){
		globals.menu_open = false;
		super.finish();
	}
}
