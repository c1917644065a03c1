package net.pridanex.dartslive_theme_changer.controls;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.pridanex.dartslive_theme_changer.Interfaces;

/**
 * ListView whose rows are tapped and reordered by hand. A tap selects the row and calls
 * ItemClickListener. A long press starts a drag; the row under the finger is reported as the
 * hover position, and on release the item is moved in the ArrayAdapter before ItemSortListener
 * is told. The adapter must be an ArrayAdapter implementing Interfaces.SortableAdapter.
 * Scrolling is left to ListView while no drag is running.
 */
public class DragSortListView extends ListView {

	private Interfaces.ItemClickListener _itemClickListener;
	private Interfaces.ItemSortListener _itemSortListener;

	/** Row under the finger at ACTION_DOWN, or INVALID_POSITION. */
	private int _downPosition = INVALID_POSITION;
	private float _downY;
	/** True once the finger went further than the touch slop: no tap, no drag. */
	private boolean _moved;
	/** Source row of the running drag, or INVALID_POSITION when not dragging. */
	private int _srcPosition = INVALID_POSITION;
	private int _hoverPosition = INVALID_POSITION;
	private final int _touchSlop;

	private final Runnable _startDrag = new Runnable() {
		@Override
		public void run() {
			_srcPosition = _downPosition;
			_hoverPosition = _downPosition;
			sortableAdapter().setSrcPosition(_srcPosition);
			sortableAdapter().setHoverPosition(_hoverPosition);
			// ListView stops tracking this gesture; the drag takes the remaining events.
			long now = SystemClock.uptimeMillis();
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, _downY, 0);
			DragSortListView.super.onTouchEvent(cancel);
			cancel.recycle();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setItemClickListener(Interfaces.ItemClickListener listener) {
		_itemClickListener = listener;
	}

	public void setItemSortListener(Interfaces.ItemSortListener listener) {
		_itemSortListener = listener;
	}

	private Interfaces.SortableAdapter sortableAdapter() {
		return (Interfaces.SortableAdapter) getAdapter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downPosition = position;
			_downY = ev.getY();
			_moved = false;
			if (position != INVALID_POSITION)
				postDelayed(_startDrag, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (_srcPosition != INVALID_POSITION) {
				if (position != INVALID_POSITION && position != _hoverPosition) {
					_hoverPosition = position;
					sortableAdapter().setHoverPosition(position);
				}
				return true;
			}
			if (!_moved && Math.abs(ev.getY() - _downY) > _touchSlop) {
				_moved = true;
				removeCallbacks(_startDrag);
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(_startDrag);
			if (_srcPosition != INVALID_POSITION) {
				drop();
				return true;
			}
			if (!_moved && position != INVALID_POSITION && position == _downPosition) {
				sortableAdapter().SetSelectedPosition(position);
				if (_itemClickListener != null)
					_itemClickListener.onItemClick(position);
			}
			_downPosition = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(_startDrag);
			if (_srcPosition != INVALID_POSITION) {
				endDrag();
				return true;
			}
			_downPosition = INVALID_POSITION;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Moves the dragged item to the hover row, then tells the listener, which reads the new order
	 * from the adapter.
	 */
	private void drop() {
		int src = _srcPosition;
		int dest = _hoverPosition;
		if (dest != src) {
			@SuppressWarnings("unchecked")
			ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) getAdapter();
			Object item = adapter.getItem(src);
			adapter.remove(item);
			adapter.insert(item, dest);
			adapter.notifyDataSetChanged();
			if (_itemSortListener != null)
				_itemSortListener.onItemReplace(src, dest);
		}
		endDrag();
	}

	private void endDrag() {
		_srcPosition = INVALID_POSITION;
		_hoverPosition = INVALID_POSITION;
		_downPosition = INVALID_POSITION;
		sortableAdapter().setSrcPosition(INVALID_POSITION);
		sortableAdapter().setHoverPosition(INVALID_POSITION);
	}
}
