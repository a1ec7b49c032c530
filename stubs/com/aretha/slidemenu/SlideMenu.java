/*
 * Stand-in for the slide menu library that the app was built with, which no registry serves.
 * A small working replacement, written from the app's use of it: the first child added is the
 * menu, the second the content, drawn on top of it. A swipe to the right on the content opens the
 * menu beside it; a swipe back to the left, or close(boolean), shuts it.
 */
package com.aretha.slidemenu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlideMenu extends ViewGroup {
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private int getMenuWidth() {
		return getMeasuredWidth() * 4 / 5;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			int childWidth = i == 0 ? getMenuWidth() : width;
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// the menu lies left of the screen and is scrolled into view beside the content
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = i == 0 ? -child.getMeasuredWidth() : 0;
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	public void close(boolean animate) {
		slideTo(0, animate);
	}

	private void slideTo(int scrollX, boolean animate) {
		if (animate) {
			ObjectAnimator.ofInt(this, "scrollX", scrollX).start();
		} else {
			scrollTo(scrollX, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - mDownX);
			return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (dx > mTouchSlop) {
				slideTo(-getMenuWidth(), true);
			} else if (dx < -mTouchSlop) {
				close(true);
			}
		}
		return true;
	}
}
