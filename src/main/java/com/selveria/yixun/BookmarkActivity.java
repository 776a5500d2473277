/*
 * Shows the user's bookmarked news items and products in two tabs, each backed by its own database
 * and its own handler. A tab switch or onResume calls initData, which hides both lists and calls
 * loadData(0); that reads the whole bookmark list on a worker thread and posts message 0, or 2
 * when it is empty, to the matching handler. A later load-more posts 1 and pages further through
 * the list already in memory. Both handlers share one page counter, offset, and only the handler
 * that gets data makes its list visible again. A right swipe anywhere closes the screen like the
 * back button.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class BookmarkActivity extends Activity {
	/**
	 * Tab ids compared against tabnum; NEWSTAB is 0, matching tabnum's initial value.
	 */
	public static int NEWSTAB = 0;
	public static int COMMERCETAB = 1;
	private MyGestureListener gesturelistener;
	private ArrayList<NewsItem> new_news_lst;
	private ArrayList<NewsItem> full_news_lst;
	private ArrayList<ProductItem> new_products_lst;
	private ArrayList<ProductItem> full_products_lst;
	private AutoListView lstv = null;
	private AutoListView productlstv = null;
	private NewsAdapter newsadapter = null;
	private ProductAdapter padapter = null;
	private NewsDatabase ndb = null;
	private ProductDataBase prodb = null;
	private RelativeLayout lstlayout = null;
	private TextView back = null;
	private TextView news = null;
	private ImageView newspic = null;
	private RelativeLayout newslayout = null;
	private TextView commerce = null;
	private ImageView commercepic = null;
	private RelativeLayout commercelayout = null;
	/**
	 * Number of pages already copied into the visible list. Both handlers share it, and a refresh
	 * resets it. Example with page size 10 and 25 bookmarks: refresh copies 0..9 (offset 1), load
	 * copies 10..19 (offset 2), the next load copies 20..24 and reports 5, and any further load
	 * copies nothing and reports 0.
	 */
	private int offset = 0;
	/**
	 * Chooses the database and handler loadData uses. It is not saved in the Bundle, so a
	 * recreated activity opens on the news tab.
	 */
	private int tabnum = 0;
	private int width = 0;
	private Toast toast = null;

	@Override
	protected void onDestroy() {
		// Closes the instances obtained from getInstance in onCreate or on a worker thread.
		super.onDestroy();
		if (ndb != null) {
			ndb.close();
		}
		if (prodb != null) {
			prodb.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);
		// One toast is reused by both handlers for the empty-bookmarks message; its custom view is
		// set just before each show.
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);

		ndb = NewsDatabase.getInstance(getApplicationContext());
		prodb = ProductDataBase.getInstance(getApplicationContext());
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;

		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must cover a fifth of the screen width, for example 216 px on a 1080 px wide
		// display.
		gesturelistener.setDistance(width / 5);
		lstv = (AutoListView) findViewById(R.id.lstv);
		productlstv = (AutoListView) findViewById(R.id.productlstv);
		lstlayout = (RelativeLayout) findViewById(R.id.lstlayout);
		// The layout is made clickable and long-clickable so its touch listener keeps receiving
		// the whole gesture.
		lstlayout.setLongClickable(true);
		lstlayout.setClickable(true);
		lstlayout.setOnTouchListener(gesturelistener);

		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		});

		newslayout = (RelativeLayout) findViewById(R.id.newslayout);
		commercelayout = (RelativeLayout) findViewById(R.id.commercelayout);
		newspic = (ImageView) findViewById(R.id.newspic);
		news = (TextView) findViewById(R.id.news);
		commercepic = (ImageView) findViewById(R.id.commercepic);
		commerce = (TextView) findViewById(R.id.commerce);
		// Both lists get the same callbacks; loadData picks the source from tabnum, not from which
		// list fired.
		if (lstv != null) {
			lstv.setOnRefreshListener(new AutoListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadData(0);
				}
			});
			lstv.setOnLoadListener(new AutoListView.OnLoadListener() {
				@Override
				public void onLoad() {
					loadData(1);
				}
			});
		}
		if (productlstv != null) {
			productlstv.setOnRefreshListener(new AutoListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadData(0);
				}
			});
			productlstv.setOnLoadListener(new AutoListView.OnLoadListener() {
				@Override
				public void onLoad() {
					loadData(1);
				}
			});
		}

		// On first creation tabnum still holds its initial value, so the news styling is applied
		// here.
		if (tabnum == NEWSTAB) {
			news.setTextColor(getResources().getColor(R.drawable.purple));
			commerce.setTextColor(getResources().getColor(R.drawable.black));
			newspic.setImageResource(R.drawable.newsiconselect);
			commercepic.setImageResource(R.drawable.commerce);
		} else if (tabnum == COMMERCETAB) {
			news.setTextColor(getResources().getColor(R.drawable.black));
			commerce.setTextColor(getResources().getColor(R.drawable.purple));
			newspic.setImageResource(R.drawable.newsicon);
			commercepic.setImageResource(R.drawable.commerceselect);
		}

		newslayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// tabnum must be set before initData so that loadData queries the newly chosen
				// tab.
				tabnum = NEWSTAB;
				initData();
				news.setTextColor(getResources().getColor(R.drawable.purple));
				commerce.setTextColor(getResources().getColor(R.drawable.black));
				newspic.setImageResource(R.drawable.newsiconselect);
				commercepic.setImageResource(R.drawable.commerce);
			}
		});
		commercelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabnum = COMMERCETAB;
				initData();
				news.setTextColor(getResources().getColor(R.drawable.black));
				commerce.setTextColor(getResources().getColor(R.drawable.purple));
				newspic.setImageResource(R.drawable.newsicon);
				commercepic.setImageResource(R.drawable.commerceselect);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler newshandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// Refresh: restart from page 0 and rebuild the shown list from the freshly read
				// full list.
				case 0:
					lstv.setVisibility(View.VISIBLE);
					offset = 0;
					if (new_news_lst == null) {
						new_news_lst = new ArrayList<NewsItem>();
					} else {
						// The list is cleared in place rather than replaced, because the adapter
						// made on the first refresh keeps a reference to this same list object.
						new_news_lst.clear();
					}
					// Both bounds are clamped to the list size, so a page starting past the end
					// gives an empty range instead of an index error.
					for (int i = Math.min(lstv.getPageSize() * offset, full_news_lst.size()); i < Math.min(lstv
							.getPageSize()
							* (offset + 1), full_news_lst.size()); i++) {
						new_news_lst.add(full_news_lst.get(i));
					}
					if (newsadapter == null) {
						newsadapter = new NewsAdapter(getApplicationContext(), new_news_lst);
					}
					lstv.setAdapter(newsadapter);
					lstv.onRefreshComplete();
					// Reports how many items this first page holds.
					lstv.setResultSize(new_news_lst.size());
					offset++;
					newsadapter.notifyDataSetChanged();
					break;
				// Load-more appends the next page; it relies on case 0 having already created
				// new_news_lst and newsadapter.
				case 1:
					lstv.setVisibility(View.VISIBLE);
					lstv.onLoadComplete();
					int tmpcounter = 0;
					for (int i = Math.min(lstv.getPageSize() * offset, full_news_lst.size()); i < Math.min(lstv
							.getPageSize()
							* (offset + 1), full_news_lst.size()); i++) {
						new_news_lst.add(full_news_lst.get(i));
						tmpcounter++;
					}
					// tmpcounter is the number of items appended by this page only, 0 once the
					// full list is exhausted.
					lstv.setResultSize(tmpcounter);
					offset++;
					newsadapter.notifyDataSetChanged();
					break;
				// No bookmarks: show the toast and hide the list. The early return skips
				// installing the click listener.
				case 2:
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
					TextView text = (TextView) layout.findViewById(R.id.textToShow);
					text.setText(R.string.nobookmark);
					toast.setView(layout);
					toast.show();
					lstv.setVisibility(View.INVISIBLE);
					return;
			}
			// Installed again after every page, each time reading the current new_news_lst.
			lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					int position = arg2 - 1;// 要减去1，因为上面那个listview是有header的
					// Rejects clicks that map outside the shown items, such as the header row,
					// which gives -1, or any row after the last item.
					if ((position >= new_news_lst.size()) || (position < 0)) {
						return;
					}
					// Copies the item's fields into extras for the detail screen.
					Bundle b = new Bundle();
					b.putString("newslink", new_news_lst.get(position).newslink);
					b.putString("newstitle", new_news_lst.get(position).newstitle);
					b.putString("newstxt", new_news_lst.get(position).newstxt);
					b.putString("newstime", new_news_lst.get(position).newstime);
					b.putString("site", new_news_lst.get(position).site);
					b.putStringArray("pics", new_news_lst.get(position).pics);
					Intent intent = new Intent(BookmarkActivity.this, NewsWebView2.class);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
			});
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler producthandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					productlstv.setVisibility(View.VISIBLE);
					offset = 0;
					if (new_products_lst == null) {
						new_products_lst = new ArrayList<ProductItem>();
					} else {
						new_products_lst.clear();
					}
					for (int i = Math.min(productlstv.getPageSize() * offset, full_products_lst.size()); i < Math
							.min(productlstv.getPageSize()
									* (offset + 1), full_products_lst.size()); i++) {
						new_products_lst.add(full_products_lst.get(i));
					}
					if (padapter == null) {
						padapter = new ProductAdapter(getApplicationContext(), new_products_lst);
					}
					productlstv.setAdapter(padapter);
					productlstv.onRefreshComplete();
					productlstv.setResultSize(new_products_lst.size());
					offset++;
					padapter.notifyDataSetChanged();
					break;
				case 1:
					productlstv.setVisibility(View.VISIBLE);
					productlstv.onLoadComplete();
					int tmpcounter = 0;
					for (int i = Math.min(productlstv.getPageSize() * offset, full_products_lst.size()); i < Math
							.min(productlstv.getPageSize()
									* (offset + 1), full_products_lst.size()); i++) {
						new_products_lst.add(full_products_lst.get(i));
						tmpcounter++;
					}
					productlstv.setResultSize(tmpcounter);
					offset++;
					padapter.notifyDataSetChanged();
					break;
				case 2:
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
					TextView text = (TextView) layout.findViewById(R.id.textToShow);
					text.setText(R.string.nobookmark);
					toast.setView(layout);
					toast.show();
					productlstv.setVisibility(View.INVISIBLE);
					return;
			}
			productlstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					int position = arg2 - 1;// 要减去1，因为上面那个listview是有header的
					if ((position >= new_products_lst.size()) || (position < 0)) {
						return;
					}
					Bundle b = new Bundle();
					// Product fields go to ProductWebView; price and salenum are stored as long,
					// level and type as int.
					b.putString("productlink", new_products_lst.get(position).productlink);
					b.putString("smallpic", new_products_lst.get(position).smallpic);
					b.putString("bigpic", new_products_lst.get(position).bigpic);
					b.putString("title", new_products_lst.get(position).title);
					b.putLong("price", new_products_lst.get(position).price);
					b.putInt("level", new_products_lst.get(position).level);
					b.putLong("salenum", new_products_lst.get(position).salenum);
					b.putString("site", new_products_lst.get(position).site);
					b.putString("itemid", new_products_lst.get(position).itemid);
					b.putInt("type", new_products_lst.get(position).type);
					b.putString("description", new_products_lst.get(position).description);
					Intent intent = new Intent(BookmarkActivity.this, ProductWebView.class);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
			});
		}
	};

	/**
	 * what 0 re-reads bookmarks from the database on a new thread and posts 0 or 2. what 1 posts 1
	 * directly without touching the database, paging the list already loaded. Any other value does
	 * nothing.
	 */
	private void loadData(int what) {
		if (tabnum == NEWSTAB) {
			if (what == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (ndb == null) {
							ndb = NewsDatabase.getInstance(getApplicationContext());
						}
						// The full list is assigned on the worker thread and is read by the
						// handler after the message arrives.
						full_news_lst = ndb.selectall(NewsDatabase.bookmark, "");
						Message msg = newshandler.obtainMessage();
						// An empty result sends message 2, so the handler never pages an empty
						// list.
						if (full_news_lst.size() == 0) {
							msg.what = 2;
						} else {
							msg.what = 0;
						}
						newshandler.sendMessage(msg);
					}
				}).start();
			} else if (what == 1) {
				Message msg = newshandler.obtainMessage();
				msg.what = 1;
				newshandler.sendMessage(msg);
			}
		} else if (tabnum == COMMERCETAB) {
			if (what == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (prodb == null) {
							prodb = ProductDataBase.getInstance(getApplicationContext());
						}
						// Product bookmarks come from a dedicated query rather than the generic
						// selectall used for news.
						full_products_lst = prodb.selectbookmark();
						Message msg = producthandler.obtainMessage();
						if (full_products_lst.size() == 0) {
							msg.what = 2;
						} else {
							msg.what = 0;
						}
						producthandler.sendMessage(msg);
					}
				}).start();
			} else if (what == 1) {
				Message msg = producthandler.obtainMessage();
				msg.what = 1;
				producthandler.sendMessage(msg);
			}
		}
	}

	private void initData() {
		// Hiding both lists leaves the inactive tab's list hidden, because only the handler
		// receiving message 0 or 1 makes its own list visible again.
		lstv.setVisibility(View.GONE);
		productlstv.setVisibility(View.GONE);
		loadData(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// If the gesture detector consumes the event, no view receives it. Otherwise the event is
		// dispatched normally, but false is returned whatever super reports.
		if (gesturelistener.getGestureDetector().onTouchEvent(ev)) {
			ret = true;
		} else {
			super.dispatchTouchEvent(ev);
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden, then reloads, so every return to this screen re-reads
		// the bookmarks for the current tab.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initData();
	}

	/**
	 * Swipe handling for lstlayout and dispatchTouchEvent. A right swipe finishes with the same
	 * exit animation as the back button, and a left swipe only defers to the base class.
	 */
	private class MyGestureListener extends GestureListener {
		public MyGestureListener(Context context) {
			super(context);
		}

		@Override
		public boolean left() {
			return super.left();
		}

		@Override
		public boolean right() {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			return super.right();
		}
	}
}
