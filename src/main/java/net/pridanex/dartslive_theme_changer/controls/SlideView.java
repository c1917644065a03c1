/*
 * FrameLayout that slides its whole content in or out by scrolling it with a Scroller rather than
 * moving the view. The closed position is an offset of _distance pixels on the axis named by the
 * location attribute, and the open position is a scroll of (0, 0). open, close and toggle start
 * scroller runs between the two, and computeScroll applies each frame. _opened flips as soon as a
 * run starts, not when it ends, and toggle goes through the overridable open and close.
 */
package net.pridanex.dartslive_theme_changer.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Scroller;

import net.pridanex.dartslive_theme_changer.R;

public class SlideView extends FrameLayout {

	private static String RIGHT = "right";
	private static String BOTTOM = "bottom";
	private static String LEFT = "left";
	private static String TOP = "top";

	private String _location = RIGHT;
	private int _duration = 1000;
	private int _distance = 0;
	private boolean _initOpened = false;
	/**
	 * Starts true so the constructor's close(false) can flip it; it stays true when the view is
	 * set to start open.
	 */
	private boolean _opened = true;
	private int _startX = 0;
	private int _startY = 0;
	private int _finalX = 0;
	private int _finalY = 0;
	private Scroller _mScroller;

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this._mScroller = new Scroller(context);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideView);
		// Styleable indexes 0 to 3 are read as the start-opened flag, the location string, the
		// duration in ms and the distance in pixels.
		_initOpened = a.getBoolean(0, _initOpened);
		// getString returns null if the attribute is missing; that is treated as top.
		_location = a.getString(1);
		if (_location == null){
			_location = TOP;
		}
		_duration = a.getInt(2, _duration);
		_distance = (int)a.getDimension(3, _distance);
		a.recycle();

		// A negative scroll x moves content right, so for right the closed content sits off to the
		// right; top uses +distance, pushing content up.
		if (_location.equals(RIGHT)){
			_startX = - _distance;
		} else if (_location.equals(BOTTOM)) {
			_startY = - _distance;
		} else if (_location.equals(LEFT)) {
			_startX = _distance;
		} else {// TOP
			_startY = _distance;
		}

		if(!_initOpened){
			this.close(false);
			// Ending the zero-length run at once and applying its end point makes the view look
			// closed on its first draw.
			_mScroller.abortAnimation();
			scrollTo(_mScroller.getCurrX(), _mScroller.getCurrY());
		}		
	}

	public boolean isOpened(){
		return _opened;
	}
	
	public synchronized void toggle(){
		// A slide in progress is reversed from where it stands now; the reverse run uses the
		// Scroller's default duration, not _duration.
		if (!_mScroller.isFinished()){
			_mScroller.forceFinished(true);
			int x = _mScroller.getCurrX();
			int y = _mScroller.getCurrY();
			if (_opened){
				_mScroller.startScroll(x, y, _startX- x, _startY- y);
				_opened = false;
			} else {
				_mScroller.startScroll(x, y, _finalX- x, _finalY- y);
				_opened = true;
			}
			invalidate();
		}
		else{
			if (_opened){
				this.close(true);
			} else{
				this.open(true);
			}
		}
	}

	protected void open(boolean animation){
		// The run always starts from the closed point; with animation false the duration is 0 and
		// the next computeScroll jumps to the end.
		_mScroller.startScroll(_startX, _startY, _finalX-_startX, _finalY-_startY,animation?_duration:0);
		invalidate();
		_opened = true;
	}

	protected void close(boolean animation){
		_mScroller.startScroll(_finalX, _finalY, _startX-_finalX, _startY-_finalY,animation?_duration:0);
		invalidate();
		_opened = false;
	}

	@Override
	public void computeScroll() {
		if (_mScroller.computeScrollOffset()) {
			scrollTo(_mScroller.getCurrX(), _mScroller.getCurrY());
			// Asks for another frame until the scroller reports the run is over.
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Returns true while open so touches are consumed and do not reach views behind; when
		// closed they pass through.
		return _opened;
	}

	public int getDistance(){
		return _distance;
	}
	
	public void setDistance(int value){
		_distance = value;
		
		// Needs layout params, so the view must already sit in a parent; left and right resize the
		// width, all other locations the height.
		android.view.ViewGroup.LayoutParams lp = getLayoutParams();
		if (_location.equals(RIGHT) || _location.equals(LEFT)){
			lp.width = value;
		} else {
			lp.height = value;
		}
		requestLayout();
		
		// Only the closed offset is recomputed; the current scroll stays until the next open,
		// close or toggle.
		if (_location.equals(RIGHT)){
			_startX = - _distance;
		} else if (_location.equals(BOTTOM)) {
			_startY = - _distance;
		} else if (_location.equals(LEFT)) {
			_startX = _distance;
		} else {// TOP
			_startY = _distance;
		}
	}
	
}
