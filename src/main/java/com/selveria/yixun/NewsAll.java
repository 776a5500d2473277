/*
 * Runs the app's main four-tab screen. Tapping a tab, swiping, or opening the screen sets tabnum,
 * hides all three lists and calls loadData. loadData does database and network work on a
 * background thread and posts numbered messages, tagged with the tab that asked, to one of three
 * main-thread handlers. Each handler drops messages for a tab that is no longer current and keeps
 * the whole result in a full list. It then copies that result page by page into the shown list
 * that its adapter wraps, using nextpage and a per-list offset. News and ranking results are
 * written back to local databases, so the cached copy can be shown first or when there is no
 * network. startupwork runs once at creation, and the notification badge is redrawn from a count
 * kept in the preferences.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The main screen: rolling news, the followed stars' news, the star ranking and products under
 * four tabs, with buttons to notifications, friends' activity, bookmarks, the follow list and
 * feedback. A left swipe shows the next tab, a right swipe the one before.
 */
public class NewsAll extends Activity {
	/**
	 * Tab indices. They index the tab view and icon arrays, and they are compared with msg.arg1 in
	 * every handler.
	 */
	public static int ROLLINGTAB = 0;
	public static int FOLLOWTAB = 1;
	public static int RANKTAB = 2;
	public static int COMMERCETAB = 3;
	/**
	 * Gets the list layout's touches and, through dispatchTouchEvent, every touch in the window.
	 */
	private MyGestureListener gesturelistener;
	/**
	 * new_* lists are the rows the adapters show; full_* lists hold the whole last result they are
	 * paged from. Shown lists are cleared and refilled in place, so an adapter built on one stays
	 * bound to it.
	 */
	private ArrayList<NewsItem> new_news_lst;
	private ArrayList<NewsItem> full_news_lst;
	private ArrayList<StarRank> new_rank_lst;
	private ArrayList<StarRank> full_rank_lst;
	private ArrayList<ProductItem> new_products_lst;
	private ArrayList<ProductItem> full_products_lst;
	/**
	 * Shared by the rolling and followed tabs; the rank and product tabs each have their own list.
	 */
	private AutoListView lstv = null;
	private AutoListView ranklstv = null;
	private AutoListView productlstv = null;
	/**
	 * Each adapter is built the first time its handler gets a what-0 message and is reused
	 * afterwards.
	 */
	private NewsAdapter newsadapter = null;
	private StarRankAdapter rankadapter = null;
	private ProductAdapter padapter = null;
	private NewsDatabase ndb = null;
	private RankDataBase rdb = null;
	private FollowDataBase fdb = null;
	private RelativeLayout lstlayout = null;
	private RelativeLayout[] tablayouts = new RelativeLayout[4];
	private ImageView[] tabpics = new ImageView[4];
	private TextView[] tabtexts = new TextView[4];
	/**
	 * Indexed by tab number. The rolling and followed tabs use the same icons.
	 */
	private int[] tabicons = { R.drawable.newsicon, R.drawable.newsicon, R.drawable.ding, R.drawable.commerce };
	private int[] tabiconsselect = { R.drawable.newsiconselect, R.drawable.newsiconselect, R.drawable.yiding,
			R.drawable.commerceselect };
	private TextView notificationnum = null;
	private SharedPreferences settings;
	private String imei;
	/**
	 * The string "null" rather than a null reference until readlogin finds a known login method.
	 */
	private String uid = "null";
	private String loginmethod = "null";
	private Boolean islogin = false;
	/**
	 * Written on the main thread in loadData just before the worker thread starts, and read by
	 * that thread.
	 */
	private Boolean networkconn;
	/**
	 * Pages already copied into each visible list; each refresh resets its own to 0.
	 */
	private int newsoffset = 0;
	private int rankoffset = 0;
	private int productoffset = 0;
	/**
	 * The current tab, 0 to 3. It is changed by tab taps, swipes and restored state.
	 */
	private int tabnum = 0;
	/**
	 * Screen width in pixels, used only to size the swipe threshold.
	 */
	private int width = 0;
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsall);
		// One toast is reused for every message; showtoast swaps in a new view each time.
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);

		imei = Utils.getIMEI(getApplicationContext());
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		// Must run before startupwork, whose notification request sends islogin, uid and
		// loginmethod.
		readlogin();
		ndb = NewsDatabase.getInstance(getApplicationContext());
		rdb = RankDataBase.getInstance(getApplicationContext());
		fdb = FollowDataBase.getInstance(getApplicationContext());
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;

		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must travel a fifth of the screen width to count, e.g. 144 px on a 720 px
		// screen.
		gesturelistener.setDistance(width / 5);
		lstlayout = (RelativeLayout) findViewById(R.id.lstlayout);
		// Making the layout clickable lets it receive the touch sequence that the gesture listener
		// reads.
		lstlayout.setLongClickable(true);
		lstlayout.setClickable(true);
		lstlayout.setOnTouchListener(gesturelistener);

		lstv = (AutoListView) findViewById(R.id.lstv);
		ranklstv = (AutoListView) findViewById(R.id.ranklstv);
		productlstv = (AutoListView) findViewById(R.id.productlstv);
		// All three lists route to loadData, which picks the data by the current tabnum.
		AutoListView[] lists = { lstv, ranklstv, productlstv };
		for (AutoListView l : lists) {
			// A refresh reloads the current tab with loadData(0). A load request asks loadData(1)
			// for the next page of data already in memory.
			l.setOnRefreshListener(new AutoListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadData(0);
				}
			});
			l.setOnLoadListener(new AutoListView.OnLoadListener() {
				@Override
				public void onLoad() {
					loadData(1);
				}
			});
		}

		// The three id arrays follow the tab order, so index i is always tab i.
		int[] layoutids = { R.id.rollinglayout, R.id.followlayout, R.id.ranklayout, R.id.commercelayout };
		int[] picids = { R.id.rollingpic, R.id.followpic, R.id.rankpic, R.id.commercepic };
		int[] textids = { R.id.rolling, R.id.followtab, R.id.rank, R.id.commerce };
		for (int i = 0; i < 4; i++) {
			// Copied into a final variable so that each click listener keeps its own tab number.
			final int tab = i;
			tablayouts[i] = (RelativeLayout) findViewById(layoutids[i]);
			tabpics[i] = (ImageView) findViewById(picids[i]);
			tabtexts[i] = (TextView) findViewById(textids[i]);
			tablayouts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tab already shown also reloads it.
					tabnum = tab;
					settabstyle();
					initData();
				}
			});
		}

		notificationnum = (TextView) findViewById(R.id.notificationnum);
		findViewById(R.id.notificationbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewsAll.this, NotificationActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.stay);
			}
		});
		findViewById(R.id.friendbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is read again because it may have changed since onCreate.
				readlogin();
				if (islogin) {
					Intent intent = new Intent(NewsAll.this, FriendActivity.class);
					intent.putExtra("uid", uid);
					intent.putExtra("loginmethod", loginmethod);
					intent.putExtra("isown", false);
					startActivity(intent);
				} else {
					// On a successful login, onActivityResult clicks this button again.
					startActivityForResult(new Intent(NewsAll.this, LoginActivity.class), Utils.REQUEST_LOGIN);
				}
				overridePendingTransition(R.anim.in_from_right, R.anim.stay);
			}
		});
		findViewById(R.id.bookmarkbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewsAll.this, BookmarkActivity.class));
				overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
			}
		});
		findViewById(R.id.editfollowbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewsAll.this, EditFollowActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.stay);
			}
		});
		findViewById(R.id.feedbackbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewsAll.this, FeedbackActivity.class));
				overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
			}
		});

		// Runs only when a network is present; the tab data is loaded separately below.
		startupwork();

		// After a restart the news list kept in onSaveInstanceState is shown again instead of
		// being fetched.
		ArrayList<NewsParceable> saved = null;
		if (savedInstanceState != null) {
			// Falls back to the rolling tab if no tab number was saved.
			tabnum = savedInstanceState.getInt("tabnum", ROLLINGTAB);
			saved = savedInstanceState.getParcelableArrayList("newslst");
		}
		// Runs after tabnum is restored, so the highlighted tab matches the list shown.
		settabstyle();
		if (saved != null) {
			// A list is saved only for the rolling or followed tab, so this message carries a
			// matching arg1 and newshandler shows it from its first page.
			Message msg = newshandler.obtainMessage(0, tabnum, 0, NewsItem.fromparcelarraylist(saved));
			newshandler.sendMessage(msg);
		} else {
			initData();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tabnum", tabnum);
		// The list is not saved after a what-2 message hid it, or before any news has arrived.
		if ((tabnum == ROLLINGTAB || tabnum == FOLLOWTAB) && full_news_lst != null && lstv.getVisibility() == View.VISIBLE) {
			outState.putParcelableArrayList("newslst", NewsParceable.getparcelarraylist(full_news_lst));
		}
	}

	/**
	 * After the friends button's login, goes on to FriendActivity as the button does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Utils.REQUEST_LOGIN && resultCode == Utils.LOG_IN_SUCCEED) {
			// performClick runs the friends button handler again; its readlogin now finds the new
			// login.
			findViewById(R.id.friendbutton).performClick();
		}
	}

	/**
	 * The login of the user as the other screens read it; uid stays "null" for an unknown
	 * method.
	 */
	private void readlogin() {
		loginmethod = settings.getString(Utils.LOG_IN_MET, "null");
		// islogin is read independently of the method, so it can be true while uid stays "null".
		islogin = settings.getBoolean(Utils.ISLOGIN, false);
		uid = "null";
		if (loginmethod.equals(Utils.SINAWEIBO)) {
			// A known method with no stored uid gives an empty string, not "null".
			uid = settings.getString(Utils.SINA_UID, "");
		} else if (loginmethod.equals(Utils.TENCENTWEIBO)) {
			uid = settings.getString(Utils.TENCENTWEIBO_UID, "");
		} else if (loginmethod.equals(Utils.RENREN)) {
			uid = settings.getString(Utils.renren_UID, "");
		}
	}

	/**
	 * Registers the device, fills the follow list on the first start and counts the unread
	 * notifications, all on one background thread.
	 */
	private void startupwork() {
		if (!Utils.checkconn(getApplicationContext())) {
			// When offline, the follow list and the notification count are not fetched, and the
			// badge keeps its stored count.
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonReader.runonopen(settings, null, imei);
				try {
					// The follow table is filled only when it is empty, which happens on the first
					// start.
					if (fdb.count() == 0) {
						JSONArray jArray = JsonReader.fetchstarlst();
						ArrayList<SortModel> sortmodellst = new ArrayList<SortModel>();
						CharacterParser characterParser = CharacterParser.getInstance();
						for (int i = 0; i < jArray.length(); i++) {
							String starname = jArray.getString(i);
							// Any exception in this block, including from an empty selling, skips
							// the whole batch insert. The table then stays empty and is fetched
							// again on the next start.
							String selling = characterParser.getSelling(starname);
							// The sort letter as FollowDataBase.togglestate gives it: A to Z, else #.
							String sortString = selling.substring(0, 1).toUpperCase(Locale.US);
							SortModel sortModel = new SortModel();
							sortModel.setName(starname);
							sortModel.setSelling(selling);
							// Locale.US keeps the upper-casing independent of the device language.
							// A selling starting with "l" gives "L"; one starting with a digit
							// gives "#".
							sortModel.setSortLetters(sortString.matches("[A-Z]") ? sortString : "#");
							sortmodellst.add(sortModel);
						}
						fdb.batchinsert(sortmodellst);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Runs in its own try block, so a failure in the follow step does not stop the
					// notification count.
					JSONArray jArray = JsonReader.getnotification(islogin, uid, loginmethod, imei, false);
					int num = NotificationItem.getnumofnewnotification(NotificationItem.fromJson(jArray));
					// commit writes the count synchronously before showbadge reads it back.
					settings.edit().putInt(Utils.NUM_NOTIFICATION, num).commit();
					// showbadge touches views, so it is reached through a handler created on the
					// main thread.
					notificationhandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler notificationhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showbadge();
		}
	};

	private void showbadge() {
		int num = settings.getInt(Utils.NUM_NOTIFICATION, 0);
		// A count of 0, or no stored count, hides the badge. INVISIBLE keeps its space in the
		// layout.
		if (num > 0) {
			notificationnum.setText(String.valueOf(num));
			notificationnum.setVisibility(View.VISIBLE);
		} else {
			notificationnum.setVisibility(View.INVISIBLE);
		}
	}

	private void settabstyle() {
		for (int i = 0; i < 4; i++) {
			if (i == tabnum) {
				tabtexts[i].setTextColor(getResources().getColor(R.drawable.purple));
				tabpics[i].setImageResource(tabiconsselect[i]);
			} else {
				tabtexts[i].setTextColor(getResources().getColor(R.drawable.black));
				tabpics[i].setImageResource(tabicons[i]);
			}
		}
	}

	private void showtoast(int resid) {
		LayoutInflater inflater = getLayoutInflater();
		// A fresh view is inflated on every call, so repeated calls replace the text of the one
		// shared toast.
		View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
		TextView text = (TextView) layout.findViewById(R.id.textToShow);
		text.setText(resid);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * The rolling and followed tabs. arg1 is the tab a message was made for; one that arrives
	 * after the tab changed is dropped. 0 shows the list in obj from its first page, 1 the next
	 * page, 2 nothing to show, 3 server failure, 5 no network; after 3 and 5 a list already shown
	 * (the cache) stays.
	 */
	@SuppressLint("HandlerLeak")
	private Handler newshandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Example: the rolling tab's fetch finishes after the user has moved to the rank tab.
			// Its message carries arg1 0 while tabnum is 2, so it is ignored.
			if (msg.arg1 != tabnum) {
				return;
			}
			switch (msg.what) {
				case 0:
					lstv.setVisibility(View.VISIBLE);
					// A second what-0 message, such as the server's list after the cached one,
					// replaces the full list and starts again from the first page.
					full_news_lst = (ArrayList<NewsItem>) msg.obj;
					newsoffset = 0;
					if (new_news_lst == null) {
						new_news_lst = new ArrayList<NewsItem>();
					} else {
						new_news_lst.clear();
					}
					// With a page size of 10 and 25 items, this copies rows 0 to 9; the offset
					// then becomes 1.
					nextpage(full_news_lst, new_news_lst, newsoffset, lstv.getPageSize());
					if (newsadapter == null) {
						newsadapter = new NewsAdapter(getApplicationContext(), new_news_lst);
					}
					lstv.setAdapter(newsadapter);
					lstv.onRefreshComplete();
					lstv.setResultSize(new_news_lst.size());
					newsoffset++;
					newsadapter.notifyDataSetChanged();
					break;
				case 1:
					lstv.onLoadComplete();
					// Continuing the example, offset 1 brings rows 10 to 19 and offset 2 brings
					// rows 20 to 24 (5 rows). After that, each call brings 0 rows.
					lstv.setResultSize(nextpage(full_news_lst, new_news_lst, newsoffset, lstv.getPageSize()));
					newsoffset++;
					newsadapter.notifyDataSetChanged();
					break;
				case 2:
					lstv.onRefreshComplete();
					// The same what-2 code means no followed star on the followed tab and no news
					// on the rolling tab.
					showtoast(tabnum == FOLLOWTAB ? R.string.nofollowstar : R.string.nonews);
					lstv.setVisibility(View.INVISIBLE);
					// Codes 2, 3 and 5 return before the click listener is set. After 3 and 5 the
					// list already shown stays as it was.
					return;
				case 3:
					lstv.onRefreshComplete();
					showtoast(R.string.serverfail);
					return;
				case 5:
					lstv.onRefreshComplete();
					showtoast(R.string.networkfail);
					return;
			}
			// The listener reads new_news_lst when a row is clicked, so it also sees pages added
			// later.
			lstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					int position = arg2 - 1;// 要减去1，因为上面那个listview是有header的
					// Clicks on the header or on rows past the loaded items are ignored.
					if ((position >= new_news_lst.size()) || (position < 0)) {
						return;
					}
					Bundle b = new Bundle();
					b.putString("newslink", new_news_lst.get(position).newslink);
					b.putString("newstitle", new_news_lst.get(position).newstitle);
					b.putString("newstxt", new_news_lst.get(position).newstxt);
					b.putString("newstime", new_news_lst.get(position).newstime);
					b.putString("site", new_news_lst.get(position).site);
					b.putStringArray("pics", new_news_lst.get(position).pics);
					Intent intent = new Intent(NewsAll.this, NewsWebView2.class);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
			});
		}
	};

	/**
	 * Same protocol as newshandler, for the star ranking.
	 */
	@SuppressLint("HandlerLeak")
	private Handler rankhandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != tabnum) {
				return;
			}
			switch (msg.what) {
				case 0:
					ranklstv.setVisibility(View.VISIBLE);
					full_rank_lst = (ArrayList<StarRank>) msg.obj;
					rankoffset = 0;
					if (new_rank_lst == null) {
						new_rank_lst = new ArrayList<StarRank>();
					} else {
						new_rank_lst.clear();
					}
					nextpage(full_rank_lst, new_rank_lst, rankoffset, ranklstv.getPageSize());
					if (rankadapter == null) {
						// Unlike the other two handlers, this one sets no item click listener.
						rankadapter = new StarRankAdapter(getApplicationContext(), new_rank_lst, NewsAll.this);
					}
					ranklstv.setAdapter(rankadapter);
					ranklstv.onRefreshComplete();
					ranklstv.setResultSize(new_rank_lst.size());
					rankoffset++;
					rankadapter.notifyDataSetChanged();
					break;
				case 1:
					ranklstv.onLoadComplete();
					ranklstv.setResultSize(nextpage(full_rank_lst, new_rank_lst, rankoffset, ranklstv.getPageSize()));
					rankoffset++;
					rankadapter.notifyDataSetChanged();
					break;
				case 2:
					ranklstv.onRefreshComplete();
					showtoast(R.string.norank);
					ranklstv.setVisibility(View.INVISIBLE);
					// Hiding the list clears the earlier ranking from view until the next what-0
					// message.
					break;
				case 3:
					ranklstv.onRefreshComplete();
					showtoast(R.string.serverfail);
					break;
				case 5:
					ranklstv.onRefreshComplete();
					showtoast(R.string.networkfail);
					break;
			}
		}
	};

	/**
	 * Same protocol as newshandler, for the products.
	 */
	@SuppressLint("HandlerLeak")
	private Handler producthandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != tabnum) {
				return;
			}
			switch (msg.what) {
				case 0:
					productlstv.setVisibility(View.VISIBLE);
					full_products_lst = (ArrayList<ProductItem>) msg.obj;
					productoffset = 0;
					if (new_products_lst == null) {
						new_products_lst = new ArrayList<ProductItem>();
					} else {
						new_products_lst.clear();
					}
					nextpage(full_products_lst, new_products_lst, productoffset, productlstv.getPageSize());
					if (padapter == null) {
						padapter = new ProductAdapter(getApplicationContext(), new_products_lst);
					}
					productlstv.setAdapter(padapter);
					productlstv.onRefreshComplete();
					productlstv.setResultSize(new_products_lst.size());
					productoffset++;
					padapter.notifyDataSetChanged();
					break;
				case 1:
					productlstv.onLoadComplete();
					productlstv.setResultSize(nextpage(full_products_lst, new_products_lst, productoffset, productlstv.getPageSize()));
					productoffset++;
					padapter.notifyDataSetChanged();
					break;
				case 2:
					productlstv.onRefreshComplete();
					showtoast(R.string.noproduct);
					productlstv.setVisibility(View.INVISIBLE);
					return;
				case 3:
					productlstv.onRefreshComplete();
					showtoast(R.string.serverfail);
					return;
				case 5:
					productlstv.onRefreshComplete();
					showtoast(R.string.networkfail);
					return;
			}
			// The product page gets every field of the item as a separate extra.
			productlstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					int position = arg2 - 1;// 要减去1，因为上面那个listview是有header的
					if ((position >= new_products_lst.size()) || (position < 0)) {
						return;
					}
					Bundle b = new Bundle();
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
					Intent intent = new Intent(NewsAll.this, ProductWebView.class);
					intent.putExtras(b);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
			});
		}
	};

	/**
	 * Copies page offset of full (pagesize rows, fewer at the end) into shown; returns how many
	 * rows it brought.
	 */
	private static <T> int nextpage(ArrayList<T> full, ArrayList<T> shown, int offset, int pagesize) {
		int n = 0;
		// Both ends of the range are clamped to full.size(). With a page size of 10, offset 2 and
		// 25 items, i runs from 20 to 24 and 5 is returned. A page size of 0 copies nothing.
		for (int i = Math.min(pagesize * offset, full.size()); i < Math.min(pagesize * (offset + 1), full.size()); i++, n++) {
			shown.add(full.get(i));
		}
		return n;
	}

	private void send(Handler handler, int what, int tab, Object obj) {
		// arg1 carries the tab the work was started for; arg2 is unused.
		Message msg = handler.obtainMessage(what, tab, 0, obj);
		handler.sendMessage(msg);
	}

	/**
	 * Brings a news table in step with what the server sent: rows whose link is gone are deleted,
	 * new links inserted.
	 */
	private void syncnews(ArrayList<NewsItem> cached, ArrayList<NewsItem> fetched, int type, String nametag) {
		// Keyed by link, so when two fetched items share a link the later one is kept and gets one
		// row.
		HashMap<String, NewsItem> currentmap = new HashMap<String, NewsItem>();
		for (NewsItem ni : fetched) {
			currentmap.put(ni.newslink, ni);
		}
		// Example: cached links {a, b} and fetched links {b, c} give removeset {a} and addset {c}.
		// Row b stays as stored even if its other fields changed.
		HashSet<String> addset = new HashSet<String>(currentmap.keySet());
		HashSet<String> removeset = new HashSet<String>();
		for (NewsItem ni : cached) {
			addset.remove(ni.newslink);
			if (!currentmap.containsKey(ni.newslink)) {
				removeset.add(ni.newslink);
			}
		}
		// Stale rows are deleted before the new rows are inserted.
		ndb.batchdelete(removeset, type);
		ndb.batchinsert(addset, currentmap, type, nametag);
	}

	/**
	 * what 0 loads the current tab on a background thread (the cached news first, then the
	 * server's), what 1 posts the next page of the list already loaded.
	 */
	private void loadData(int what) {
		// The tab is captured when the call is made, so results are tagged with the tab that asked
		// for them even if tabnum changes meanwhile.
		final int tab = tabnum;
		// The rolling and followed tabs both go to newshandler.
		final Handler handler = (tab == RANKTAB) ? rankhandler : (tab == COMMERCETAB) ? producthandler : newshandler;
		if (what == 1) {
			// A next-page request needs no thread or network; the handler pages from memory.
			send(handler, 1, tab, null);
			return;
		}
		// Network state is checked once, on the main thread, before the worker starts.
		networkconn = Utils.checkconn(getApplicationContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (tab == ROLLINGTAB) {
					ArrayList<NewsItem> cached = ndb.selectall(NewsDatabase.rolling, "");
					if (cached.size() > 0) {
						// The cached rows are shown at once. The server's list later replaces them
						// through a second what-0 message.
						send(handler, 0, tab, cached);
					}
					if (!networkconn) {
						send(handler, 5, tab, null);
						return;
					}
					try {
						ArrayList<NewsItem> fetched = NewsItem.fromJson(JsonReader.fetchnews(imei));
						// An empty fetch hides the list, even if the cache was shown, and leaves
						// the table untouched.
						if (fetched.size() == 0) {
							send(handler, 2, tab, null);
						} else {
							syncnews(cached, fetched, NewsDatabase.rolling, "");
							send(handler, 0, tab, fetched);
						}
					} catch (Exception e) {
						e.printStackTrace();
						send(handler, 3, tab, null);
					}
				} else if (tab == FOLLOWTAB) {
					ArrayList<String> stars = fdb.selectfollow();
					if (stars.size() == 0) {
						send(handler, 2, tab, null);
						return;
					}
					ArrayList<NewsItem> cached = new ArrayList<NewsItem>();
					for (String star : stars) {
						// The cached rows are joined star by star, in the order selectfollow
						// returns.
						cached.addAll(ndb.selectall(NewsDatabase.follow, star));
					}
					if (cached.size() > 0) {
						send(handler, 0, tab, cached);
					}
					if (!networkconn) {
						send(handler, 5, tab, null);
						return;
					}
					try {
						ArrayList<NewsItem> all = new ArrayList<NewsItem>();
						for (String star : stars) {
							ArrayList<NewsItem> fetched = NewsItem.fromJson(JsonReader.fetchstarnews(star, imei));
							// Each star's rows are read again just before that star is synced.
							syncnews(ndb.selectall(NewsDatabase.follow, star), fetched, NewsDatabase.follow, star);
							all.addAll(fetched);
						}
						// An exception on one star skips the stars after it, keeps the tables
						// already synced, and sends code 3. An empty total is still sent as what 0
						// and shows an empty list.
						send(handler, 0, tab, all);
					} catch (Exception e) {
						e.printStackTrace();
						send(handler, 3, tab, null);
					}
				} else if (tab == RANKTAB) {
					try {
						if (!networkconn) {
							// The stored ranking is used only when offline; online, nothing
							// appears until the fetch returns.
							ArrayList<StarRank> cached = rdb.selectall();
							if (cached.size() > 0) {
								send(handler, 0, tab, cached);
							}
							send(handler, 5, tab, null);
							return;
						}
						ArrayList<StarRank> fetched = StarRank.fromJson(JsonReader.fetchrank());
						if (fetched.size() == 0) {
							send(handler, 2, tab, null);
						} else {
							// The whole table is replaced. An empty fetch keeps the previous
							// ranking stored.
							rdb.clear();
							rdb.batchinsert(fetched);
							send(handler, 0, tab, fetched);
						}
					} catch (Exception e) {
						e.printStackTrace();
						send(handler, 3, tab, null);
					}
				} else if (tab == COMMERCETAB) {
					// Products are not stored locally, so an offline tab has nothing to show.
					if (!networkconn) {
						send(handler, 5, tab, null);
						return;
					}
					try {
						ArrayList<ProductItem> fetched = ProductItem.fromJson(JsonReader.fetchproduct());
						// For an empty result the list is still passed, but the what-2 case
						// ignores it.
						send(handler, fetched.size() == 0 ? 2 : 0, tab, fetched);
					} catch (Exception e) {
						e.printStackTrace();
						send(handler, 3, tab, null);
					}
				}
			}
		}).start();
	}

	/**
	 * Hides the lists; the handler shows the current tab's list once its data arrives.
	 */
	private void initData() {
		// GONE frees the space of the other tabs' lists. Only the current tab's handler makes its
		// list visible again.
		lstv.setVisibility(View.GONE);
		ranklstv.setVisibility(View.GONE);
		productlstv.setVisibility(View.GONE);
		loadData(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first. A gesture it reports as handled is not
		// passed on to the views.
		if (gesturelistener.getGestureDetector().onTouchEvent(ev)) {
			return true;
		}
		super.dispatchTouchEvent(ev);
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden whenever the screen comes back.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// NotificationActivity sets the count back to 0 once it has shown them.
		showbadge();
	}

	private class MyGestureListener extends GestureListener {
		public MyGestureListener(Context context) {
			super(context);
		}

		/**
		 * A left swipe shows the next tab, a right swipe the one before.
		 */
		@Override
		public boolean left() {
			// On the last tab a left swipe changes nothing, keeping tabnum within 0 to 3.
			if (tabnum < COMMERCETAB) {
				tabnum++;
				settabstyle();
				initData();
			}
			return super.left();
		}

		@Override
		public boolean right() {
			// On the first tab a right swipe changes nothing.
			if (tabnum > ROLLINGTAB) {
				tabnum--;
				settabstyle();
				initData();
			}
			return super.right();
		}
	}
}
