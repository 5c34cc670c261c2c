/*
 * Stand-in for the support library's PagerTabStrip, which support-v4 r7 (the only support library
 * served) does not have yet: a PagerTitleStrip that draws an indicator under the current title and,
 * if asked, a thin underline across the strip, shows the side titles at a given alpha and moves the
 * pager when a side title is tapped. Only the members the app calls.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class PagerTabStrip extends PagerTitleStrip {
	private final Paint paint = new Paint();
	private final float density;
	private boolean drawFullUnderline;

	public PagerTabStrip(Context context) {
		this(context, null);
	}

	public PagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		density = context.getResources().getDisplayMetrics().density;
		paint.setColor(0xFF33B5E5);
		// PagerTitleStrip adds its titles as children 0 (previous), 1 (current) and 2 (next).
		for (int i = 0; i < 3; i += 2) {
			final int step = i - 1;
			getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(mPager.getCurrentItem() + step);
				}
			});
		}
	}

	public void setNonPrimaryAlpha(float alpha) {
		getChildAt(0).setAlpha(alpha);
		getChildAt(2).setAlpha(alpha);
	}

	public void setDrawFullUnderline(boolean drawFull) {
		drawFullUnderline = drawFull;
		invalidate();
	}

	public void setTabIndicatorColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTextColor(int color) {
		for (int i = 0; i < 3; i++) {
			((TextView) getChildAt(i)).setTextColor(color);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bottom = getHeight();
		if (drawFullUnderline) {
			canvas.drawRect(0, bottom - density, getWidth(), bottom, paint);
		}
		View current = getChildAt(1);
		canvas.drawRect(current.getLeft() - 8 * density, bottom - 3 * density, current.getRight() + 8 * density, bottom, paint);
	}
}
