package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (not served by any registry): a menu view, inflated from
 * the given layout, that slides in over the activity's content from the left and back out. It
 * leaves the behind offset of the screen's width uncovered. Only the members Mobile AMS calls.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_NONE = 2;
	private static final int SLIDE_MILLIS = 250;

	private View mMenu;
	private int mBehindOffset;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The menu's layout, hidden until showMenu(). */
	public void setMenu(int layoutRes) {
		mMenu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		mMenu.setVisibility(View.GONE);
		addView(mMenu);
	}

	/** Only LEFT: the menu comes in from the left edge. */
	public void setMode(int mode) {
	}

	/** Width of the content left uncovered beside the open menu. */
	public void setBehindOffset(int behindOffset) {
		mBehindOffset = behindOffset;
	}

	/** Only TOUCHMODE_NONE: a swipe on the content does not open the menu. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** Puts the window's content under this view, with the menu above it. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content, 0);
		decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMenu != null) {
			mMenu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isMenuShowing() {
		return mMenu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		mMenu.animate().cancel();
		mMenu.setVisibility(View.VISIBLE);
		mMenu.setTranslationX(-mMenu.getWidth());
		mMenu.animate().translationX(0).setDuration(SLIDE_MILLIS);
	}

	public void showContent() {
		mMenu.animate().cancel();
		mMenu.animate().translationX(-mMenu.getWidth()).setDuration(SLIDE_MILLIS).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (mMenu.getTranslationX() == -mMenu.getWidth()) {
					mMenu.setVisibility(View.GONE);
				}
			}
		});
	}
}
