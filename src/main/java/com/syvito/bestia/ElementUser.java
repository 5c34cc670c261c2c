/*
 * Pairs a Twitter User with the LinearLayout row that shows it.
 */
package com.syvito.bestia;

import android.widget.LinearLayout;

import twitter4j.User;

public class ElementUser {
	LinearLayout view;
	User user;
}
