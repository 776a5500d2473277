/*
 * Shows the comments on one news item, fetching the whole list once and then handing it to the
 * list view a page at a time. Refresh (and startup, and a successful comment) runs loadData(0),
 * which fetches on a background thread and posts a code to the handler. The handler updates the UI
 * on the main thread: it rebuilds the first page, shows an empty-state view, or shows a failure
 * toast. Pull-up loading runs loadData(1), which only copies the next page from the list already
 * fetched. The comment button opens CommentActivity for a result, and a right swipe or the back
 * label closes the screen.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class ViewCommentActivity extends Activity {

	private AutoListView lstv = null;
	private CommentAdapter commentadapter = null;

	private Boolean networkconn;

	/**
	 * full_comment_lst holds every comment from the last fetch; new_comment_lst is the adapter's
	 * backing list and holds only the pages shown so far.
	 */
	private ArrayList<CommentItem> full_comment_lst, new_comment_lst;

	/**
	 * Page index of the next page to copy from full_comment_lst; message 0 resets it to 0, and
	 * every page copied increments it.
	 */
	private int offset;

	private Button commentbutton;

	private MyGestureListener gesturelistener;

	private RelativeLayout pbLarge, shafalayout;

	private Bitmap smalldefhead;
	private String imei, newslink, newstitle, newstxt;
	private Toast toast;
	private SharedPreferences settings;
	private int width;

	private String[] sharepics;

	private TextView back;

	private Intent rIntent, sIntent;

	/**
	 * Blocks a second launch of CommentActivity on a double tap; onResume and onActivityResult
	 * clear it.
	 */
	private Boolean commentbuttonclick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_comment);
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		pbLarge = (RelativeLayout) findViewById(R.id.progress_bar);
		// The default avatar is scaled once to a square FriendAdapter.widthcoff times the screen
		// width wide and handed to the adapter.
		smalldefhead = Bitmap
				.createScaledBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.def_head),
						(int) (FriendAdapter.widthcoff * width),
						(int) (FriendAdapter.widthcoff * width), false);
		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must travel a fifth of the screen width to count, for example 216 px on a
		// 1080-px-wide screen.
		gesturelistener.setDistance(width / 5);
		shafalayout = (RelativeLayout) findViewById(R.id.shafalayout);
		commentbutton = (Button) findViewById(R.id.commentbutton);
		rIntent = this.getIntent();
		sIntent = new Intent();
		// The caller gets COMMENT_CANCEL unless a comment or reply later succeeds in
		// onActivityResult.
		setResult(Utils.COMMENT_CANCEL, sIntent);
		Bundle b = rIntent.getExtras();
		newslink = b.getString("newslink");
		newstitle = b.getString("newstitle");
		sharepics = b.getStringArray("pics");
		newstxt = b.getString("newstxt");
		imei = Utils.getIMEI(getApplicationContext());
		networkconn = Utils.checkconn(getApplicationContext());
		lstv = (AutoListView) findViewById(R.id.lstv);
		lstv.setLongClickable(true);
		lstv.setClickable(true);
		lstv.setOnTouchListener(gesturelistener);
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewCommentActivity.this.finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		});
		commentbuttonclick = false;
		commentbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commentbuttonclick == false) {
					commentbuttonclick = true;
				} else {
					return;
				}
				Bundle b = new Bundle();
				b.putString("newslink", newslink);
				b.putString("newstitle", newstitle);
				b.putString("newstxt", newstxt);
				b.putStringArray("pics", sharepics);
				b.putInt("actiontype", Utils.ACTION_COMMENT);
				Intent intent = new Intent();
				intent.putExtras(b);
				intent.setClass(ViewCommentActivity.this, CommentActivity.class);
				startActivityForResult(intent, Utils.REQUEST_COMMENT);
			}
		});
		if (lstv != null) {
			lstv.setOnRefreshListener(new AutoListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// Pull-down refresh fetches the comments again from the network.
					loadData(0);
				}
			});
			lstv.setOnLoadListener(new AutoListView.OnLoadListener() {
				@Override
				public void onLoad() {
					// Pull-up load only pages through full_comment_lst, so it relies on a fetch
					// having already filled it.
					loadData(1);
				}
			});
		}
		initData();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.mytoast,
					(ViewGroup) findViewById(R.id.mytoast));
			TextView text = (TextView) layout.findViewById(R.id.textToShow);
			pbLarge.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case 0:
				lstv.setVisibility(View.VISIBLE);
				offset = 0;
				// The list is cleared rather than replaced so the adapter, which is created once
				// with this list, keeps showing the same object.
				if (new_comment_lst == null) {
					new_comment_lst = new ArrayList<CommentItem>();
				} else {
					new_comment_lst.clear();
				}
				// The page is clamped to the list size. For example, with a page size of 10 and 23
				// comments, offset 0 copies indices 0 to 9, offset 2 copies 20 to 22, and offset 3
				// gives an empty range.
				for (int i = Math.min(lstv.getPageSize() * offset,
						full_comment_lst.size()); i < Math.min(
						lstv.getPageSize() * (offset + 1),
						full_comment_lst.size()); i++) {
					new_comment_lst.add(full_comment_lst.get(i));
				}
				if (commentadapter == null) {
					commentadapter = new CommentAdapter(
							getApplicationContext(), new_comment_lst,
							newslink, newstitle, newstxt, sharepics,
							ViewCommentActivity.this, smalldefhead);
					lstv.setAdapter(commentadapter);
				}
				lstv.onRefreshComplete();
				lstv.setResultSize(new_comment_lst.size());

				offset++;
				commentadapter.notifyDataSetChanged();

				break;
			case 1:
				lstv.setVisibility(View.VISIBLE);
				lstv.onLoadComplete();
				// Counts the items this page adds, so the result size is 0 once every fetched
				// comment is shown.
				int tmpcounter = 0;
				for (int i = Math.min(lstv.getPageSize() * offset,
						full_comment_lst.size()); i < Math.min(
						lstv.getPageSize() * (offset + 1),
						full_comment_lst.size()); i++, tmpcounter++) {
					new_comment_lst.add(full_comment_lst.get(i));
				}

				lstv.setResultSize(tmpcounter);

				offset++;
				commentadapter.notifyDataSetChanged();
				break;
			case 2:
				ImageView shafapic = (ImageView) findViewById(R.id.shafapic);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				ViewCommentActivity.this.getWindowManager()
						.getDefaultDisplay().getMetrics(displaymetrics);
				// The empty-state picture is a centred square one third of the screen width wide.
				int picside = displaymetrics.widthPixels / 3;
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
						picside, picside);
				parms.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				shafapic.setLayoutParams(parms);
				lstv.setVisibility(View.INVISIBLE);
				shafalayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				text.setText(R.string.serverfail);
				toast.setView(layout);
				toast.show();
				lstv.onLoadFailed(commentadapter);
				break;
			case 5:
				text.setText(R.string.networkfail);
				toast.setView(layout);
				toast.show();
				lstv.onLoadFailed(commentadapter);
				break;
			}
		}
	};

	/**
	 * what is 0 to fetch from the network or 1 to show the next page of the list already fetched;
	 * other values do nothing beyond hiding the empty view.
	 */
	private void loadData(int what) {
		shafalayout.setVisibility(View.INVISIBLE);
		if (what == 0) {
			// Connectivity is checked on the calling thread before the worker starts, so the
			// worker reads a settled value.
			networkconn = Utils.checkconn(getApplicationContext());
			new Thread(new Runnable() {
						@Override
						public void run() {
							if (networkconn == false) {
								Message msg = handler.obtainMessage();
								msg.what = 5;
								handler.sendMessage(msg);
								return;
							}
							if (networkconn == true) {
								Message msg = handler.obtainMessage();
								try {
									JSONObject resjson = JsonReader
											.fetchcomment(newslink,
													imei, Utils.FULL_COMMENT,
													settings, false);
									// Starts empty, so a response without "commentlst" falls
									// through to the empty view (code 2).
									JSONArray jArray = new JSONArray();
									try {
										jArray = resjson
												.getJSONArray("commentlst");
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (jArray.length() == 0) {
										msg.what = 2;
									} else {
										full_comment_lst = CommentItem
												.fromJson(jArray);
										msg.what = 0;
									}
								} catch (Exception e) {
									e.printStackTrace();
									// The return still runs the finally block, so code 3 is
									// delivered.
									msg.what = 3;
									return;
								} finally {
									handler.sendMessage(msg);
								}

							}
						}
					}).start();
		} else if (what == 1) { // next page comes from the already fetched list
			// No thread is needed because no network is used; the handler copies the page.
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private void initData() {
		pbLarge.setVisibility(View.VISIBLE);
		lstv.setVisibility(View.INVISIBLE);
		loadData(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture detector sees every touch first; a consumed gesture never reaches the views.
		if (gesturelistener.getGestureDetector().onTouchEvent(ev))
			return true;
		else {
			// the event is still dispatched, but reported as unhandled
			super.dispatchTouchEvent(ev);
			return false;
		}
	}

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
			// A right swipe closes the screen with the same exit animation as the back label.
			ViewCommentActivity.this.finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			return super.right();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		commentbuttonclick = false;
		// Also clears the adapter's static flag, which guards the adapter's own launches in the
		// same way.
		CommentAdapter.commentbuttonclick = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		commentbuttonclick = false;
		CommentAdapter.commentbuttonclick = false;
		// Keeps the soft keyboard hidden on return from the comment screen.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if ((requestCode == Utils.REQUEST_COMMENT || requestCode == Utils.REQUEST_REPLY)
				&& resultCode == Utils.COMMENT_SUCCEED) {
			try {
				// Tells the caller that a comment was posted and refetches so the new comment
				// appears.
				setResult(Utils.COMMENT_SUCCEED, sIntent);
				loadData(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
