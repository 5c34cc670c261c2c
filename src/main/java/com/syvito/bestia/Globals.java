/*
 * Holds app-wide state that activities share through the Application object: display sizes and
 * layout params, the timeline adapters and counters, maps of statuses and their favorite flags
 * keyed by status id, and the icon bitmap cache. GlobalsAllInit resets the Twitter state and then
 * reloads the size constants. ConstantAllInit reads "TweetTextSize" from the "Settings"
 * preferences and picks one of three resource size sets or the user-typed custom values.
 */
package com.syvito.bestia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import twitter4j.Status;

public class Globals  extends Application{
	int window_width;
	/**
	 * Status arrays keyed by a long id; TwitterAllInit replaces the map with an empty one.
	 */
	HashMap<Long,ElementStatus[]> my_items;
	long my_twitter_id;
	String my_twitter_screen_name;

	StatusListAdapter tweets_timeline;
	StatusListAdapter tweets_mention;
	StatusListAdapter tweets_response;
	StatusListAdapter tweets_user;
	StatusListAdapter tweets_favorites;

	boolean menu_open;
	ElementStatus list_item;
	ElementStatus item;
	int status_count;
	int status_count_mentions;
	int status_count_renponse;

	float twitter_user_icon_size;
	float twitter_user_icon_size_small;
	float favo_icon_size;

	float text_size_status;
	float text_size_name;
	float text_size_date;
	float menu_text_size;
	float menu_icon_size;
	float menu_height;
	float size_margin;

	int status_menu_color;
	int status_menu_color_onTouch;

	LinearLayout status_menu;
	Status quick_post_reply=null;

	/**
	 * Statuses by id, one map per source, each paired with a map of favorite flags keyed by the
	 * same id.
	 */
	HashMap<Long,Status> status_all;
	HashMap<Long,Boolean> status_all_isFavorited;
	HashMap<Long,Boolean> status_all_isFavoritedByOther;
	HashMap<Long,Status> status_all_cnv;
	HashMap<Long,Boolean> status_all_cnv_isFavorited;
	HashMap<Long,Status> status_all_user;
	HashMap<Long,Boolean> status_all_user_isFavorited;
	HashMap<Long,Status> status_all_favorites;
	HashMap<Long,Boolean> status_all_favorites_isFavorited;
	/**
	 * TwitterAllInit does not create the search pair; SearchActivity replaces it on create and on
	 * each new search.
	 */
	HashMap<Long,Status> status_all_search;
	HashMap<Long,Boolean> status_all_search_isFavorited;

	/**
	 * Icon bitmaps keyed by screen name; GetIcon adds entries on the UI thread and TwitterAllInit
	 * starts it empty.
	 */
	HashMap<String,Bitmap> user_icons;

	float twitter_pretected_icon_size;
	LinearLayout.LayoutParams protected_icon_params;

	LinearLayout.LayoutParams menu_icon_params;

