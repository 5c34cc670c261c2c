/*
 * Holds one tweet row's state: the Status, its row view, the favoriting user, three icon bitmaps
 * that GetIcon fills, and selection and position values.
 */
package com.syvito.bestia;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import twitter4j.Status;
import twitter4j.User;

/**
 * ツイートに関する要素をまとめたクラス
 */
public class ElementStatus {
	LinearLayout view;
	Status status;
	User favoritter;
	Bitmap retweeter_icon_bitmap;
	Bitmap favoritter_icon_bitmap;
	Bitmap icon_bitmap;
	boolean is_selected;
	int status_count;
	int location;
	boolean changed=false;
}
