/*
 * Sends a tweet on a new thread using the client from Common.getTwitter. The image file and reply
 * target are added only when their flags are set, and a success or failure toast is then shown
 * through the given handler.
 */
package com.syvito.bestia;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class Post {
	/**
	 * The handler should belong to the UI thread, because the toasts are shown from its posts.
	 */
	public void post(final Context context, final String status_text,
					 final boolean reply, final long reply_id, final boolean media,
					 final File file, final Handler handler){
		final Twitter twitter=Common.getTwitter(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					StatusUpdate status=new StatusUpdate(status_text);
					if(media)status.media(file);
					if(reply)status.setInReplyToStatusId(reply_id);

					twitter.updateStatus(status);

					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context,"投稿しました",Toast.LENGTH_SHORT).show();
						}
					});

				} catch (TwitterException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context,"投稿に失敗しました",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

}
