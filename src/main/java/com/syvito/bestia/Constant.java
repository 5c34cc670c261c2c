/*
 * Static parsing, formatting and layout values shared across the screens.
 */
package com.syvito.bestia;

import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * 共通の定数
 */
public class Constant {
	/**
	 * The client link in a status source; group 2 is the client name.
	 */
	public static final Pattern PATTERN_VIA = Pattern.compile("^(<a href=\".+\" rel=\"nofollow\">)(.+)(</a>)$");

	/**
	 * A single formatter instance is shared by every caller: year first, a 24-hour clock, to the
	 * second.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Shared layout parameter objects, either matching the parent both ways or full width with
	 * wrapped height.
	 */
	public static final LinearLayout.LayoutParams PARAMS_MP = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	public static final LinearLayout.LayoutParams PARAMS_MPWC = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
}
