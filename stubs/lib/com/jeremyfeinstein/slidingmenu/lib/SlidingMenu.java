// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not served by
// any registry): a small working replacement with only the members MainMenu calls. It slides the
// activity's content aside to show the menu view placed behind it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private static final int ANIMATION_MS = 250;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int marginThreshold;
	private int shadowWidth;
	private int shadowDrawableRes;
	private int behindOffset;
	private float fadeDegree;
	private boolean menuShowing = false;
	private OnOpenListener onOpenListener;

	// Swipe tracking
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean tracking = false;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Stored only: the menu always sits on the left, while the library also supports RIGHT and
	 * LEFT_RIGHT.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setTouchmodeMarginThreshold(int px) {
		this.marginThreshold = px;
	}

	/**
	 * Stored only, as is the drawable: no shadow is drawn, unlike the library, which draws one
	 * beside the content.
	 */
	public void setShadowWidth(int px) {
		this.shadowWidth = px;
	}

	public void setShadowDrawable(int resId) {
		this.shadowDrawableRes = resId;
	}

	public void setBehindOffset(int px) {
		this.behindOffset = px;
		// The menu is as wide as the screen less the part of the content that stays visible.
		behind.setPadding(0, 0, px, 0);
	}

	/**
	 * Stored only: the menu never fades, unlike the library.
	 */
	public void setFadeDegree(float degree) {
		this.fadeDegree = degree;
	}

	/** Moves the activity's content view into this layout, above the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and only the content slides; the library given SLIDING_WINDOW
		// slides the whole decor view.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			above.addView(content);
		}
		// The content gets the window background so the menu behind it does not show through.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		above.setBackground(a.getDrawable(0));
		a.recycle();
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenListener(OnOpenListener listener) {
		this.onOpenListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showMenu(boolean animate) {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		slideTo(openOffset(), animate, null);
		if (onOpenListener != null) {
			onOpenListener.onOpen();
		}
	}

	public void showContent(boolean animate) {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		slideTo(0, animate, new Runnable() {
			@Override
			public void run() {
				if (!menuShowing) {
					behind.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private float openOffset() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void slideTo(float x, boolean animate, Runnable end) {
		above.animate().cancel();
		if (animate) {
			above.animate().translationX(x).setDuration(ANIMATION_MS).withEndAction(end).start();
		} else {
			above.setTranslationX(x);
			if (end != null) {
				end.run();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			above.setTranslationX(openOffset());
		}
	}

	// Closed: a rightward swipe that starts within the margin threshold opens the menu.
	// Open: a touch on the visible strip of content closes it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			if (menuShowing) {
				tracking = downX >= above.getTranslationX();
				return tracking;
			}
			tracking = touchModeAbove == TOUCHMODE_MARGIN && downX <= marginThreshold;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (tracking && !menuShowing) {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				return dx > touchSlop && dx > Math.abs(dy);
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Unlike the library, the content does not follow the finger mid-drag; it moves only when the
	 * finger lifts.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			tracking = false;
			if (menuShowing) {
				showContent(true);
			} else if (ev.getX() - downX > touchSlop) {
				showMenu(true);
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			tracking = false;
		}
		return true;
	}
}
