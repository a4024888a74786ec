/*
 * Lays adapter items side by side, keeping as children only the items that reach into the visible
 * width and queueing those that scroll off for reuse. Touch events go to the children first and
 * then to a GestureDetector, whose scroll and fling callbacks move nextX. Each layout pass clamps
 * nextX to 0..maxX, drops and adds children for the shift currentX - nextX, and places them from
 * displayOffset. While the Scroller runs, each pass posts another layout.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 横向滚动的列表：子项从左到右排列，拖动或甩动滚动，单击/长按交给 AdapterView 的监听。
 * setScrollEnabled(false) 时列表不再滚动，触摸只交给子项（拖动拼图块时使用）。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private int leftIndex = -1;		//左侧第一个不可见项
	private int rightIndex = 0;		//右侧第一个未加入项
	private int displayOffset = 0;	//第一个子项的左边位置
	/**
	 * currentX is the position last laid out and nextX the wanted one; onLayout shifts the
	 * children by their difference and then makes them equal.
	 */
	private int currentX, nextX;
	/**
	 * Stays at MAX_VALUE, so the right clamp does nothing, until fill adds the adapter's last
	 * item.
	 */
	private int maxX = Integer.MAX_VALUE;
	private boolean dataChanged;
	private boolean scrollEnabled = true;
	/**
	 * Once set, it keeps the detector away from the rest of the gesture, even if scrolling is
	 * enabled again before the finger lifts.
	 */
	private boolean gestureOff;		//本次手势不再滚动
	private Queue<View> recycled = new LinkedList<View>();
	private Scroller scroller;
	private GestureDetector gesture;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gesture = new GestureDetector(context, onGesture);
	}

	/**
	 * onChanged keeps the scroll position through onLayout; onInvalidated goes back to the start.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	private Runnable relayout = new Runnable() {
		public void run() {
			requestLayout();
		}
	};

	/**
	 * Synchronized with onLayout and the gesture callbacks, which change nextX under the same
	 * lock.
	 */
	private synchronized void reset() {
		leftIndex = -1;
		rightIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		recycled.clear();
		removeAllViewsInLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** 拖动子项时关闭列表的滚动 */
	public void setScrollEnabled(boolean enable) {
		// A synthetic cancel clears the detector's pending tap and long press, so none fires after
		// a child takes over the drag; a running fling is stopped as well.
		if (!enable && scrollEnabled) {
			MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			gesture.onTouchEvent(cancel);
			cancel.recycle();
			scroller.forceFinished(true);
			gestureOff = true;
		}
		scrollEnabled = enable;
	}

	/** 滚动到横向位置 x（像素） */
	public synchronized void scrollTo(int x) {
		// Only starts the animation; onLayout reads each step, and a target past maxX is clamped
		// there.
		scroller.startScroll(nextX, 0, x - nextX, 0);
		requestLayout();
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// Children are rebuilt from position 0 at the old position. With oldX 300, width 500 and
		// items 200 wide, fill adds four items and displayOffset ends at -300.
		if (dataChanged) {
			int oldX = currentX;
			reset();
			nextX = oldX;
			dataChanged = false;
		}
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		// maxX is never negative, so the zero clamp after it wins only for negative nextX.
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		// With currentX 100 and nextX 140, dx is -40 and every child moves 40 px left.
		int dx = currentX - nextX;
		// Removing first lets fill reuse the freed views in the same pass.
		removeNonVisible(dx);
		fill(dx);
		if (getChildCount() > 0) {
			displayOffset += dx;
			int x = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int w = child.getMeasuredWidth();
				child.layout(x, 0, x + w, child.getMeasuredHeight());
				x += w;
			}
		}
		currentX = nextX;
		// Posting rather than requesting layout here lets the current pass finish first.
		if (!scroller.isFinished()) {
			post(relayout);
		}
	}

	private void fill(int dx) {
		View child = getChildAt(getChildCount() - 1);
		int edge = child != null ? child.getRight() : 0;
		// maxX is fixed when the last item is added. Three 200 px items in a 500 px list starting
		// at 0 give edge 600 and maxX 100.
		while (edge + dx < getWidth() && rightIndex < adapter.getCount()) {
			child = addItem(rightIndex, -1);
			edge += child.getMeasuredWidth();
			if (rightIndex == adapter.getCount() - 1) {
				maxX = Math.max(0, currentX + edge - getWidth());
			}
			rightIndex++;
		}
		child = getChildAt(0);
		edge = child != null ? child.getLeft() : 0;
		// Each item added on the left moves displayOffset back by its width, so the existing
		// children keep their places.
		while (edge + dx > 0 && leftIndex >= 0) {
			child = addItem(leftIndex, 0);
			edge -= child.getMeasuredWidth();
			displayOffset -= child.getMeasuredWidth();
			leftIndex--;
		}
	}

	private View addItem(int position, int index) {
		// poll gives null on an empty queue, and the adapter then creates a new view.
		View child = adapter.getView(position, recycled.poll(), this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// addViewInLayout adds without another layout request; index -1 appends and 0 prepends.
		addViewInLayout(child, index, params, true);
		// A fixed width is used exactly; any other width lets the child choose. MATCH_PARENT
		// height becomes this view's height.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
		return child;
	}

	private void removeNonVisible(int dx) {
		View child = getChildAt(0);
		// displayOffset grows by each removed width and leftIndex advances, so the remaining
		// children keep both their place and their position mapping.
		while (child != null && child.getRight() + dx <= 0) {
			displayOffset += child.getMeasuredWidth();
			recycled.offer(child);
			removeViewInLayout(child);
			leftIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycled.offer(child);
			removeViewInLayout(child);
			// Lowering rightIndex lets fill add this item again when it scrolls back into view.
			rightIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Each new gesture reads scrollEnabled again.
			gestureOff = !scrollEnabled;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (!gestureOff && scrollEnabled) {
			// The detector sees events the children consumed too, so a drag that starts on a child
			// still scrolls.
			handled |= gesture.onTouchEvent(ev);
		}
		return handled;
	}

	/** 按坐标找子项，返回其位置，没有时 -1 */
	private int childIndexAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private GestureDetector.SimpleOnGestureListener onGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			scroller.forceFinished(true);
			// Returning true is what makes the detector report the later scroll and fling.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized (HorizontalListView.this) {
				// Not clamped here; the next onLayout keeps nextX in 0..maxX.
				nextX += (int) distanceX;
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			synchronized (HorizontalListView.this) {
				// Velocity is negated because a leftward flick has negative velocity but raises x.
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int i = childIndexAt(e.getX(), e.getY());
			if (i >= 0 && isEnabled()) {
				// The first child sits at leftIndex + 1, so with leftIndex 4 a tap on child 2
				// reaches position 7.
				int position = leftIndex + 1 + i;
				performItemClick(getChildAt(i), position, adapter.getItemId(position));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int i = childIndexAt(e.getX(), e.getY());
			if (i >= 0 && getOnItemLongClickListener() != null) {
				int position = leftIndex + 1 + i;
				getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), position, adapter.getItemId(position));
			}
		}
	};
}
