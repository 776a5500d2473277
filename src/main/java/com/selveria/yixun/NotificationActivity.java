/*
 * Shows the user's notifications in a paged list that supports pull-to-refresh and load-more, and
 * closes on the cancel button or a leftward swipe. A refresh checks connectivity, then a worker
 * thread fetches the whole notification list from the server and posts a result code to the
 * handler; a load-more posts its code directly. The handler runs on the main thread and copies one
 * page at a time from notificationlst into newnotificationlst, which backs the adapter. offset
 * remembers how many pages are already shown.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationActivity extends Activity{

	
	private TextView cancel;
	
	private RelativeLayout lstlayout,pbLarge;
	
	private int width;
	
	private MyGestureListener gesturelistener;
	

	private SharedPreferences settings;
	
	private String imei;
	
	private AutoListView lstv;
	
	private Toast toast;

	private String uid="null";
	
	private String loginmethod="null";

	private Boolean islogin;
	
	private NotificationAdapter nadapter;
	
	
	/**
	 * Number of pages already copied into newnotificationlst; page n covers indexes pageSize*n up
	 * to pageSize*(n+1), clamped to the list size.
	 */
	private int offset;
	

	private ArrayList<NotificationItem> notificationlst,newnotificationlst;
	
	private Boolean networkconn;
	
	/**
	 * Time in milliseconds of the last server fetch; starting at 0 makes the first refresh always
	 * fetch.
	 */
	private Long updatetime=0L;
	

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 WindowManager wm = (WindowManager)getSystemService(this.WINDOW_SERVICE);
		 DisplayMetrics metrics = new DisplayMetrics();  
		 wm.getDefaultDisplay().getMetrics(metrics); 
		 width=metrics.widthPixels;
		 
		 toast = new Toast(getApplicationContext());
		 toast.setGravity(Gravity.CENTER, 0, 0);
		 toast.setDuration(Toast.LENGTH_SHORT);
		 
		 imei=Utils.getIMEI(this.getApplicationContext());
		 settings = this.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
	     loginmethod=settings.getString(Utils.LOG_IN_MET, "null");
		    // Stays the string "null" unless the stored login method matches one of the three
		    // services checked below.
		    uid="null";
		   islogin = settings.getBoolean(Utils.ISLOGIN, false);
		   if(loginmethod.equals(Utils.SINAWEIBO))
		   {
			   uid=settings.getString(Utils.SINA_UID,"");
			  
		   }
		   else if(loginmethod.equals(Utils.TENCENTWEIBO))
		   {
			   uid=settings.getString(Utils.TENCENTWEIBO_UID,"");
			   
		   }
		   else if(loginmethod.equals(Utils.RENREN))
		   {
			   uid=settings.getString(Utils.renren_UID,"");
		   }
		   
		 setContentView(R.layout.activity_notification);
		 
		 pbLarge=(RelativeLayout) findViewById(R.id.progress_bar);

		 lstlayout=(RelativeLayout) findViewById(R.id.lstlayout);
		 
		 cancel=(TextView) findViewById (R.id.cancelbutton);
		 cancel.setOnClickListener(new View.OnClickListener() {
					
				public void onClick(View v) {
					 finish();
			         overridePendingTransition(R.anim.stay, R.anim.out_to_left);
					
				}
			});
		 
		 
		 
		 lstv=(AutoListView) findViewById(R.id.lstv);
		 
		 
		 
		  gesturelistener=new MyGestureListener(this.getApplicationContext());
		  // A fifth of the screen width, e.g. 216 pixels on a screen 1080 pixels wide.
		  gesturelistener.setDistance(width/5);
		  
		  lstlayout.setLongClickable(true);
		  lstlayout.setClickable(true);
		  lstlayout.setOnTouchListener(gesturelistener);
		 
			if (lstv != null) {
				lstv.setOnRefreshListener(new AutoListView.OnRefreshListener() {
					// 下拉刷新
					public void onRefresh() {
						loadData(0);
					}
				});
				lstv.setOnLoadListener(new AutoListView.OnLoadListener() {
					// 点击加载更多
					public void onLoad() {
						loadData(1);
					}
				});

				
			}
		 
		 initData();
		 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 设置启动的时候遮盖Activity就不会弹出来
		NotificationAdapter.commentbuttonclick=false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	private void initData() {
		pbLarge.setVisibility(View.VISIBLE);
		lstv.setVisibility(View.INVISIBLE);

		loadData(0);

	}
	
	// 0 refreshes from the server, 1 shows the next page of the loaded list
	private void loadData(int what)
	{
		if(what==0)
		{
		// Connectivity is read on the calling thread before the worker starts; the worker only
		// reads the stored result.
		networkconn=Utils.checkconn(this.getApplicationContext());
		new Thread(new Runnable(){
			public void run()
            {
			   if(!networkconn)
			   {
				Message msg=handler.obtainMessage();
				//no network would be 5
				msg.what=5;
				handler.sendMessage(msg);
			   }
			   else if (networkconn)
			   {
				// A freshly obtained Message has what 0, so when the last fetch is newer than
				// UPDATE_GAP nothing is fetched and the handler re-pages the cached
				// notificationlst as a normal refresh.
				Message msg=handler.obtainMessage();
				try {
					if (System.currentTimeMillis() - updatetime > Utils.UPDATE_GAP) {
						JSONArray jArray = JsonReader.getnotification(islogin, uid,loginmethod,imei, true);
						if (jArray.length() == 0) {
							// no news would be 2
							msg.what = 2;
						} else {
							notificationlst = NotificationItem.fromJson(jArray);
							//pull down back 0
							msg.what = 0;
						}
						// Set only after a fetch that did not throw, so after a failed fetch the
						// next refresh can try again at once.
						updatetime = System.currentTimeMillis();//update the update time.
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					//server problem will be 3
					msg.what=3;
				} finally {
					handler.sendMessage(msg);
				}
			   }
            }
			
		}).start();
		} else if(what==1)
		{
			Message msg=handler.obtainMessage();
			//LOADMORE would be 1
			msg.what=1;
			handler.sendMessage(msg);
		}

	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
       
        	LayoutInflater inflater =NotificationActivity.this.getLayoutInflater();  
	     	View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));  
	     	TextView text = (TextView) layout.findViewById(R.id.textToShow);  
	               
	     	// The progress bar shown by initData is hidden whatever the result code.
	     	pbLarge.setVisibility(View.INVISIBLE);
	     	
	     	switch (msg.what)
	     	{
	     	case 0:
	     		lstv.setVisibility(View.VISIBLE);
	    		// A successful refresh resets the stored count of new notifications to zero.
	    		settings.edit().putInt(Utils.NUM_NOTIFICATION, 0).commit();
	    		System.out.println("!!!! Refrensing");
	    		
	    		
	    		offset=0;
	    		// The list is cleared instead of replaced, so the object given to the adapter's
	    		// constructor stays the one being filled on later refreshes.
	    		if(newnotificationlst==null)
	    		{
	    		newnotificationlst=new ArrayList<NotificationItem>();
	    		}
	    		else
	    		{
	    			newnotificationlst.clear();
	    		}
	    		// Copies the first page; e.g. with a page size of 10 and 25 notifications this
	    		// adds indexes 0 to 9.
	    		for(int i=Math.min(lstv.getPageSize()*offset,notificationlst.size());i<Math.min(lstv.getPageSize()*(offset+1),notificationlst.size());i++)
	    		{
	    			newnotificationlst.add(notificationlst.get(i));
	    		}
	    		//creat an adapter only once.
	    		if(nadapter==null)
	    		{
	    		nadapter = new NotificationAdapter(NotificationActivity.this.getApplicationContext(), newnotificationlst,NotificationActivity.this);
	    		}
	    		
	    		lstv.setAdapter(nadapter);
	    		lstv.onRefreshComplete();
	    		lstv.setResultSize(newnotificationlst.size());
	    		//after refresh we should increase the offset;
	    		offset++;
	    		nadapter.notifyDataSetChanged();
	    		break;
	    	
	     	case 1:
	     		lstv.setVisibility(View.VISIBLE);
	     		
	     		System.out.println("!!!! LOAD");
	     		
	     		lstv.onLoadComplete();
	     		
	     		// Counts the rows actually added. With page size 10 and 25 items, offset 2 adds
	     		// indexes 20 to 24 and passes 5; once offset runs past the end, both bounds equal
	     		// the list size and 0 is passed.
	     		int tmpcounter=0;
	     		for(int i=Math.min(lstv.getPageSize()*offset,notificationlst.size());i<Math.min(lstv.getPageSize()*(offset+1),notificationlst.size());i++)
	    		{
	    			
	    			newnotificationlst.add(notificationlst.get(i));
	    			tmpcounter++;
	    		}

	    		lstv.setResultSize(tmpcounter);
	    		offset++;
	    		
	    		nadapter.notifyDataSetChanged();
	    		break;
	     	case 2:
	    		text.setText(R.string.nonotification);  
	    		toast.setView(layout);  
	    		toast.show();
	    		lstv.setVisibility(View.INVISIBLE);
	    	    break;
	     	case 3:
	    		text.setText(R.string.serverfail);  
	    		toast.setView(layout);  
	    		toast.show();
	    		// Cases 3 and 5 show their message and pass the current adapter, which is still
	    		// null if no refresh has yet reached case 0, to onLoadFailed.
	    		lstv.onLoadFailed(nadapter);
	    	    break;
	     	case 5:
	    		text.setText(R.string.networkfail);  
	    		toast.setView(layout);  
	    		toast.show();
	    		lstv.onLoadFailed(nadapter);
	    	    break; 
	     	default:
	     		break;
	     	}
	    	
          
        }
    };
	
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // When the gesture detector consumes the event, child views never receive it; otherwise
	    // the event is dispatched normally, but false is returned either way.
	    if (gesturelistener.getGestureDetector().onTouchEvent(ev))
	    
	        return true;
	    super.dispatchTouchEvent(ev);
	    return false;
	}
	
	

	    private class MyGestureListener extends GestureListener {  
	    	  
	        public MyGestureListener(Context context) {  
	            super(context);  
	        }  
	  
	        /**
	         * A leftward swipe closes the screen with the same animation as the cancel button.
	         */
	        @Override  
	        public boolean left() {  
	        	finish();
		        overridePendingTransition(R.anim.stay, R.anim.out_to_left);
		        
	            return super.left();  
	        }  
	      
	        @Override  
	        public boolean right() {  
	            return super.right();  
	        }  
	      
	       
	    } 
	
	
}
