package net.pridanex.dartslive_theme_changer.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout whose touch handling can be taken over by a listener, so that the row itself,
 * not a child, receives the touches.
 */
public class ChildEventInterceptLinearLayout extends LinearLayout {

	private InterceptTouchEventListener _listener;

	public ChildEventInterceptLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterceptTouchEventListener(InterceptTouchEventListener listener) {
		_listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (_listener != null)
			return _listener.onInterceptTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_listener != null)
			return _listener.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	public interface InterceptTouchEventListener {
		public boolean onTouchEvent(MotionEvent ev);
		public boolean onInterceptTouchEvent(MotionEvent ev);
	}
}
