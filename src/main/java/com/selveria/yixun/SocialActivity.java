/*
 * Shows the follow list or the fan list of the user named in the launching intent, with two tabs
 * to switch between them and a count shown for each. loadData fetches both lists on a worker
 * thread, caches them, and posts a result code to handler. The handler runs on the main thread and
 * copies pages of the current tab's full list into the list the adapter displays. A refresh always
 * restarts at the first page, while a load-more only appends the next page from the cached list
 * and makes no network call. A second handler lets the adapter adjust the follow count while the
 * viewer is looking at their own lists.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SocialActivity extends Activity {

	/**
	 * Connectivity as last checked by loadData(0); its worker thread reads it to choose between
	 * posting code 5 and fetching.
	 */
	private Boolean networkconn;
	private AutoListView lstv = null;
	private SocialAdapter socialadapter = null;
	/**
	 * The rows handed to the adapter, which are the first offset pages of full_social_lst. Once
	 * created, it is cleared and refilled in place and never replaced.
	 */
	private ArrayList<SocialItem> new_social_lst;
	/**
	 * The whole list of the current tab, pointing at either followlst or fanlst; the worker thread
	 * sets it before posting code 0.
	 */
	private ArrayList<SocialItem> full_social_lst;
	/**
	 * Number of pages already copied into new_social_lst, which is also the index of the page the
	 * next load-more copies.
	 */
	private int offset; 
	private Intent rIntent; 
	private SharedPreferences settings;
	private TextView back;
	private MyGestureListener gesturelistener;
	private Bitmap smalldefhead;
	private RelativeLayout pbLarge,lstlayout;
	private int width; 
	private Toast toast;
	private RelativeLayout fanlayout,followlayout;
	private TextView fannumview,follownumview;
	/**
	 * Either FOLLOWTAB or FANTAB; onCreate overwrites it from the intent extra, and the tab clicks
	 * overwrite it too.
	 */
	private int tabnum=SocialAdapter.FOLLOWTAB;
	private TextView title,fantxt,followtxt;
	/**
	 * Lists from the last fetch; they are reused without network access while the cache is fresh.
	 */
	private ArrayList<SocialItem> followlst=new ArrayList<SocialItem>();
	private ArrayList<SocialItem> fanlst=new ArrayList<SocialItem>();
	private int numfollows=0,numfans=0;  
    /**
     * uid and loginmethod name the user whose lists are shown, while requestuid and
     * requestloginmethod name the logged-in viewer read from preferences. When both pairs match,
     * ignoring case, the viewer is looking at their own lists.
     */
    private String uid="null";   
    private String loginmethod="null"; 
    private String requestloginmethod="null"; 
    private String requestuid="null"; 
    /**
     * Time in milliseconds of the last completed fetch. Starting at 0 means the first freshness
     * check measures the time since the epoch, so the first load fetches.
     */
    private Long updatetime=0L;
    
	/**
	 * Receives INC_FOLLOW and DEC_FOLLOW from the adapter, which gets this handler when case 0
	 * builds it. The follow count changes only when the viewer is on their own lists; otherwise
	 * these messages are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler updatehandler=new Handler() 
	{
		@Override
		public void handleMessage(Message msg) { 
        	if(requestloginmethod.equalsIgnoreCase(loginmethod) && requestuid.equalsIgnoreCase(uid) && follownumview!=null)
        	{
				if(msg.what == SocialAdapter.INC_FOLLOW)
				{
					numfollows++;
				}
				else if(msg.what == SocialAdapter.DEC_FOLLOW)
				{
					// The count is floored at 0, so a DEC_FOLLOW arriving when the count is 0
					// still shows 0.
					numfollows--;
					if(numfollows<0) numfollows=0;
				}
				follownumview.setText(Utils.num2str(numfollows));
        	}			    		
	    }
	};
	
	/**
	 * Runs on the main thread and turns the worker's result code into UI changes: 0 shows the
	 * first page, 1 appends the next page, 2 reports an empty tab, 3 a failed fetch, and 5 no
	 * network. Every message hides the progress bar first.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler= new Handler()
	{
		@Override
		public void handleMessage(Message msg) { 
			LayoutInflater inflater = getLayoutInflater();
			View mytoast_layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
			TextView mytoast = (TextView) mytoast_layout.findViewById(R.id.textToShow);
			pbLarge.setVisibility(View.INVISIBLE);
			switch(msg.what){
				case 0://refresh success
				{
	    			lstv.setVisibility(View.VISIBLE);
	    			fannumview.setText(Utils.num2str(numfans));
	    			follownumview.setText(Utils.num2str(numfollows));
	    			// A refresh restarts paging. For example, with a page size of 20 and 45 items,
	    			// this copies items 0 to 19 and leaves offset at 1.
	    			offset=0;        

	    			if(new_social_lst==null) new_social_lst=new ArrayList<SocialItem>();
	    			else new_social_lst.clear();
					for(int i=Math.min(lstv.getPageSize()*offset, full_social_lst.size());i<Math.min(lstv.getPageSize()*(offset+1),full_social_lst.size());i++){
						new_social_lst.add(full_social_lst.get(i));
					}
    				// The adapter is built only on the first successful refresh, or after
    				// onActivityResult drops it; later refreshes reuse it and just notify it.
    				if(socialadapter==null){
    					socialadapter=new SocialAdapter(getApplicationContext(),new_social_lst,SocialActivity.this,smalldefhead,updatehandler);
    				    lstv.setAdapter(socialadapter);
    				}
    				lstv.onRefreshComplete();
    				lstv.setResultSize(new_social_lst.size());
    				offset++;  	
					socialadapter.notifyDataSetChanged();
    				break;
				}
				case 1://load more success
					lstv.setVisibility(View.VISIBLE);
					lstv.onLoadComplete();
					int tmpcounter=0;
					// Appends the next page without fetching. Continuing the example, the second
					// load copies items 20 to 39, the third copies 40 to 44 and reports 5, and a
					// fourth finds both bounds clamped to 45 and reports 0. This relies on case 0
					// having created new_social_lst and socialadapter.
					for(int i=Math.min(lstv.getPageSize()*offset, full_social_lst.size());i<Math.min(lstv.getPageSize()*(offset+1),full_social_lst.size());i++){
						new_social_lst.add(full_social_lst.get(i));
		                tmpcounter++;
					}
					lstv.setResultSize(tmpcounter);

					offset++;  					
					socialadapter.notifyDataSetChanged();
    				break;
				case 2://result size=0
					// The other tab's count may well not be 0.
					fannumview.setText(Utils.num2str(numfans));
					follownumview.setText(Utils.num2str(numfollows));
					if(tabnum==SocialAdapter.FOLLOWTAB)mytoast.setText(R.string.nofollow);
					else if(tabnum==SocialAdapter.FANTAB)mytoast.setText(R.string.nofans);
					toast.setView(mytoast_layout);
					toast.show();			
					// For empty, failed and offline results, the list is hidden and only the
					// counts and the toast remain.
					lstv.setVisibility(View.INVISIBLE);
    				break;
				case 3://connection fail
					mytoast.setText(R.string.serverfail);
					toast.setView(mytoast_layout);
					toast.show();
					lstv.setVisibility(View.INVISIBLE);
					break;	
				case 5: 
					mytoast.setText(R.string.networkfail);
					toast.setView(mytoast_layout);
					toast.show();
					lstv.setVisibility(View.INVISIBLE);
					break; 
				default:
					break;
			}
		}
	};


	
	
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);     
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);  
        toast.setDuration(Toast.LENGTH_SHORT);   
        
        // The viewer's uid is read from the preference key for the login method in use; any other
        // method leaves requestuid as "null".
        settings=getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE); 
        requestloginmethod=settings.getString(Utils.LOG_IN_MET, "null");  
        if(requestloginmethod.equals(Utils.SINAWEIBO))
        {        	
            requestuid=settings.getString(Utils.SINA_UID, "null");        
        }
        else if(requestloginmethod.equals(Utils.TENCENTWEIBO))
        {
            requestuid=settings.getString(Utils.TENCENTWEIBO_UID, "null"); 
        }
        else if(requestloginmethod.equals(Utils.RENREN))
        {
            requestuid=settings.getString(Utils.renren_UID, "null"); 
        }
        
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE); 
        DisplayMetrics metrics = new DisplayMetrics();
 	    wm.getDefaultDisplay().getMetrics(metrics);
        width=metrics.widthPixels;   
        
        // The default avatar is scaled once to a square of FriendAdapter.widthcoff times the
        // screen width, then passed to the adapter.
        smalldefhead=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.def_head),(int)(FriendAdapter.widthcoff*width),(int)(FriendAdapter.widthcoff*width),false);
        gesturelistener= new MyGestureListener(getApplicationContext());
    	// The gesture distance is set to a fifth of the screen width, for example 216 pixels on a
    	// 1080-pixel screen.
    	gesturelistener.setDistance(width/5); 

    	rIntent = getIntent(); 	
    	// The launching intent must carry extras. uid and loginmethod choose whose lists load, and
    	// tabnum chooses the first tab; a missing tabnum reads as 0.
    	Bundle bundle=rIntent.getExtras();
    	uid=bundle.getString("uid");
    	loginmethod=bundle.getString("loginmethod");    
    	tabnum=bundle.getInt("tabnum"); 
    	
    	networkconn = Utils.checkconn(getApplicationContext()); 
        
    	lstv=(AutoListView)findViewById(R.id.lstv); 
    	lstlayout=(RelativeLayout)findViewById(R.id.lstlayout);
    	lstlayout.setLongClickable(true);
    	lstlayout.setClickable(true);
    	lstlayout.setOnTouchListener(gesturelistener);
        back=(TextView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
		        overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
		});   
        
        pbLarge=(RelativeLayout)findViewById(R.id.progress_bar);
        fanlayout=(RelativeLayout)findViewById(R.id.fanlayout);
        followlayout=(RelativeLayout)findViewById(R.id.followlayout);
        fannumview=(TextView)findViewById(R.id.fannum);fannumview.setText("0");
        follownumview=(TextView)findViewById(R.id.follownum);follownumview.setText("0");
        fantxt=(TextView)findViewById(R.id.fantxt);
        followtxt=(TextView)findViewById(R.id.followtxt);
        
        title=(TextView)findViewById(R.id.title);
        if(requestloginmethod.equalsIgnoreCase(loginmethod) && requestuid.equalsIgnoreCase(uid))
        {
            title.setText(R.string.myfriend);
        }
        else
        {
            title.setText(R.string.hisfriend);
        }
        if (lstv != null) {     	
			// Pull-to-refresh reloads through the cache check, while reaching the end only appends
			// the next cached page.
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
        if(tabnum==SocialAdapter.FANTAB){
        	fantxt.setTextColor(this.getResources().getColor(R.drawable.purple));
        	fannumview.setTextColor(this.getResources().getColor(R.drawable.purple));
        	followtxt.setTextColor(this.getResources().getColor(R.drawable.black));
        	follownumview.setTextColor(this.getResources().getColor(R.drawable.black));
        }else if(tabnum==SocialAdapter.FOLLOWTAB)
        {
        	fantxt.setTextColor(this.getResources().getColor(R.drawable.black));
        	fannumview.setTextColor(this.getResources().getColor(R.drawable.black));
        	followtxt.setTextColor(this.getResources().getColor(R.drawable.purple));
        	follownumview.setTextColor(this.getResources().getColor(R.drawable.purple));        	
        }
        
        // Switching tabs clears the shown rows and reloads; within the cache window, this just
        // reads the other cached list.
        fanlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabnum=SocialAdapter.FANTAB;
				initData();
            	fantxt.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.purple));
            	fannumview.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.purple));
            	followtxt.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.black));
            	follownumview.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.black));	
			}
        });  
        followlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabnum=SocialAdapter.FOLLOWTAB;
				initData();
            	fantxt.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.black));
            	fannumview.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.black));
            	followtxt.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.purple));
            	follownumview.setTextColor(SocialActivity.this.getResources().getColor(R.drawable.purple));            	
			}
        });      
        initData();       
   }
     
	/**
	 * A rightward swipe closes the screen with the same slide-out animation as the back button,
	 * while a leftward swipe adds nothing.
	 */
	private class MyGestureListener extends GestureListener{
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
	        overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			return super.right();
		}
 	}
	
	/**
	 * For 0, checks connectivity on the calling thread, then fetches or reuses the lists on a new
	 * thread and posts the result code from finally. For 1, posts message 1 directly, so paging
	 * stays on the cached list.
	 */
	private void loadData(int what) {	
		if(what==0){    
			networkconn = Utils.checkconn(getApplicationContext());
			new Thread(new Runnable() {	
				@Override
				public void run() {					 
					if(networkconn==false){
						Message msg = handler.obtainMessage();
					    msg.what = 5;
					    handler.sendMessage(msg);
					}
					else if(networkconn==true){
						Message msg = handler.obtainMessage();
						try{						
						 // Fetches both lists when the cache is older than Utils.UPDATE_GAP or the
						 // shared statechange flag is set, so the counts for both tabs come from
						 // one fetch.
						 if(System.currentTimeMillis()-updatetime>Utils.UPDATE_GAP || SocialAdapter.statechange)
						 {
							followlst=SocialItem.fromJson(
									JsonReader.fetchfollow(uid,loginmethod,settings));//获取关注列表
							fanlst=SocialItem.fromJson(
									JsonReader.fetchfan(uid,loginmethod,settings));//获取粉丝列表
							
							numfollows=followlst.size();
							numfans=fanlst.size(); 							
							if(tabnum==SocialAdapter.FOLLOWTAB)
							{
								if(followlst.size()==0)msg.what=2;
								else
								{
									full_social_lst=followlst;
									msg.what=0;
								}
							}
							else if(tabnum==SocialAdapter.FANTAB)
							{
								if(fanlst.size()==0)msg.what=2;
								else
								{
									full_social_lst=fanlst;
									msg.what=0;  
								}
							}   
							// The fetch time and the flag are reset only after both fetches
							// succeed, so after an exception the next load tries again.
							updatetime=System.currentTimeMillis();
							SocialAdapter.statechange=false;
						 }
						 else{
							if(tabnum==SocialAdapter.FOLLOWTAB)
							{
								if(followlst.size()==0)msg.what=2;
								else
								{
									full_social_lst=followlst;
									msg.what=0;
								}
							}
							else if(tabnum==SocialAdapter.FANTAB)
							{
								if(fanlst.size()==0)msg.what=2;
								else
								{
									full_social_lst=fanlst;
									msg.what=0;  
								}
							}  
						 }
					} 
					catch (Exception e) {
						e.printStackTrace();
						msg.what=3;
					}  
					finally{
	                     handler.sendMessage(msg);
					}
					}
				}
			}).start(); 
			}
			else if(what==1){
				Message msg = handler.obtainMessage();
				msg.what=1;
                handler.sendMessage(msg);
		}
	}
	
	/**
	 * Empties the shown rows and hides the list before a reload. It shows the progress bar only
	 * when the same freshness check as in loadData means a fetch will happen, and the handler
	 * hides the bar again on any result.
	 */
	private void initData(){
		if(new_social_lst!=null){
			new_social_lst.clear();
			if(socialadapter!=null)socialadapter.notifyDataSetChanged();
		}
		lstv.setVisibility(View.INVISIBLE);

		if(System.currentTimeMillis()-updatetime>Utils.UPDATE_GAP || SocialAdapter.statechange)
		{
			pbLarge.setVisibility(View.VISIBLE);	
		}
		loadData(0);			
	}
	
	/**
	 * Touches that the gesture detector consumes never reach the views, so a recognised swipe does
	 * not also act on a row. Other touches dispatch normally, and false is returned whatever the
	 * views did.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
	   boolean result;			
	   if (gesturelistener.getGestureDetector().onTouchEvent(ev)) 
	   {
	      result = true;
	   }
	   else 
	   {
	      super.dispatchTouchEvent(ev); 
	      result = false;
	   }
	   return result; 
	}
  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// After a login screen returns, the lists reload for a viewer who may have changed. The
		// worker's result is handled on this main thread only after this method returns, so case 0
		// sees the adapter set to null below and builds a new one.
		if(requestCode==Utils.REQUEST_LOGIN){
			initData();
			// SocialAdapter reads the user once: a new one acts as the user just logged in.
			socialadapter=null;
		}
	}
			
}
