/*
 * Runs the OAuth PIN sign-in for a Twitter account inside a WebView and stores the resulting
 * account. onCreate checks connectivity, builds a client from the consumer pair, and fetches a
 * request token on a background thread before loading its authentication page on the UI thread.
 * After each page loads, script alerts the text of the first code element, and a non-empty alert
 * is taken as the PIN. The PIN is exchanged for an access token, and the account is written to the
 * database and to preferences. Token and storage failures show the common error notice and end
 * with RESULT_CANCELED.
 */
package com.syvito.bestia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthActivity extends Activity {

	/**
	 * twitter and requestToken are shared with the background threads and must stay a matching
	 * pair, because the PIN is exchanged against this request token.
	 */
	Twitter twitter;
	RequestToken requestToken;
	Handler handler = new Handler();
	WebView webView;
	ProgressDialog progress;
	Globals globals;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_ad_twitter_auth);
		globals = (Globals)this.getApplication();
		webView = (WebView) findViewById(R.id.webView1);

		// Without an active connection the activity ends at once, with no result data.
		if(!isNetworkEnable(this.getApplicationContext())){
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return;
		}

		String[] consumer = Common.getConsumer(this);
		ConfigurationBuilder confbuilder = new ConfigurationBuilder()
		.setOAuthConsumerKey(consumer[0])
		.setOAuthConsumerSecret(consumer[1])
		.setUseSSL(true);
		this.twitter = new TwitterFactory(confbuilder.build()).getInstance();

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					requestToken = twitter.getOAuthRequestToken();
					// WebView calls must run on the UI thread, so the page setup is posted through
					// handler.
					handler.post(new Runnable() {
						@Override
						@SuppressLint("SetJavaScriptEnabled")
						public void run() {
							webView.setWebViewClient(new CustomWebViewClient());
							WebSettings webSettings = webView.getSettings();
							webSettings.setSavePassword(false);
							// JavaScript is needed for the PIN-reading script injected in
							// onPageFinished.
							webSettings.setJavaScriptEnabled(true);
							webView.setWebChromeClient(new CustomWebChromeClient());
							webView.loadUrl(requestToken.getAuthenticationURL());
						}
					});
				}catch (TwitterException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Common.nanikaga(TwitterAuthActivity.this);
						}
					});
					Cancel();
				}
			}
		});
		th.start();
	}

	/**
	 * Returns false when there is no active network, and otherwise whether that network is
	 * connected.
	 */
	public boolean isNetworkEnable(Context cont){
		ConnectivityManager conMgr = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		boolean enable = false;
		if (networkInfo != null) {
			enable = conMgr.getActiveNetworkInfo().isConnected();
		}
		return enable;
	}
	
	/**
	 * Puts twitter_auth true in the canceled result, as the success path also does.
	 */
	public void Cancel(){
		if(progress != null){
			progress.dismiss();
		}
		Intent i = new Intent();
		i.putExtra("twitter_auth", true);
		setResult(RESULT_CANCELED, i);
		finish();
	}
	
	@Override
	protected void onDestroy(){	
		// The dialog is only hidden between pages, so it is dismissed here with the window.
		if(progress != null) progress.dismiss();
		webView.destroy();
		
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result  = true;
		// Back cancels sign-in instead of going back through the WebView's history.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			i.putExtra("twitter_auth", true);
			this.finish();
		}else{
			// Other keys return false without calling the superclass, so they are left unhandled
			// here.
			result = false;
		}
		return result;
	}
	

	private class CustomWebViewClient extends WebViewClient {


		public CustomWebViewClient(){
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Each link is loaded in this same WebView, which keeps the whole flow inside the
			// activity.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			// A single ProgressDialog is created on first use and reused across page loads, shown
			// when a page starts and hidden when it finishes.
			if(progress == null){		
				progress = new ProgressDialog(view.getContext());
				progress.setMessage("通信中...");
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			}
			progress.show();
		}
		@Override
		public void onPageFinished(WebView view, String url){
			progress.hide();
			// The script alerts the first code element's text, which onJsAlert reads as the PIN.
			// Pages without such an element raise no alert.
			view.loadUrl("javascript:var elem = document.getElementsByTagName('code')[0]; if(elem) alert(elem.childNodes[0].nodeValue);");
		} 
	}
	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, final String pin, JsResult result){

			// Null or empty alert text is ignored, but the alert is still confirmed below so the
			// page is not left waiting.
			if(pin != null && !pin.equals("")){
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							progress.dismiss();
							// The token exchange and the profile lookups are network calls, which
							// is why they run on this thread.
							final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
							String screen_name = twitter.getScreenName();
							String oauth_token = accessToken.getToken();
							String oauth_token_secret = accessToken.getTokenSecret();
							String user_id = String.valueOf(twitter.getId());

							try{
								AccountSettingsDatabaseHelper database = new AccountSettingsDatabaseHelper(TwitterAuthActivity.this);
								final SQLiteDatabase db = database.getWritableDatabase();
								db.beginTransaction();
								try{
									// Each account gets its own table, named id_ followed by the
									// numeric user id, that holds its tokens, and a row in
									// accounts links the screen name to that id. Adding the same
									// account again makes create table fail, which leads to the
									// catch and a cancel.
									db.execSQL("create table id_" + user_id + " (_id integer primary key autoincrement, screen_name  text not null, oauth_token text not null, oauth_token_secret text not null )");
									ContentValues cv = new ContentValues();
									cv.put("screen_name", screen_name);
									cv.put("oauth_token", oauth_token);
									cv.put("oauth_token_secret", oauth_token_secret);
									db.insert("id_" + user_id, null, cv);
									cv.clear();
									cv.put("screen_name", screen_name);
									cv.put("id", user_id);
									db.insert("accounts", null, cv);
									// Marked successful only after both inserts, so endTransaction
									// commits them together, and an exception before this point
									// rolls both back.
									db.setTransactionSuccessful();
									cv.clear();
									final SharedPreferences Twitter_settings = getSharedPreferences("Twitter_settings", MODE_PRIVATE);
									SharedPreferences.Editor editor = Twitter_settings.edit();
									// accounts_count goes up by one for each added account.
									editor.putInt("accounts_count", Twitter_settings.getInt("accounts_count", 0) + 1);
									//アカウント追加時の処理　1つも存在しない場合、既定のアカウントに設定する
									if(Twitter_settings.getString("default_account", null) == null){
										editor.putString("default_account", user_id);
										editor.putString("default_account_screen_name", "@" + screen_name);
									}
									editor.commit();

								}catch (Exception e) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Common.nanikaga(TwitterAuthActivity.this);
										}
									});
									Cancel();
									return;
								}finally{
									db.endTransaction();
								}
								db.close();

							}catch (Exception e) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Common.nanikaga(TwitterAuthActivity.this);
									}
								});
								Cancel();
								return;
							}
							handler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(TwitterAuthActivity.this, "認証完了", Toast.LENGTH_SHORT).show();
								}
							});
							// Success returns RESULT_OK with twitter_auth true, and finish is
							// called from this background thread.
							Intent i = new Intent();
							i.putExtra("twitter_auth", true);
							setResult(RESULT_OK, i);
							TwitterAuthActivity.this.finish();

						}catch (TwitterException e) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Common.nanikaga(TwitterAuthActivity.this);
								}
							});
							Cancel();
						}
					}
				}).start();

			}
			// The alert is confirmed and true is returned in every case, so the WebView shows no
			// dialog of its own.
			result.confirm();
			return true;
		}
	}
}