	EditText quick_post;
	LinearLayout notify_view;
	/**
	 * The two steps set separate fields and neither reads what the other sets, so their order does
	 * not change the result.
	 */
	public void GlobalsAllInit(){
		TwitterAllInit();
		ConstantAllInit();
	}
	public void ConstantAllInit(){
		SharedPreferences settings=getSharedPreferences("Settings",MODE_PRIVATE);
		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width in pixels of the default display at the time this runs.
		window_width = display.getWidth();
		status_menu_color=Color.TRANSPARENT;
		status_menu_color_onTouch=Color.GRAY;

		String tweet_text_size="";
		// "nomal" is also the default, so an unset preference takes the resource sizes of the
		// third branch.
		tweet_text_size=settings.getString("TweetTextSize", "nomal");

		Resources res=getResources();
		// getDimension returns pixels scaled for screen density; each branch sets the same seven
		// sizes.
		if (tweet_text_size.equals("lage")){
			twitter_user_icon_size=res.getDimension(R.dimen.twitter_user_icon_size_lage);
			twitter_user_icon_size_small=res.getDimension(R.dimen.twitter_user_icon_size_small_lage);
			favo_icon_size=res.getDimension(R.dimen.favo_icon_size_lage);
			text_size_status=res.getDimension(R.dimen.text_size_status_lage);
			text_size_name=res.getDimension(R.dimen.text_size_name_lage);
			text_size_date=res.getDimension(R.dimen.text_size_date_lage);
			twitter_pretected_icon_size=res.getDimension(R.dimen.twitter_pretected_icon_size_lage);
		}else if(tweet_text_size.equals("small")){
			twitter_user_icon_size=res.getDimension(R.dimen.twitter_user_icon_size_mini);
			twitter_user_icon_size_small=res.getDimension(R.dimen.twitter_user_icon_size_small_mini);
			favo_icon_size=res.getDimension(R.dimen.favo_icon_size_mini);
			text_size_status=res.getDimension(R.dimen.text_size_status_small);
			text_size_name=res.getDimension(R.dimen.text_size_name_small);
			text_size_date=res.getDimension(R.dimen.text_size_date_small);
			twitter_pretected_icon_size=res.getDimension(R.dimen.twitter_pretected_icon_size_small);
		}else if(tweet_text_size.equals("nomal")){
			twitter_user_icon_size=res.getDimension(R.dimen.twitter_user_icon_size);
			twitter_user_icon_size_small=res.getDimension(R.dimen.twitter_user_icon_size_small);
			favo_icon_size=res.getDimension(R.dimen.favo_icon_size);
			text_size_status=res.getDimension(R.dimen.text_size_status);
			text_size_name=res.getDimension(R.dimen.text_size_name);
			text_size_date=res.getDimension(R.dimen.text_size_date);
			twitter_pretected_icon_size=res.getDimension(R.dimen.twitter_pretected_icon_size);
		}else{
			// Any other value reads custom sizes as strings, defaulting to "10"; a non-numeric
			// string makes Float.valueOf throw NumberFormatException. favo_icon_size has no custom
			// value and takes the normal size.
			twitter_user_icon_size=Float.valueOf(settings.getString("coustom_tl_size_icon","10"));
			favo_icon_size=res.getDimension(R.dimen.favo_icon_size);
			twitter_user_icon_size_small=Float.valueOf(settings.getString("coustom_tl_size_icon_small","10"));
			text_size_status=Float.valueOf(settings.getString("coustom_tl_size_status","10"));
			text_size_name=Float.valueOf(settings.getString("coustom_tl_size_name","10"));
			text_size_date=Float.valueOf(settings.getString("coustom_tl_size_date","10"));
			twitter_pretected_icon_size=Float.valueOf(settings.getString("coustom_tl_size_icon_protected","10"));



		}
		menu_text_size=res.getDimension(R.dimen.menu_text_size);
		menu_icon_size=res.getDimension(R.dimen.menu_icon_size);
		menu_height=res.getDimension(R.dimen.menu_height);

		size_margin=res.getDimension(R.dimen.size_margin);
		// These params use the protected_icon_size resource, not twitter_pretected_icon_size, so
		// the custom setting does not change them.
		float protected_icon_size=res.getDimension(R.dimen.protected_icon_size);
		protected_icon_params=new LinearLayout.LayoutParams((int)protected_icon_size,(int)protected_icon_size);
		protected_icon_params.gravity=Gravity.CENTER_VERTICAL;

		menu_icon_params=new LinearLayout.LayoutParams((int)menu_icon_size,(int)menu_icon_size);
		menu_icon_params.gravity=Gravity.CENTER_VERTICAL;
		// The cast binds before the multiply: a size_margin of 3.7 gives (int)3.7*2 = 6 pixels on
		// each side, not 7.
		menu_icon_params.setMargins((int)size_margin*2,(int)size_margin*2,(int)size_margin*2,(int)size_margin*2);
	}

	/**
	 * Drops the adapters and selected items and zeroes the counters. It then gives the icon cache,
	 * my_items and every status map except the search pair new empty instances, so references
	 * taken earlier still point at the old maps.
	 */
	public void TwitterAllInit(){
		list_item=null;
		status_count=0;
		status_count_mentions=0;
		status_count_renponse=0;

		item=null;

		tweets_timeline=null;
		tweets_mention=null;
		tweets_response=null;
		tweets_user=null;
		tweets_favorites=null;

		user_icons=new HashMap<String,Bitmap>();

		my_items=new HashMap<Long,ElementStatus[]>();

		status_all=new HashMap<Long,Status>();
		status_all_isFavorited=new HashMap<Long,Boolean>();
		status_all_isFavoritedByOther=new HashMap<Long,Boolean>();

		status_all_cnv=new HashMap<Long,Status>();
		status_all_cnv_isFavorited=new HashMap<Long,Boolean>();

		status_all_user=new HashMap<Long,Status>();
		status_all_user_isFavorited=new HashMap<Long,Boolean>();

		status_all_favorites=new HashMap<Long,Status>();
		status_all_favorites_isFavorited=new HashMap<Long,Boolean>();
	}
}
