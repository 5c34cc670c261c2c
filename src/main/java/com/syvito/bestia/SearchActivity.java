/*
 * Runs Twitter searches and lists the results in a pull-to-refresh list. A search from the Enter
 * key or the search button starts over, clearing the list and the search maps in Globals, while
 * pulling at the list end fetches older tweets below the last id seen. Each request runs on its
 * own thread and hands the QueryResult to the UI thread, where a cancel flag set by the progress
 * dialog's Back key decides whether the results are used. A gesture detector records the last
 * touch and whether it was a long press, and both are passed along when a row is tapped.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SearchActivity extends Activity{
	EditText edit_query;
	SharedPreferences pref;
	SharedPreferences settings;
	InputMethodManager inputMethodManager;
	Vibrator vib;
	Globals globals;

	boolean japanese_search;

	ProgressDialog progressDialog_searching;
	Twitter twitter;
	QueryResult result;
	GestureDetector gestureDetector;
	MotionEvent touch_event;
	/**
	 * Set true by a long press and reset on every new touch-down.
	 */
	boolean long_tap;
	int index;
	/**
	 * Id of the last tweet added; a paging search asks only for ids below it.
	 */
	long last_id;
	StatusListAdapter tweets;
	PullToRefreshListView lv_search;
	/**
	 * Back during a search sets cancel, which makes the result handler skip adding rows.
	 * finish_communicate turns true once the request returns, after which Back no longer cancels.
	 */
	boolean cancel=false;
	boolean finish_communicate =false;
	Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globals=(Globals)getApplication();
		pref=getSharedPreferences("Twitter_settings",MODE_PRIVATE);
		settings=getSharedPreferences("Settings",MODE_PRIVATE);
		twitter=Common.getTwitter(this);
		inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		vib=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		handler=new Handler();
		gestureDetector=new GestureDetector(this, onGestureListener);
		japanese_search=settings.getBoolean("japanese_search",true);

		// Fresh search maps for this activity, so results from an earlier search screen are not
		// kept.
		globals.status_all_search=new HashMap<Long, Status>();
		globals.status_all_search_isFavorited=new HashMap<Long, Boolean>();

		// Both layouts must provide lv_search, query and button_search, which are looked up below.
		if(settings.getBoolean("donated",false)){
			setContentView(R.layout.activity_steroid_search);
		}else{
			setContentView(R.layout.activity_non_steroid_search);
		}
		lv_search=(PullToRefreshListView)findViewById(R.id.lv_search);

		// エディットでエンターキーが押されたら検索
		edit_query=(EditText)findViewById(R.id.query);
		edit_query.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enterのみ処理
				if ( event == null || ( event.getKeyCode() != KeyEvent.KEYCODE_ENTER )) {
					return false;
				}
				// An empty query is not searched, but the Enter key is still consumed.
				if(edit_query.getText().length() != 0){
					Search(v, true);
				}
				return true;
			}
		});

		ImageButton search_button=(ImageButton)findViewById(R.id.button_search);
		search_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(edit_query.getText().length() != 0){
					Search(v, true);
				}
			}
		});

		lv_search.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Search(null,false);
			}
		});

		tweets=new StatusListAdapter(SearchActivity.this,new ArrayList<ElementStatus>());
		// Pulling stays off until the first search, which turns on loading more from the end.
		lv_search.setMode(PullToRefreshBase.Mode.DISABLED); //どっちの機能も無効
		lv_search.setAdapter(tweets);
		lv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(!globals.menu_open){
					// Ignored while globals.menu_open is set; otherwise the row index is one less
					// than position, so tapping position 1 opens item 0.
					globals.list_item=tweets.getItem(position-1);

					// 3 is the same value given to element.location for search rows.
					StatusOnTouchAction.StatusOnClick(SearchActivity.this, 3, false, tweets.getItem(position-1),v,touch_event,long_tap,settings);

				}
			}
		});
		progressDialog_searching=new ProgressDialog(this);
		progressDialog_searching.setMessage("検索中...");
		progressDialog_searching.setIndeterminate(false);
		progressDialog_searching.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_searching.setCancelable(true);
		progressDialog_searching.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (KeyEvent.KEYCODE_SEARCH == keyCode) {
					handled = true;
				} else {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						// Before the request returns, Back marks the search cancelled and shuts
						// down the Twitter client; after it returns, Back is only consumed.
						if(!finish_communicate) {
							cancel=true;
							twitter.shutdown();
							dialog.cancel();
						}
						handled = true;
					}
				}
				return handled;
			}
		});

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		super.dispatchTouchEvent(ev);
		// The event goes to the views first and then to the detector, so taps still work and the
		// long-press state is recorded; the detector's result is returned.
		return gestureDetector.onTouchEvent(ev);
	}

	public void Search(final View v,final boolean refresh){
		lv_search.setMode(PullToRefreshBase.Mode.PULL_FROM_END); //引っ張って追加読み込みのみ
		cancel=false;
		finish_communicate=false;

		// ソフトキーボードを隠す
		if(v!=null) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			progressDialog_searching.show();
		}
		// クエリの取り出し
		final Query query = new Query(edit_query.getText().toString());

		// 1回の取得件数
		query.setCount(100);
		// Paging sets max id one below the last id: after a last_id of 1000, only ids up to 999
		// are requested, so that tweet is not repeated. A new search clears the list and restarts
		// index at 0.
		if(!refresh){
			query.setMaxId(last_id-1);
		}else{
			globals.status_all_search=new HashMap<Long,Status>();
			globals.status_all_search_isFavorited=new HashMap<Long,Boolean>();
			tweets.clear();
			tweets.notifyDataSetChanged();
			index=0;
		}
		//言語指定
		if(japanese_search) {
			query.setLang("ja");
		}
        // 検索実行
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result=twitter.search(query);
					finish_communicate =true;
					// 正常に終えた際にUIスレッド上で結果をリストビューにセットする
					handler.post(new Runnable() {

						@Override
						public void run() {
							if(!cancel){
								if(result != null){
									for(Status tweet : result.getTweets()){
										globals.status_all_search.put(tweet.getId(),tweet);
										globals.status_all_search_isFavorited.put(tweet.getId(),tweet.isFavorited());

										ElementStatus element=new ElementStatus();
										element.status=tweet;
										// index keeps counting across pages, so each tweet goes
										// after the rows already shown, in the order the result
										// returns them.
										element.status_count=index;
										element.location=3;
										tweets.insert(element, index);
										tweets.notifyDataSetChanged();
										last_id=tweet.getId();
										index++;
									}

								}else{
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(SearchActivity.this,"検索結果がありません",Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
							if(progressDialog_searching.isShowing())progressDialog_searching.dismiss();

							if(v==null){
								lv_search.onRefreshComplete();
							}
						}
					});
				} catch (TwitterException e) {
					// On failure the dialog is dismissed and the pull is completed too.
					handler.post(new Runnable() {

						@Override
						public void run() {
							Common.nanikaga(SearchActivity.this);
							if(progressDialog_searching.isShowing())progressDialog_searching.dismiss();
							if(v==null){
								lv_search.onRefreshComplete();
							}
						}
					});
				}
			}
		}).start();
	}

	private final GestureDetector.SimpleOnGestureListener onGestureListener =
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public void onLongPress (MotionEvent e){
					long_tap=true;
					vib.vibrate(50);
					super.onLongPress(e);
				}

				@Override
				public boolean onDown (MotionEvent e){
					long_tap=false;
					// Copied with obtain because the event passed in may be reused after this
					// call.
					touch_event=MotionEvent.obtain(e);
					return super.onDown(e);
				}
			};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_search, menu);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem menuItem){
		SharedPreferences.Editor edit;
		boolean ret;
		switch(menuItem.getItemId()){
			// Both options update the field for the next search and store it in "Settings", where
			// onCreate reads it back.
			case R.id.japanese_on:
				japanese_search=true;
				edit=settings.edit();
				edit.putBoolean("japanese_search",true);
				edit.commit();
				ret=true;
				break;
			case R.id.japanese_off:
				japanese_search=false;
				edit=settings.edit();
				edit.putBoolean("japanese_search",false);
				edit.commit();
				ret=true;
				break;
			default:
				ret=super.onOptionsItemSelected(menuItem);
		}
				return ret;
	}
	/**
	 * Only the option that switches the current setting is visible: with Japanese search on, only
	 * japanese_off shows.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		if(japanese_search){
			MenuItem on=menu.findItem(R.id.japanese_on);
			on.setVisible(false);
			MenuItem off=menu.findItem(R.id.japanese_off);
			off.setVisible(true);
		}else{
			MenuItem on=menu.findItem(R.id.japanese_on);
			on.setVisible(true);
			MenuItem off=menu.findItem(R.id.japanese_off);
			off.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
