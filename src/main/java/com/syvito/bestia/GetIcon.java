/*
 * Fetches a user's icon on a worker thread and caches it on disk and in memory. The file is the
 * screen name plus ".dat" in the app's external "cache" folder, and the given SharedPreferences
 * keep the last fetched icon URL under the screen name. A download runs only when the file is
 * missing or the URL has changed. The file is then decoded, shown in the target view and added to
 * Globals.user_icons on the UI thread, and also stored in one bitmap field of the row item.
 */
package com.syvito.bestia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * ユーザーアイコンを取得するメソッドをまとめたクラス
 */
public class GetIcon {
	Globals globals;
	String user_icon_file_path;
	Bitmap result;

	public void getIcon(final Context context,
						final String screen_name,
						final String icon_url,
						final ImageView target,
						final boolean retweet,
						final boolean favorite,
						final ElementStatus item,
						final SharedPreferences sharedPreferences
	) {
		// Created on the calling thread, so getIcon must be called from a thread with a Looper,
		// normally the UI thread, for the posts below to reach the view.
		final Handler handler=new Handler();

		globals=(Globals)context.getApplicationContext();
		new Thread(new Runnable(){
			@Override
			public void run(){

				user_icon_file_path=context.getExternalFilesDir("cache").toString()+"/"+screen_name+".dat";
				synchronized(screen_name){
					File user_icon_file = new File(user_icon_file_path);
					String saved_icon_url=sharedPreferences.getString(screen_name,"None");

					// Example: if no URL is stored yet, the default "None" differs from icon_url,
					// so a download runs even when the file exists.
					if(!user_icon_file.exists() || !icon_url.equals(saved_icon_url)){
						try {
							user_icon_file.createNewFile();
							InputStream is = new URL(icon_url).openStream();
							OutputStream os = new FileOutputStream(user_icon_file);
							try {
								byte[] buf = new byte[1024];
								int n;
								while ((n = is.read(buf)) > 0) {
									os.write(buf, 0, n);
								}
								os.flush();
							} finally {
								is.close();
								os.close();
							}
						} catch (FileNotFoundException e) {
							user_icon_file.delete();
						} catch (IOException e) {
							user_icon_file.delete();
						}
						// The URL is saved even when the download threw; the file of a failed
						// fetch is deleted, so the next call downloads it again.
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(screen_name, String.valueOf(icon_url));
						editor.commit();
					}

						result=BitmapFactory.decodeFile(user_icon_file_path);

					// A file that does not decode is deleted, so the next call finds it missing
					// and downloads again.
					if(result==null){
						user_icon_file.delete();
					}else{
						handler.post(new Runnable(){
							@Override
							public void run(){
								target.setImageBitmap(result);
								// Put on the UI thread, so downloads that finish together do not
								// write the shared map at the same time.
								globals.user_icons.put(screen_name,result);
							}
						});
					}
					if(item!=null){
						// Retweet is checked before favorite, and the chosen field is set even
						// when result is null.
						if(retweet){
							item.retweeter_icon_bitmap=result;
						}else{
							if(favorite){
								item.favoritter_icon_bitmap=result;
							}else{
								item.icon_bitmap=result;
							}
						}
					}
				}
			}
		}).start();
	}
}
