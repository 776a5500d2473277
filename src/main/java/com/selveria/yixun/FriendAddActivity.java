/*
 * Searches for friends by the text typed in the filter box and pages the results into an
 * AutoListView. A tap on the search icon, or the keyboard's search, done or Enter key, calls
 * initData, which shows the progress bar and calls loadData(0). loadData(0) fetches on a
 * background thread and posts a status code to handler on the main thread, which shows a toast for
 * failures or fills the first page. Pull-to-refresh repeats loadData(0), and load-more posts code
 * 1, which appends the next page from full_social_lst using offset. A rightward swipe closes the
 * screen.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class FriendAddActivity extends Activity {
	private AutoListView lstv = null;
	private SocialAdapter socialadapter = null;
	private SharedPreferences settings;
	/**
	 * Set by initData and cleared at the start of every handler message, so a second search is
	 * ignored until the pending one reports back.
	 */
	private Boolean inprogress = false;
	private ImageView refresh;
	/**
	 * Filled in onCreate from the saved login method; requestuid stays "null" when the method
	 * matches none of the three checked ones.
	 */
	private String requestloginmethod = "null", requestuid = "null";
	/**
	 * Time in ms of the last server fetch; together with lastquery it decides whether loadData(0)
	 * asks the server again.
	 */
	private Long updatetime = 0L;
	private ClearEditText mClearEditText;
	private String lastquery="";
	/**
	 * offset counts the pages already copied into new_social_lst; width is the screen width in
	 * pixels.
	 */
	private int offset,width;
	private RelativeLayout lstlayout;
	/**
	 * Full result of the last fetch; new_social_lst holds only the pages shown so far and is the
	 * list the adapter displays.
	 */
	private ArrayList<SocialItem> full_social_lst;
	private ArrayList<SocialItem> new_social_lst;
	private MyGestureListener gesturelistener;
	private Toast toast;
	private Bitmap smalldefhead;
	private TextView back,title;
	private RelativeLayout pbLarge;
	private Boolean networkconn;

	@SuppressLint("HandlerLeak")
	private Handler updatehandler = new Handler() {
		public void handleMessage(Message msg) {
			return;
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			inprogress = false;
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
			TextView text = (TextView) layout.findViewById(R.id.textToShow);
			pbLarge.setVisibility(View.INVISIBLE);
			// Codes: 0 first page, 1 next page, 2 empty result, 3 fetch error, 5 no network. Each
			// failure code hides the list and shows the centered toast.
			switch (msg.what) {
			case 2:
				text.setText(R.string.notfoundfriend);
				toast.setView(layout);
				toast.show();
				lstv.setVisibility(View.INVISIBLE);
				break;
			case 3:
				text.setText(R.string.serverfail);
				toast.setView(layout);
				toast.show();
				lstv.setVisibility(View.INVISIBLE);
				break;
			case 5:
				text.setText(R.string.networkfail);
				toast.setView(layout);
				toast.show();
				lstv.setVisibility(View.INVISIBLE);
				break;	
			case 0:
				lstv.setVisibility(View.VISIBLE);
				// Paging restarts here: with a page size of 10 and 25 results, indices 0-9 are
				// copied and offset becomes 1.
				offset=0;
				if(new_social_lst==null){
					new_social_lst = new ArrayList<SocialItem>();
				}
				else{
					new_social_lst.clear();
				}			
				for (int i = Math.min(lstv.getPageSize() * offset,full_social_lst.size());i < Math.min(lstv.getPageSize() * (offset + 1),full_social_lst.size()); i++) {
					new_social_lst.add(full_social_lst.get(i));
				}
				// The adapter is made once and keeps this same list object, which is why the list
				// is cleared above rather than replaced.
				if(socialadapter==null)
				{
					socialadapter = new SocialAdapter(getApplicationContext(), new_social_lst, FriendAddActivity.this,smalldefhead,updatehandler);
				}
				lstv.setAdapter(socialadapter);
				lstv.onRefreshComplete();
				lstv.setResultSize(new_social_lst.size());
				offset++;
			    socialadapter.notifyDataSetChanged();
				break;
			case 1:
				lstv.setVisibility(View.VISIBLE);
				lstv.onLoadComplete();
				int newactualsize=0;
				// Each load-more copies the next slice. With a page size of 10 and 25 results,
				// offsets 1 and 2 copy 10-19 and 20-24 (result size 5); a later load copies
				// nothing and reports 0.
				for (int i = Math.min(lstv.getPageSize() * offset,full_social_lst.size());i < Math.min(lstv.getPageSize() * (offset + 1),full_social_lst.size()); i++) {
					new_social_lst.add(full_social_lst.get(i));
					newactualsize++;
				}
				lstv.setResultSize(newactualsize);
				offset++;
			    socialadapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendadd);
		// One Toast is reused for every message, with its view swapped for each one.
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		requestloginmethod = settings.getString(Utils.LOG_IN_MET, "null");
		if (requestloginmethod.equals(Utils.SINAWEIBO)) {
			requestuid = settings.getString(Utils.SINA_UID, "null");
		} else if (requestloginmethod.equals(Utils.TENCENTWEIBO)) {
			requestuid = settings.getString(Utils.TENCENTWEIBO_UID, "null");
		} else if (requestloginmethod.equals(Utils.RENREN)) {
			requestuid = settings.getString(Utils.renren_UID, "null");
		}
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		// The default avatar is scaled once to a square of FriendAdapter.widthcoff times the
		// screen width and shared with the adapter.
		smalldefhead = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.def_head),(int) (FriendAdapter.widthcoff * width), (int)(FriendAdapter.widthcoff * width),false);
		
		//set gesture listener stuff here
		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must cover a fifth of the screen width, e.g. 216 px on a 1080 px screen.
		gesturelistener.setDistance(width/5);
		//check if the network is available to fetch new list
		networkconn=Utils.checkconn(getApplicationContext());
		
		// set the listview
		lstv = (AutoListView) findViewById(R.id.lstv);
		lstlayout=(RelativeLayout)findViewById(R.id.lstlayout);
		lstlayout.setLongClickable(true);
		lstlayout.setClickable(true);
		lstlayout.setOnTouchListener(gesturelistener);
		
		//set the back button stuff
		back=(TextView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
		});
		//set the progressbar
		pbLarge=(RelativeLayout)findViewById(R.id.progress_bar);
		//set the title	
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.friendadd);
		// register listeners for the pull-to-refresh and load-more events
		if (lstv != null) {
			lstv.setOnRefreshListener(new AutoListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh re-runs the search with whatever text is in the box now.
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
		
		//set the refresh stuff
		refresh=(ImageView)findViewById(R.id.search);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		mClearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {		   		 
       		@Override    
       		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
       			// Accepts the keyboard's search or done action, or a hardware Enter key-down; any
       			// other action returns false so default handling still runs.
       			if (actionId == EditorInfo.IME_ACTION_SEARCH ||    
       					actionId == EditorInfo.IME_ACTION_DONE ||    
       					(event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && KeyEvent.ACTION_DOWN == event.getAction())) { 
       				initData();
       				return true;   
       			}   
       			return false;   
       		}   
       	});
	}
	
	// 0 queries the server for the first page, 1 shows the next page of the current result
	private void loadData(int event) {
		// Read on the main thread and captured as final, so the worker thread uses the text as it
		// was at the call.
		final String querystr = mClearEditText.getText().toString();
		if (event == 0) {
			// Connectivity is checked again on every fetch, not just once in onCreate.
			networkconn=Utils.checkconn(getApplicationContext());
			// fetch data
			new Thread(new Runnable() {
				public void run() {
					if(!networkconn){
						Message msg = handler.obtainMessage();
						msg.what =5;
						handler.sendMessage(msg);
					}
					else{
						if (networkconn) {
							// Message.what starts at 0. So when the query equals lastquery
							// (ignoring case) and less than UPDATE_GAP has passed, no request is
							// made and the handler re-shows page one of the cached list.
							Message msg = handler.obtainMessage();
							try {
								JSONArray jArray = new JSONArray();
								if((System.currentTimeMillis()-updatetime)>Utils.UPDATE_GAP||(!querystr.equalsIgnoreCase(lastquery))){
									jArray = JsonReader.queryfriend(requestuid, requestloginmethod,querystr);
									if(jArray.length()==0){
										msg.what = 2;
									}
									else{
										msg.what = 0;
									}
									// These three fields are written on the worker thread before
									// the message is sent, and the handler reads full_social_lst
									// afterwards.
									full_social_lst = SocialItem.fromJson(jArray);
									updatetime=System.currentTimeMillis();	
									lastquery=querystr;
								}
								
							} catch (Exception ex) {
								ex.printStackTrace();
								// Any exception from the request or parsing becomes code 3; the
								// finally block posts exactly one message per fetch, which also
								// clears inprogress.
								msg.what = 3;
							} finally {
								handler.sendMessage(msg);
							}
						} 					
					}
				}
			}).start();
		} else if (event == 1) {
			// Load-more makes no request, because the next page already sits in full_social_lst.
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	// start a friend search for the entered text
	private void initData() {
		String querystr = mClearEditText.getText().toString();		
		// Ignored while a search is pending or when the box is empty.
		if (inprogress) {
			return;
		}
		if(querystr.length()==0){
			return;
		}
		else{
		inprogress = true;
		// Empties the shown list at once, so old results are not visible during the new search.
		if(new_social_lst!=null){
			new_social_lst.clear();
			if(socialadapter!=null){
				socialadapter.notifyDataSetChanged();
			}	
		}
		pbLarge.setVisibility(View.VISIBLE);
		lstv.setVisibility(View.INVISIBLE);
		loadData(0);
		}
	}

	//this is for setting gesture detection 
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the gesture detector consumes an event, no view receives it. Otherwise the event is
		// passed on, but false is returned even if a view handled it.
		if ((gesturelistener.getGestureDetector().onTouchEvent(ev))) {
			return true;
		} else {
			super.dispatchTouchEvent(ev);
			return false;
		}
	}
	/**
	 * Swiping right closes the screen with the same slide-out animation as the back button;
	 * swiping left keeps the base behaviour.
	 */
	private class MyGestureListener extends GestureListener {
		public MyGestureListener(Context context) {
			super(context);
		}
		public boolean left() {
			return super.left();
		}

		public boolean right() {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			return super.right();
		}
	}
}
