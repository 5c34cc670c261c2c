/*
 * Turns a tap or long press on a status row into one action. It picks an action name from the
 * horizontal fifth of the screen that was touched and from whether the press was long, then
 * dispatches on that name. The actions go to StatusMenuAction helpers, to the menu activity, or to
 * the quick-post field. For a retweet, most actions work on the retweeted status rather than on
 * the wrapping status. State is shared through the Globals application object: the item and
 * menu_open flag for the menu, the quick_post fields for inline replies, and the per-list favorite
 * maps keyed by status id.
 */
package com.syvito.bestia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Matcher;

import twitter4j.Status;

public class StatusOnTouchAction {
	
	/**
	 * Position selects which favorite map the favo action consults (0 to 2, then 3, 4, 5 or 6),
	 * and isQuickPost switches reply from the compose screen to the inline field.
	 */
	public static void StatusOnClick(
			Context context,
			int Position,
			boolean isQuickPost,
			ElementStatus item,
			View v,
			MotionEvent event,
			boolean isLong,
			SharedPreferences pref
			){
		
		Globals g=(Globals)context.getApplicationContext();
		Status mStatus=item.status;
		
    	// Only a retweet whose wrapping status was posted by the logged-in account counts, and it
    	// makes the retweet action undo instead of retweet.
    	boolean RT_by_me=false;
		if(mStatus.isRetweet()&&mStatus.getUser().getId()==g.my_twitter_id){
			RT_by_me=true;
		}
    	
		//リストの左右を判定
		String mode="open_menu";
		
		// With the "StS" preference off (it defaults to on), no zone is read and mode stays
		// open_menu, so every press opens the menu.
		if(pref.getBoolean("StS", true)){
		// Zones use integer division of the window width; for 1080 pixels the left zone is x up to
		// 216, the centre 216 to 864, and the right anything above 864. An x of exactly 216
		// matches the left test first.
		if(event.getX()<=(g.window_width/5)){
			//左
			if(!isLong){
				// Each zone and press length reads its own preference, and the string passed here
				// is the default when that preference is unset.
				mode=pref.getString("left_tap_action", "view_user_info");
			}else{
				mode=pref.getString("left_long_tap_action", "favo");
			}
		}else if(event.getX()>=(g.window_width/5)&&event.getX()<=((g.window_width/5)*4)){
			//中央
			if(!isLong){
				mode=pref.getString("center_tap_action", "open_menu");
			}else{
				mode=pref.getString("center_long_tap_action", "tofu");
			}
		}else{
			//右
			if(!isLong){
				mode=pref.getString("right_tap_action", "reply");
			}else{
				mode=pref.getString("right_long_tap_action", "retweet");
			}
		}
		}
		
    	Matcher matcher;
    	            	                    	  
    	//モードに合わせたアクション
		if(mode.equals("open_menu")){
			//メニューが開く
			Intent intent = new Intent(context, StatusMenuActivity.class);			
			// The menu activity gets ids, counts and the twicca data; the full item goes to it through the
			// shared Globals, and menu_open is set before the activity starts.
			intent.putExtra("StatusLocation", Position);
			intent.putExtra("StatusId", mStatus.getId());
			//RT数を渡す
			intent.putExtra("StatusCount", item.status_count);
			// The twicca row reads these, with the values of the twicca mode below.
			Status s=mStatus.isRetweet()?mStatus.getRetweetedStatus():mStatus;
			// Group 2 of the via pattern is used as the client name, and "Web" is sent when the
			// source does not match.
			matcher=Constant.PATTERN_VIA.matcher(s.getSource());
			intent.putExtra("Geo", s.getGeoLocation()!=null);
			// Coordinates fall back to 0 when there is no location, so the receiver must check the
			// Geo flag before using them.
			intent.putExtra("Latitude", s.getGeoLocation()!=null?s.getGeoLocation().getLatitude():0);
			intent.putExtra("Longtude", s.getGeoLocation()!=null?s.getGeoLocation().getLongitude():0);
			intent.putExtra("StatusTimeUnix", s.getCreatedAt().getTime());
			intent.putExtra("StatusSource", matcher.find()?matcher.group(2):"Web");
			intent.putExtra("Reply", s.getInReplyToUserId()!=0);
			intent.putExtra("StatusReplyId", s.getInReplyToStatusId());
			intent.putExtra("StatusScreenName", s.getUser().getScreenName());
			intent.putExtra("StatusUserName", s.getUser().getName());
			intent.putExtra("StatusUserId", s.getUser().getId());
			intent.putExtra("StatusUserProfileImageUrlOriginal", s.getUser().getOriginalProfileImageURLHttps());
			intent.putExtra("StatusUserProfileImageUrlNormal", s.getUser().getProfileImageURLHttps());
			intent.putExtra("StatusUserProfileImageUrlMini", s.getUser().getMiniProfileImageURLHttps());
			intent.putExtra("StatusUserProfileImageUrlBigger", s.getUser().getBiggerProfileImageURLHttps());
			// The item goes through Globals because the intent carries only scalar fields; it is
			// stored before startActivity so the menu can read it on creation.
			g.item=item;
			g.menu_open=true;
	    	context.startActivity(intent);
		}else if(mode.equals("reply")){
			//返信開始
			if(isQuickPost){
				//クイック返信
				g.quick_post_reply=mStatus;
				// The reply target kept in quick_post_reply is the wrapping status, while the
				// mention names the author of the retweeted status when there is one.
				if(!mStatus.isRetweet()){
				g.quick_post.setText("@"+mStatus.getUser().getScreenName()+" ");
				}else{
				g.quick_post.setText("@"+mStatus.getRetweetedStatus().getUser().getScreenName()+" ");
				}
		    	// Moves the cursor past the inserted "@name " so typing continues after the
		    	// mention.
		    	g.quick_post.setSelection(g.quick_post.length());
			}else{
				//通常
				if(!mStatus.isRetweet()){
				StatusMenuAction.Reply(
						context,
						mStatus.getId(),
						mStatus.getUser().getScreenName(),
						mStatus.getText());
				}else{
					StatusMenuAction.Reply(
							context,
							mStatus.getRetweetedStatus().getId(),
							mStatus.getRetweetedStatus().getUser().getScreenName(),
							mStatus.getRetweetedStatus().getText());
				}
			}
		}else if(mode.equals("retweet")){
			//RT
			if(RT_by_me){
				//元のステータスのRTを取り消し
				StatusMenuAction.Retweet(context, true, mStatus.getId(), item.status_count);				
			}else{
				//RT
				if(!mStatus.isRetweet()){
				// A retweet row that is not the user's own is retweeted by the inner status id, so
				// the original post is retweeted again rather than the wrapper.
				StatusMenuAction.Retweet(context, false, mStatus.getId(), item.status_count);	
				}else{
					StatusMenuAction.Retweet(context, false, mStatus.getRetweetedStatus().getId(), item.status_count);
				}
			}
		}else if(mode.equals("qt")){
			//QT
			if(!mStatus.isRetweet()){
				StatusMenuAction.QT(context, mStatus.getId(), mStatus.getUser().getScreenName(), mStatus.getText());
			}else{
				StatusMenuAction.QT(context, mStatus.getRetweetedStatus().getId(), mStatus.getRetweetedStatus().getUser().getScreenName(), mStatus.getRetweetedStatus().getText());
			}
		}else if(mode.equals("favo")){
			//ふぁぼ
			//ふぁぼ済みか否か
			
			if(Position==0||Position==1||Position==2){
			// Each list keeps its own favorite map, and the map must already hold an entry for
			// this status id because the Boolean result is unboxed. A Position outside 0 to 6
			// makes the favo action do nothing. Favorite always receives the wrapping status, not
			// the retweeted one.
			if(g.status_all_isFavorited.get(mStatus.getId())){ 
			//ふぁぼ済み	
				boolean new_behavior = pref.getBoolean("nounfavo", false);
				// With "nounfavo" on, an already favorited status is left as it is and only a
				// toast is shown; favoriting a status that is not yet favorited still works.
				if (!new_behavior){
					//アンふぁぼ
					StatusMenuAction.Favorite(context, false, mStatus, Position, item);
				}else{
					Toast.makeText(context, "あんふぁぼは甘え", Toast.LENGTH_SHORT).show();
				}
			}else{
				//ふぁぼってない
				StatusMenuAction.Favorite(context, true, mStatus, Position, item);
			}	
			}else if(Position==3){
			// Same rule as the first list, but this uses the search list's map.
			if(g.status_all_search_isFavorited.get(mStatus.getId())){ 
			//ふぁぼ済み	
				boolean new_behavior = pref.getBoolean("nounfavo", false);
				if (!new_behavior){
					//アンふぁぼ
					StatusMenuAction.Favorite(context, false, mStatus, Position, item);
				}else{
					Toast.makeText(context, "あんふぁぼは甘え", Toast.LENGTH_SHORT).show();
				}
			}else{
				//ふぁぼってない
				StatusMenuAction.Favorite(context, true, mStatus, Position, item);
			}	
			}else if(Position==4){
				// Same rule, but this uses the conversation list's map.
				if(g.status_all_cnv_isFavorited.get(mStatus.getId())){ 
				//ふぁぼ済み	
					boolean new_behavior = pref.getBoolean("nounfavo", false);
					if (!new_behavior){
						//アンふぁぼ
						StatusMenuAction.Favorite(context, false, mStatus, Position, item);
					}else{
						Toast.makeText(context, "あんふぁぼは甘え", Toast.LENGTH_SHORT).show();
					}
				}else{
					//ふぁぼってない
					StatusMenuAction.Favorite(context, true, mStatus, Position, item);
				}	
				}else if(Position==5){
				// Same rule, but this uses the user timeline list's map.
				if(g.status_all_user_isFavorited.get(mStatus.getId())){ 
				//ふぁぼ済み	
					boolean new_behavior = pref.getBoolean("nounfavo", false);
					if (!new_behavior){
						//アンふぁぼ
						StatusMenuAction.Favorite(context, false, mStatus, Position, item);
					}else{
						Toast.makeText(context, "あんふぁぼは甘え", Toast.LENGTH_SHORT).show();
					}
				}else{
					//ふぁぼってない
					StatusMenuAction.Favorite(context, true, mStatus, Position, item);
				}	
				}else if(Position==6){
				// Same rule, but this uses the favorites list's map.
				if(g.status_all_favorites_isFavorited.get(mStatus.getId())){ 
				//ふぁぼ済み	
					boolean new_behavior = pref.getBoolean("nounfavo", false);
					if (!new_behavior){
						//アンふぁぼ
						StatusMenuAction.Favorite(context, false, mStatus, Position, item);
					}else{
						Toast.makeText(context, "あんふぁぼは甘え", Toast.LENGTH_SHORT).show();
					}
				}else{
					//ふぁぼってない
					StatusMenuAction.Favorite(context, true, mStatus, Position, item);
				}	
				}
			
		}else if(mode.equals("paku")){
			//ぱくる
			if(!mStatus.isRetweet()){
				StatusMenuAction.Paku(context, mStatus.getText());
			}else{
				StatusMenuAction.Paku(context, mStatus.getRetweetedStatus().getText());
			}
		}else if(mode.equals("cnv")){
			//会話
			if(!mStatus.isRetweet()){
				StatusMenuAction.Conversation(context, mStatus.getId());
			}else{
				StatusMenuAction.Conversation(context, mStatus.getRetweetedStatus().getId());
			}
		}else if(mode.equals("tofu")){
			//豆腐
			if(!mStatus.isRetweet()){
				StatusMenuAction.Tofu(context, mStatus.getText());
			}else{
				StatusMenuAction.Tofu(context, mStatus.getRetweetedStatus().getText());
			}
		}else if(mode.equals("twicca")){
			//Twiccaで開く
			
			String api_src="";
			// Every field is overwritten in both branches below, except latitude and longtude,
			// which keep 0 when the status has no location.
			String tweet_text="";
			boolean is_geo=false;
			double latitude=0;
			double longtude=0;
			long time_ms=0;
			boolean is_reply=false;
			long reply_id=0;
			String sn="";
			String name="";
			long user_id=0;
			String icon_original="";
			String icon_normal="";
			String icon_mini="";
			String icon_bigger="";
			
			//ツイート情報取得
			if(!mStatus.isRetweet()){
				//via
				matcher=Constant.PATTERN_VIA.matcher(mStatus.getSource());
				// matcher is assigned in both branches, so the find call after them always has a
				// pattern to run.
				tweet_text=mStatus.getText();
				//geo
				is_geo=(mStatus.getGeoLocation()!=null);
				if(is_geo){
				latitude=mStatus.getGeoLocation().getLatitude();
				longtude=mStatus.getGeoLocation().getLongitude();
				}
				//時間
				time_ms=mStatus.getCreatedAt().getTime();
				//返信
				is_reply=(mStatus.getInReplyToUserId()!=0);
				reply_id=mStatus.getInReplyToStatusId();
				//ユーザ
				sn=mStatus.getUser().getScreenName();
				name=mStatus.getUser().getName();
				user_id=mStatus.getUser().getId();
				//アイコン
				icon_original=mStatus.getUser().getOriginalProfileImageURLHttps();
				icon_normal=mStatus.getUser().getProfileImageURLHttps();
				icon_mini=mStatus.getUser().getMiniProfileImageURLHttps();
				icon_bigger=mStatus.getUser().getBiggerProfileImageURLHttps();
}else{
	//via
				matcher=Constant.PATTERN_VIA.matcher(mStatus.getRetweetedStatus().getSource());
				tweet_text=mStatus.getRetweetedStatus().getText();
				//geo
				is_geo=(mStatus.getRetweetedStatus().getGeoLocation()!=null);
				if(is_geo){
				latitude=mStatus.getRetweetedStatus().getGeoLocation().getLatitude();
				longtude=mStatus.getRetweetedStatus().getGeoLocation().getLongitude();
				}
				//時間
				time_ms=mStatus.getRetweetedStatus().getCreatedAt().getTime();
				//返信
				is_reply=(mStatus.getRetweetedStatus().getInReplyToUserId()!=0);
				reply_id=mStatus.getRetweetedStatus().getInReplyToStatusId();
				//ユーザ
				sn=mStatus.getRetweetedStatus().getUser().getScreenName();
				name=mStatus.getRetweetedStatus().getUser().getName();
				user_id=mStatus.getRetweetedStatus().getUser().getId();
				//アイコン
				
				icon_original=mStatus.getRetweetedStatus().getUser().getOriginalProfileImageURLHttps();
				icon_normal=mStatus.getRetweetedStatus().getUser().getProfileImageURLHttps();
				icon_mini=mStatus.getRetweetedStatus().getUser().getMiniProfileImageURLHttps();
				icon_bigger=mStatus.getRetweetedStatus().getUser().getBiggerProfileImageURLHttps();
}
			
			//via
			if(matcher.find()){
				api_src=matcher.group(2);
			}else{
				api_src="Web";//素のtw.com経由かも
			}
			
			//twiccaへ投げる
			StatusMenuAction.Twicca(context, tweet_text, mStatus.getId(), is_geo, latitude, longtude, time_ms, api_src, is_reply, reply_id, sn, name, user_id, icon_original, icon_normal, icon_mini, icon_bigger);
			
		}else if(mode.equals("share")){
			//共有
			StatusMenuAction.Share(context, mStatus);
		}else if(mode.equals("view_user_info")){
			//情報を見る
    		if(mStatus.isRetweet()){
    			// A retweet shows the profile of the original author, not of the account that
    			// retweeted it.
    			StatusMenuAction.ViewUser(context, mStatus.getRetweetedStatus().getUser().getScreenName());    			
    		}else{
    			StatusMenuAction.ViewUser(context, mStatus.getUser().getScreenName());    			
    		} 
		}else{
			// Any mode string not matched above, such as an unknown preference value, only shows a
			// toast and performs no action.
			Toast.makeText(context, "アクション未設定", Toast.LENGTH_SHORT).show();
		}
	}
	
}
