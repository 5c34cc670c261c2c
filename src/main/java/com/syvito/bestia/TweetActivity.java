/*
 * Lets the user write a status update, optionally as a reply or a quoted retweet, attach an image
 * from the gallery or the camera, and hand the result to Post for sending. onCreate reads the
 * intent extras to prefill the text, wires the buttons, and starts a background thread that asks
 * for the short URL length so the limit for posts with an image can be worked out.
 * onActivityResult receives images and plugin edits. Attaching an image sets media and lowers
 * max_length to max_length_short_url, and removing one puts it back to 140. finish asks before
 * throwing a draft away unless Creating was set by a post.
 */
package com.syvito.bestia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TweetActivity extends Activity {

	EditText edit_status;
	ImageView image_preview;
	Globals globals;
	String reply_text, reply_screen_name;
	SharedPreferences settings, twitter_settings;
	/**
	 * Creating tells finish that a post was made, so the draft prompt is skipped. posting blocks a
	 * second post from repeated taps. media tells the post button to send file as an attachment.
	 */
	boolean Creating = false, reply, posting = false, media = false, multi_reply, retweet;
	long reply_id;
	File file;
	Uri imageUri;
	TextView text_status_length_limit;
	/**
	 * max_length is the limit in force now. max_length_short_url is the limit when an image is
	 * attached: 140 minus the service's short URL length, and 118 until the background fetch
	 * replaces it. For example, a short URL length of 23 gives 117.
	 */
	int max_length = 140, max_length_short_url = 118;
	boolean cameraKeyDown = false;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_GALLERY = 0;
	private static final int SHIMEJI = 1;
	private static final int TWICCA = 2;
	private static final int REQUEST_CAMERA = 3;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
		// A held key sends repeated onKeyDown events, and cameraKeyDown lets only the first one
		// launch the camera until onKeyUp clears it.
		if(keyCode == KeyEvent.KEYCODE_CAMERA){
			if(!cameraKeyDown){
				cameraKeyDown = true;
				Camera();
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_CAMERA){
			cameraKeyDown = false;
		}
		return super.onKeyUp(keyCode, event);
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Globals is the application object, read below for the signed-in screen name.
		globals = (Globals) this.getApplication();
		final Post post = new Post();
		final Handler handler = new  Handler();
		Intent i=getIntent();
		twitter_settings = getSharedPreferences("Twitter_settings", MODE_PRIVATE);
		settings = getSharedPreferences("Settings", MODE_PRIVATE);
		reply = i.getBooleanExtra("reply", false);
		multi_reply = i.getBooleanExtra("multi_reply", false);
		retweet = i.getBooleanExtra("retweet", false);

		setContentView(R.layout.activity_no_ad_tweet);

		edit_status = (EditText)findViewById(R.id.edit_status);
		edit_status.addTextChangedListener(new OnTextChanged());
		image_preview = (ImageView)findViewById(R.id.image_preview);
		text_status_length_limit = (TextView)findViewById(R.id.text_status_length_limit);

		// An extra can open the camera straight away, before the rest of the screen is wired.
		if(i.getBooleanExtra("camera", false)){
			Camera();
		}
		
		// The API configuration request goes over the network, so it runs off the UI thread. If it
		// fails, max_length_short_url keeps 118 and the error notice is posted back through
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Twitter twitter = Common.getTwitter(TweetActivity.this);
				try {
					max_length_short_url = 140 - twitter.getAPIConfiguration().getShortURLLength();
				} catch (TwitterException e) {
					handler.post(new Runnable(){
						@Override
						public void run(){
							Common.nanikaga(TweetActivity.this);
						}
					});
				}
			}
		}).start();
		
		image_preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping the preview does something only while an image is attached. Confirming
				// drops the attachment, restores the 140 limit and clears the preview.
				if(media){
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TweetActivity.this);
					alertDialogBuilder.setTitle("画像添付");
					alertDialogBuilder.setMessage("画像の添付を取り消しますか？");
					alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(final DialogInterface dialog, final int which){
							media = false;
							max_length = 140;
							text_status_length_limit.setText(String.valueOf(max_length - edit_status.length()));
							image_preview.setImageBitmap(null);
						}	
					});
					alertDialogBuilder.setNegativeButton("キャンセル", null);
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});


		// reply is checked before retweet, so reply wins if both extras are set.
		if(reply){
			reply_id = i.getLongExtra("reply_id", 0);
			reply_screen_name = i.getStringExtra("reply_screen_name");
			reply_text = i.getStringExtra("reply_text");
			((TextView)findViewById(R.id.screen_name)).setText("@" + reply_screen_name + ":" + reply_text);
			String default_text;
			// A multi reply uses reply_screen_name as given, with no @ added. For the name bob, a
			// single reply starts as "@bob " instead, and the cursor is put at the end in both
			// cases.
			if(multi_reply){
				default_text = reply_screen_name + " ";
			}else{
				default_text = "@" + reply_screen_name + " ";
			}
			edit_status.setText(default_text);
			edit_status.setSelection(edit_status.getText().length());

		}else if(retweet){
			reply_id = i.getLongExtra("reply_id", 0);
			reply_screen_name = i.getStringExtra("reply_screen_name");
			reply_text = i.getStringExtra("reply_text");
			((TextView)findViewById(R.id.screen_name)).setText("@" + reply_screen_name + ":" + reply_text);
			// The quote starts with a space and, unlike the reply branch, the cursor is not moved
			// to the end.
			String default_text = " RT: @" + reply_screen_name + " " + reply_text;
			edit_status.setText(default_text);
			
		}else{
			// reply_id 0 means there is no reply target.
			reply_id = 0;
			((TextView)findViewById(R.id.screen_name)).setText("@" + globals.my_twitter_screen_name);
			String word = i.getStringExtra("WORD");
			if(word != null){
				edit_status.setText(word);
			}
			edit_status.setSelection(edit_status.getText().length());
		}

		// The keyboard plugin button is shown only when some installed activity handles its
		// intercept action.
		boolean shimeji_exits = false;
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setAction("com.adamrocker.android.simeji.ACTION_INTERCEPT");
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		if(apps.size() > 0){
			shimeji_exits = true;
		}
		if(shimeji_exits){
			ImageView post_plugin = (ImageView)findViewById(R.id.post_plugin);
			post_plugin.setVisibility(View.VISIBLE);
			post_plugin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent("com.adamrocker.android.simeji.REPLACE");
					intent.setAction("com.adamrocker.android.simeji.ACTION_INTERCEPT");
					intent.putExtra("replace_key", edit_status.getText().toString());
					// The chosen plugin's result comes back under SHIMEJI, with the replacement
					// text in replace_key.
					startActivityForResult( Intent.createChooser(intent, "マッシュルーム"), SHIMEJI);
				}
			});

		}

		// The edit plugin button is likewise shown only when some activity handles the edit-tweet
		// action.
		boolean twicca_exist = false;
		Intent twicca_plugin = new Intent(Intent.ACTION_VIEW);
		twicca_plugin.setAction("jp.r246.twicca.ACTION_EDIT_TWEET");
		if(pm.queryIntentActivities(twicca_plugin, 0).size() > 0) twicca_exist = true;	
		if(twicca_exist){
			ImageView post_twicca = (ImageView)findViewById(R.id.post_twicca);
			post_twicca.setVisibility(View.VISIBLE);
			post_twicca.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setAction("jp.r246.twicca.ACTION_EDIT_TWEET");
					intent.putExtra(Intent.EXTRA_TEXT, edit_status.getText().toString());
					// The reply target is sent as a string, and only for replies and retweets.
					if(reply || retweet){
						intent.putExtra("in_reply_to_status_id" , String.valueOf(reply_id));
					}
					intent.putExtra("user_input", edit_status.getText().toString() );
					intent.putExtra("prefix", "" );
					intent.putExtra("suffix", "" );
					// The plugin gets the current cursor position and returns a new one under the
					// same key, which onActivityResult applies.
					intent.putExtra("cursor", edit_status.getSelectionStart());
					startActivityForResult(Intent.createChooser(intent, "twiccaプラグイン"), TWICCA);
				}
			});


		}
		ImageView post_image = (ImageView)findViewById(R.id.post_image);
		post_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any image type can be picked here. The extension and size check happens in
				// onActivityResult.
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(i, REQUEST_GALLERY);
			}
		});
		
		ImageView post_camera = (ImageView)findViewById(R.id.post_camera);
		post_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Camera();
			}
		});
		ImageView button_post = (ImageView)findViewById(R.id.button_post);
		button_post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A post needs between 1 and max_length characters and no post already started.
				// For example, 120 characters pass with no image but fail once an image sets the
				// limit to 118.
				if(edit_status.length() <= max_length && edit_status.length() != 0 && !posting){
					posting = true;
					if(media){
						post.post(TweetActivity.this, edit_status.getText().toString(), reply, reply_id, true, file, handler);
					}else{
						post.post(TweetActivity.this, edit_status.getText().toString(), reply, reply_id, false, null, handler);
					}
					// Creating is set before finish so the draft prompt is skipped.
					Creating = true;
					finish();
				}else{
					Toast.makeText(TweetActivity.this, "文字数がおかしいです", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Inserts a new MediaStore row named after the current time so the camera has a target Uri to
	 * write to. imageUri is kept in a field because the camera's result intent is not read, and
	 * onActivityResult loads the picture from this Uri.
	 */
	public void Camera(){
		String filename = System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results are ignored, so the previous attachment state stays as it was.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_GALLERY){
				image_preview.setImageURI(data.getData());
				// A content Uri is resolved to a file path through the DATA column, and a missing row or
				// path leaves an empty path that is refused below; for any other scheme, the Uri's path
				// is used.
				if(data.getData().getScheme().equals("content")){
					Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
					if(cursor != null) cursor.close();
					file = new File(path != null ? path : "");
				}else{
					file = new File(data.getData().getPath());
				}
				// The extension is the text after the last dot and is compared case-sensitively,
				// so photo.JPG is refused. A name without a dot gives null.
				String fileName = file.getName();
				int ch = fileName.lastIndexOf('.');
				String ext;
				if( ch >= 0 ){
					ext = fileName.substring( ch + 1 );
				}else{
					ext = null;
				}
				// An image is accepted only if it is at most 3 MiB (3,145,728 bytes) and has the
				// extension jpg, jpeg, png or gif. Anything else resets the attachment and the
				// limit.
				if(file.length() <= 3 * 1024 * 1024 && (ext != null && (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")))){
					max_length = max_length_short_url;
					text_status_length_limit.setText(String.valueOf(max_length - edit_status.length()));
					media = true;
				}else{
					Toast.makeText(TweetActivity.this, "画像ファイルではないか、サイズオーバーです", Toast.LENGTH_SHORT).show();
					media = false;
					max_length = 140;
					text_status_length_limit.setText(String.valueOf(max_length - edit_status.length()));
					image_preview.setImageBitmap(null);
				}
			}else if(requestCode == SHIMEJI){
				// The returned text is inserted at the cursor and the cursor is moved past it. For
				// example, a cursor at 4 and a 3-character word leave the cursor at 7.
				int select = edit_status.getSelectionStart();
				String word = data.getStringExtra(
						"replace_key");
				Editable editable = edit_status.getText();
				editable.insert(select, word);
				edit_status.setText(editable);

				edit_status.setSelection(select + word.length());
			}else if(requestCode == TWICCA){
				// The plugin's text replaces the whole status, and its cursor value is applied, or
				// 0 if it is absent.
				edit_status.setText(data.getStringExtra(Intent.EXTRA_TEXT));
				edit_status.setSelection(data.getIntExtra("cursor", 0));
			}else if(requestCode == REQUEST_CAMERA){
				// Camera images skip the type and size check that gallery picks go through.
				image_preview.setImageURI(imageUri);
				if(imageUri.getScheme().equals("content")){
					Cursor cursor = getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					cursor.moveToFirst();
					file = new File(cursor.getString(0));
					cursor.close();
				}else{
					file = new File(imageUri.toString());
				}
				max_length = max_length_short_url;
				text_status_length_limit.setText(String.valueOf(max_length - edit_status.length()));
				media = true;
			}
		}
	}

	/**
	 * Overrides finish so that every way of closing, including the back key's default, passes
	 * through the draft check. appEnd does the real finish.
	 */
	@Override
	public void finish(){
		//AlertDialogの生成
		if(!Creating && edit_status.length() != 0 && settings.getBoolean("tweet_shitagaki", false)){
			// The prompt appears only when nothing was posted, text remains and the draft setting
			// is on.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("下書き");
			alertDialogBuilder.setMessage("下書きを破棄します。よろしいですか？");
			alertDialogBuilder.setNegativeButton("いいえ", null);
			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which){
					appEnd();
				}
			});
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}else{
			appEnd();
		}
	}

	/**
	 * Calls Activity.finish directly, bypassing the draft prompt in the override.
	 */
	public void appEnd(){
		super.finish();
	}

	/**
	 * Keeps the remaining-character count in step with each edit, including the prefilled text set
	 * in onCreate, because the watcher is added before that text.
	 */
	private class OnTextChanged implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The count can go negative. For example, 130 characters with an image limit of 118
			// shows -12.
			int txtLength = s.length();
			((TextView)findViewById(R.id.text_status_length_limit)).setText( String.valueOf(max_length - txtLength));
		}

	}
}
