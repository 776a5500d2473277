/*
 * Shows a paged feed of activity items for the account named in the launching intent's extras.
 * onCreate reads the target uid, login method and isown flag, wires the list's refresh and
 * load-more callbacks to loadData, and pre-scales three bitmaps for the adapter. A refresh checks
 * connectivity, fetches the whole feed into friendlst on a worker thread, then posts a result code
 * to handler. Handler runs on the main thread and copies page-sized slices into newfriendlst, the
 * list the adapter shows. Load-more fetches nothing and only asks handler to append the next
 * slice, so it depends on an earlier successful refresh.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class FriendActivity extends Activity {

	private AutoListView lstv;
	/**
	 * Whole feed from the last fetch that returned items; null until then.
	 */
	private ArrayList<FriendItem> friendlst;
	/**
	 * Items shown so far, built page by page from friendlst.
	 */
	private ArrayList<FriendItem> newfriendlst;
	private Boolean islogin,networkconn;
	private TextView cancel,title;
	private String loginmethod = "null", uid = "null";
	/**
	 * offset counts pages already copied into newfriendlst; width is the screen width in pixels.
	 */
	private int offset,width;
	private Toast toast;
	private SharedPreferences settings;
	private RelativeLayout pbLarge,lstlayout;
	private String imei;
	private String targetuid = "null";
	private String targetloginmet= "null";
	
	private Bitmap profile_back,defhead,smalldefhead;
	Drawable drawable_profile_back;
	
	private Boolean isown = false;
	private Intent rIntent;
	private FriendAdapter fadapter;
	private MyGestureListener gesturelistener;
	private ImageView friendadd;
	/**
	 * Time in milliseconds of the last fetch that got an answer; 0 until then.
	 */
	private Long updatetime = 0L;
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imei = Utils.getIMEI(getApplicationContext());
 		
		String TAG = "freindact";
		
		rIntent = getIntent();
		Bundle b = rIntent.getExtras();
		// The launching intent must carry extras with uid, loginmethod and isown, or this line
		// throws on a null Bundle.
		targetuid = b.getString("uid");
		targetloginmet = b.getString("loginmethod");
		isown = b.getBoolean("isown");

		Log.e(TAG, targetuid);
		Log.e(TAG, targetloginmet);
		Log.e(TAG, isown.toString());
		
		setContentView(R.layout.activity_friend);

		lstlayout = (RelativeLayout) findViewById(R.id.lstlayout);
		
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		
		title = (TextView) findViewById(R.id.title);
		if (isown) {
			title.setText(getString(R.string.personalact));
		} else {
			title.setText(getString(R.string.friendact));
		}
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		loginmethod = settings.getString(Utils.LOG_IN_MET, "null");
		uid = "null";
		islogin = settings.getBoolean(Utils.ISLOGIN, false);
		// uid stays the string "null" unless the stored login method is one of these three
		// services; handler compares it with targetuid.
		if (loginmethod.equals(Utils.SINAWEIBO)) {
			uid = settings.getString(Utils.SINA_UID, "");
		} else if (loginmethod.equals(Utils.TENCENTWEIBO)) {
			uid = settings.getString(Utils.TENCENTWEIBO_UID, "");
		} else if (loginmethod.equals(Utils.RENREN)) {
			uid = settings.getString(Utils.renren_UID, "");
		}
		pbLarge = (RelativeLayout) findViewById(R.id.progress_bar);
		cancel = (TextView) findViewById(R.id.cancelbutton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
		});
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		lstv = (AutoListView) findViewById(R.id.lstv);

		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must cover a fifth of the screen width, e.g. 216 px on a 1080 px screen.
		gesturelistener.setDistance(width/5);

		lstlayout.setLongClickable(true);
		lstlayout.setClickable(true);
		lstlayout.setOnTouchListener(gesturelistener);

		friendadd = (ImageView) findViewById(R.id.friendadd);
		friendadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(FriendActivity.this, FriendAddActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.stay);
			}
		});
		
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

		// Sized from the screen width so the adapter gets images already fitted to this screen.
		profile_back = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.profile_background), width, (int) (FriendAdapter.profilebackheightcoff * width), false);
		drawable_profile_back = new BitmapDrawable(getResources(), profile_back);
		
		defhead =  Bitmap.createScaledBitmap(
			    BitmapFactory.decodeResource(getResources(), R.drawable.def_head),
			    (int) (FriendAdapter.headwidthcoff * width), (int) (FriendAdapter.headwidthcoff * width), false);
		
		smalldefhead =  Bitmap.createScaledBitmap(
			    BitmapFactory.decodeResource(getResources(), R.drawable.def_head),
			    (int) (FriendAdapter.widthcoff * width), (int) (FriendAdapter.widthcoff * width), false);
		
		initData();
		
	}

	private void initData() {
		lstv.setVisibility(View.INVISIBLE);
		pbLarge.setVisibility(View.VISIBLE);
		loadData(0);
	}

	private void loadData(int what) {
		if (what == 0) {
			// Connectivity is sampled on the main thread before the worker starts; the worker only
			// reads the result.
			networkconn = Utils.checkconn(getApplicationContext());
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (networkconn == false) {
						Message msg = handler.obtainMessage();
						msg.what = 5;
						handler.sendMessage(msg);
					} else if (networkconn == true) {

						// obtainMessage leaves what at 0, so when the fetch is skipped (recent
						// update and at least two cached items) handler just rebuilds the first
						// page from friendlst.
						Message msg = handler.obtainMessage();
						try {
							if (System.currentTimeMillis() - updatetime > Utils.UPDATE_GAP || friendlst.size() < 2) {
								JSONArray jArray = JsonReader.friendact(targetuid,targetloginmet,isown,settings,imei);
								// An empty array is reported like a server failure, and updatetime
								// is still advanced.
								if (jArray.length() == 0) {
									msg.what = 3;
								} else {
									friendlst = FriendItem.fromJson(jArray);
									msg.what = 0;
								}
								updatetime = System.currentTimeMillis();
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.what = 3;
						} finally {
							// Sent in every case, including after an exception, so handler always
							// gets a result code.
							handler.sendMessage(msg);
						}
					}
				}
			}).start();
		} else if (what == 1) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every result hides the full-screen progress bar shown by initData.
			pbLarge.setVisibility(View.INVISIBLE);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
			TextView text = (TextView) layout.findViewById(R.id.textToShow);
			switch (msg.what) {
			case 0:
				lstv.setVisibility(View.VISIBLE);
				// Only when the target is the logged-in user on the same service, outside the
				// personal view, is the stored count compared: stored 5 and fetched 8 toasts 3 new
				// items, then saves 8. With no stored count the default is 1.
				if (!uid.equals("null")&&uid.equalsIgnoreCase(targetuid)
					&&loginmethod.equalsIgnoreCase(targetloginmet) && islogin && !isown) {
					int oldactnum = settings.getInt(Utils.NUM_FRIEND_ACT, 1);
					if (friendlst.size() > oldactnum) {
						int addact = friendlst.size() - oldactnum;
						text.setText("新加载"+addact+"条动态");
						toast.setView(layout);
						toast.show();
					}
					settings.edit().putInt(Utils.NUM_FRIEND_ACT, friendlst.size()).commit();
				}
				// A one-item feed gets a no-activity notice; a list this short is also refetched
				// on every refresh.
				if(friendlst.size() == 1){
					text.setText(R.string.noact);
					toast.setView(layout);
					toast.show();
				}
				System.out.println("!!!! Refrensing");
				offset = 0;
				// Cleared in place rather than replaced, so it stays the object that was passed to
				// the adapter when it was made.
				if (newfriendlst == null) {
					newfriendlst = new ArrayList<FriendItem>();
				} else {
					newfriendlst.clear();
				}
				// Copies the first page: with page size 10 and 23 items, indices 0 to 9; min keeps
				// both bounds inside the list.
				for(int i = Math.min(lstv.getPageSize() * offset, friendlst.size()); 
					i < Math.min(lstv.getPageSize() * (offset + 1),friendlst.size()); 
					i ++){
					newfriendlst.add(friendlst.get(i));
				}
				// Made only once; onActivityResult sets it to null to force a new one.
				if(fadapter == null){
					fadapter = new FriendAdapter(getApplicationContext(), newfriendlst,FriendActivity.this,defhead,drawable_profile_back,smalldefhead,isown);
				}
				lstv.setAdapter(fadapter);
				lstv.onRefreshComplete();
				lstv.setResultSize(newfriendlst.size());
				offset ++;
				fadapter.notifyDataSetChanged();
				break;
			case 1:
				lstv.setVisibility(View.VISIBLE);
				System.out.println("!!!! LOAD");
				lstv.onLoadComplete();
				int tmpcounter = 0;
				// Appends the page at offset: with page size 10 and 23 items, the first load
				// copies 10 to 19, the second 20 to 22 (tmpcounter 3), and later loads copy none.
				for(int i = Math.min(lstv.getPageSize() * offset, friendlst.size()); 
						i < Math.min(lstv.getPageSize() * (offset + 1),friendlst.size()); 
						i ++){
						newfriendlst.add(friendlst.get(i));
						tmpcounter ++;
				}
				lstv.setResultSize(tmpcounter);
				offset ++;
				fadapter.notifyDataSetChanged();
				break;
			case 3:
				text.setText(R.string.serverfail);
				toast.setView(layout);
				toast.show();
				// fadapter may still be null here if no refresh has succeeded yet.
				lstv.onLoadFailed(fadapter);
				break;
			case 5:
				text.setText(R.string.networkfail);
				toast.setView(layout);
				toast.show();
				lstv.onLoadFailed(fadapter);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter was given these bitmaps, so they are recycled only once the screen is gone.
		if(profile_back!= null){
			profile_back.recycle();
			profile_back = null;
		}
		if(defhead!= null){
			defhead.recycle();
			defhead = null;
		}
		if(smalldefhead!= null){
			smalldefhead.recycle();
			smalldefhead = null;
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A gesture the detector consumes never reaches the views; otherwise normal dispatch runs,
		// but false is returned whatever it reports.
		if (gesturelistener.getGestureDetector().onTouchEvent(ev)) {
			return true;
		} else {
			super.dispatchTouchEvent(ev);
		}
		return false;
	}
	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Resets a static flag shared with FriendAdapter each time this screen returns to the
		// front.
		FriendAdapter.commentbuttonclick = false;
		// 设置软件盘在登录后不弹出
		FriendActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
	}
	@SuppressLint("InlinedApi") @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FriendAdapter.commentbuttonclick = false;
		// 设置软件盘在登录后不弹出
		FriendActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if(resultCode == Utils.LOG_IN_SUCCEED){
			if (requestCode == Utils.REQUEST_LOGIN) {
				// FriendAdapter reads the user once: a new one acts as the user just logged in.
				fadapter = null;
				// The refresh still honors the update gap, so the new adapter may be built from
				// the cached feed instead of a new fetch.
				initData();
			}
	     }
	 }

	/**
	 * Swiping right closes the screen with the same slide-out animation as the cancel button; left
	 * swipes keep the base behavior.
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
			FriendActivity.this.finish();
			FriendActivity.this.overridePendingTransition(R.anim.stay,
					R.anim.out_to_right);
			return super.right();
		}

	}
}
