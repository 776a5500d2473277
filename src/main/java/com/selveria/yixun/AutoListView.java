package com.selveria.yixun;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header (pull down and let go to refresh) and one footer (load the next
 * page). A page shorter than getPageSize() ends the paging: the footer says all is loaded and
 * onLoad is no longer called until a page of full size comes again.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private static final int PAGE_SIZE = 10;
	// Header states
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private LinearLayout header;
	private TextView headerText;
	private int headerHeight;
	private TextView footer;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private int state = DONE;
	private boolean tracking = false;
	private float startY;
	private boolean isLoading = false;
	private boolean isLoadFull = false;

	public AutoListView(Context context) {
		super(context);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		headerHeight = (int) (50 * density);
		header = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setText("下拉刷新");
		header.addView(headerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		setHeaderPadding(-headerHeight);
		addHeaderView(header, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setHeight((int) (45 * density));
		footer.setText("加载更多");
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public int getPageSize() {
		return PAGE_SIZE;
	}

	public void onRefreshComplete() {
		state = DONE;
		headerText.setText("下拉刷新");
		setHeaderPadding(-headerHeight);
	}

	/**
	 * After a failed load the list stays in sight with its header, so a pull tries again. With
	 * no rows yet (adapter null) it shows the header and a footer that loads nothing.
	 */
	public void onLoadFailed(ListAdapter adapter) {
		if (adapter == null) {
			setAdapter(null);
			setResultSize(0);
		}
		onRefreshComplete();
		setVisibility(VISIBLE);
	}

	public void onLoadComplete() {
		isLoading = false;
		footer.setText("加载更多");
	}

	/** The number of rows the last page brought. */
	public void setResultSize(int resultSize) {
		isLoadFull = resultSize < PAGE_SIZE;
		footer.setText(isLoadFull ? "已全部加载" : "加载更多");
	}

	private void load() {
		if (isLoading || isLoadFull || onLoadListener == null)
			return;
		isLoading = true;
		footer.setText("正在加载...");
		onLoadListener.onLoad();
	}

	private void setHeaderPadding(int top) {
		header.setPadding(0, top, 0, 0);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The last row (the footer) has come into sight.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
			load();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tracking = getFirstVisiblePosition() == 0;
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!tracking && getFirstVisiblePosition() == 0) {
					tracking = true;
					startY = ev.getY();
				}
				if (tracking && state != REFRESHING) {
					// The header follows half the finger's way down.
					int pulled = (int) ((ev.getY() - startY) / 2);
					if (pulled > 0) {
						setHeaderPadding(pulled - headerHeight);
						state = pulled > headerHeight ? RELEASE : PULL;
						headerText.setText(state == RELEASE ? "松开刷新" : "下拉刷新");
					} else if (state != DONE) {
						state = DONE;
						setHeaderPadding(-headerHeight);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				if (state == RELEASE && onRefreshListener != null) {
					state = REFRESHING;
					headerText.setText("正在刷新...");
					setHeaderPadding(0);
					onRefreshListener.onRefresh();
				} else if (state != REFRESHING) {
					state = DONE;
					setHeaderPadding(-headerHeight);
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
