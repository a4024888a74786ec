/*
 * A ListView with a pull-down header and a footer that loads more on a pull-up or a tap.
 * onTouchEvent divides vertical finger movement by OFFSET_RADIO and applies it to the header
 * container's height or to the footer content's bottom margin. On release, a header taller than
 * its content starts a refresh, and a margin over PULL_LOAD_MORE_DELTA starts a load; both are
 * reported to the IXListViewListener. A Scroller then animates the height or margin back,
 * computeScroll applies each step, and scrollBack says which one. The caller ends each phase with
 * stopRefresh or stopLoadMore.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.talneza.yixiaobu.R;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的 ListView
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Header and footer both use these states: NORMAL below the threshold, READY past it, LOADING
	 * while the listener works.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	/**
	 * Tells computeScroll whether the Scroller's current y is a header height or a footer margin.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	// 上拉超过该距离（px）松开时加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;
	// 手指移动距离与拉出距离之比
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 marks that no gesture is in progress; onTouchEvent then takes the event's raw y, so the
	 * first move is measured from there.
	 */
	private float lastY = -1;
	private Scroller scroller;
	private int scrollBack;
	/**
	 * Kept current by onScroll. The footer counts as on screen when getLastVisiblePosition equals
	 * the last position, with headers and footer included.
	 */
	private int totalItemCount;
	private IXListViewListener listener;

	private View headerContainer;
	private TextView headerHintText, headerTimeText;
	private ProgressBar headerProgressBar;
	/**
	 * Read from the content's layout params, so the layout must give it a fixed pixel height.
	 * Pulling past it arms a refresh, and a running refresh settles back to it.
	 */
	private int headerHeight;
	private int headerState = STATE_NORMAL;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	private View footerView;
	private View footerContent;
	private TextView footerHintText;
	private ProgressBar footerProgressBar;
	/**
	 * False until setPullLoadEnable(true). Until then a pull-up still moves the footer margin but
	 * never changes the footer state or starts a load.
	 */
	private boolean enablePullLoad;
	private boolean pullLoading;
	private boolean isFooterReady = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		// Registered through super so the list is its own scroll listener and totalItemCount stays
		// updated.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		// 头部：外层高度从 0 拉出，内容固定高度
		LinearLayout header = new LinearLayout(context);
		headerContainer = inflater.inflate(R.layout.vw_header, header, false);
		// The outer header holds the container at height 0, so nothing shows until a pull raises
		// the container's height.
		header.addView(headerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		View headerContent = headerContainer.findViewById(R.id.header_content);
		headerHeight = headerContent.getLayoutParams().height;
		headerHintText = (TextView) headerContainer.findViewById(R.id.header_hint_text);
		headerTimeText = (TextView) headerContainer.findViewById(R.id.header_hint_time);
		headerProgressBar = (ProgressBar) headerContainer.findViewById(R.id.header_progressbar);
		// isSelectable false keeps the header from taking clicks or selection as a list item.
		addHeaderView(header, null, false);
		// 底部：按列表项的布局参数解析（ListView 对页脚直接按 AbsListView.LayoutParams 取用）
		footerView = inflater.inflate(R.layout.vw_footer, new ListView(context), false);
		footerContent = footerView.findViewById(R.id.footer_content);
		footerHintText = (TextView) footerView.findViewById(R.id.footer_hint_text);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_progressbar);
		setFooterShown(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after every header the caller added.
		if (!isFooterReady) {
			isFooterReady = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// Only the content is hidden: updateHeaderHeight still resizes the header on a pull, but
		// no refresh can start.
		headerContainer.findViewById(R.id.header_content).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			// Clearing pullLoading lets the next tap or pull start a load.
			pullLoading = false;
			setFooterShown(true);
			setFooterState(STATE_NORMAL);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			setFooterShown(false);
			footerView.setOnClickListener(null);
		}
	}

	public void stopRefresh() {
		// Clearing the flag first makes resetHeaderHeight scroll the header to 0 instead of
		// holding it at headerHeight.
		if (pullRefreshing) {
			pullRefreshing = false;
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		headerTimeText.setText(time);
	}

	/**
	 * Shows in the header whether the last refresh worked.
	 */
	public void refreshFinish(boolean success) {
		// Only the text changes; headerState keeps its value, so the next state change puts the
		// pull hints back.
		headerHintText.setText(success ? R.string.header_hint_refresh_finish_success
				: R.string.header_hint_refresh_finish_fail);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	private void setFooterShown(boolean shown) {
		ViewGroup.LayoutParams params = footerContent.getLayoutParams();
		params.height = shown ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		footerContent.setLayoutParams(params);
		footerContent.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	private void setHeaderState(int state) {
		// Skipping an unchanged state avoids setting the same hint again on every move event.
		if (state == headerState) {
			return;
		}
		headerProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_NORMAL) {
			headerHintText.setText(R.string.header_hint_refresh_normal);
		} else if (state == STATE_READY) {
			headerHintText.setText(R.string.header_hint_refresh_ready);
		} else {
			headerHintText.setText(R.string.header_hint_refresh_loading);
		}
		headerState = state;
	}

	private void setFooterState(int state) {
		footerProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		footerHintText.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// In LOADING the hint is invisible, so the text chosen here is not seen.
		footerHintText.setText(state == STATE_READY ? R.string.footer_hint_load_ready : R.string.footer_hint_load_normal);
	}

	private int getHeaderVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
		params.height = height < 0 ? 0 : height;
		headerContainer.setLayoutParams(params);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		params.bottomMargin = margin < 0 ? 0 : margin;
		footerContent.setLayoutParams(params);
	}

	private void updateHeaderHeight(float delta) {
		// The delta is truncated before it is added. A 1.5 px finger move gives 0.83, which adds
		// 0, and a 50 px move adds 27.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (enablePullRefresh && !pullRefreshing) {
			// While a refresh runs the state stays LOADING however far the header is pulled.
			setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list scrolled to the top while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// 刷新中且未完全拉出时保持原样
		if (height == 0 || (pullRefreshing && height <= headerHeight)) {
			return;
		}
		int finalHeight = pullRefreshing ? headerHeight : 0;
		scrollBack = SCROLLBACK_HEADER;
		// Animates over 400 ms from the current height to 0, or to headerHeight while refreshing.
		// For example, a refresh with headerHeight 60 that was pulled to 100 moves by -40.
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		int height = getFooterMargin() + (int) delta;
		if (enablePullLoad && !pullLoading) {
			// A margin of 51 px or more counts as READY, because the test is a strict greater-than
			// against 50.
			setFooterState(height > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
		setFooterMargin(height);
	}

	private void resetFooterHeight() {
		int margin = getFooterMargin();
		if (margin > 0) {
			scrollBack = SCROLLBACK_FOOTER;
			scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		if (pullLoading) {
			return;
		}
		pullLoading = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates keep the delta independent of the list's own scroll position.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header has priority. At the top of the list, a downward move or an already
			// visible header resizes it. The footer is handled only otherwise, with the sign
			// flipped so an upward move grows the margin: 90 px up gives 50.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == totalItemCount - 1 && (getFooterMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Up, cancel and any other action end the gesture. The anchor is cleared and both ends
		// check their thresholds.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > headerHeight) {
					pullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				// Runs even when no refresh started, so a short pull springs back to 0.
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == totalItemCount - 1) {
				if (enablePullLoad && getFooterMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks keep working
		// during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (scrollBack == SCROLLBACK_HEADER) {
				setHeaderVisibleHeight(scroller.getCurrY());
			} else {
				setFooterMargin(scroller.getCurrY());
			}
			// Requesting another frame keeps computeScroll being called until the Scroller reports
			// it is finished.
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;
	}

	/**
	 * 下拉刷新、加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
