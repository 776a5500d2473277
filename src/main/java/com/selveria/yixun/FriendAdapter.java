/*
 * Binds a friend page list: a header row with a user's profile, counts and follow button, and
 * comment rows that show a news link, the commenter, like and reply buttons and how long ago the
 * comment was made. getView picks one of three layouts through getItemViewType, fills a
 * ViewHolder, and wires click listeners that open other activities. Images pass through three
 * tiers keyed by a size prefix plus the URL: the in-memory maps, then PictureDatabase, then a
 * DownloadImageTask whose bitmap is shown only if the target view's tag still holds that key. Like
 * and follow requests run on plain threads. Follow results come back to the main thread through
 * handlers, and timehandler cancels downloads that run past Utils.timeout.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.HashMap;

public class FriendAdapter extends ArrayAdapter<FriendItem>{
	private Activity origAct;
	private Boolean isown;
	private Context ConText;
	/**
	 * Static, so one reply guard is shared by every adapter instance. getView sets it to false and
	 * a reply tap sets it to true, which blocks further taps until the next bind.
	 */
	public static Boolean commentbuttonclick;
	private Bitmap defhead,loadingimg,smalldefhead;
	private Drawable zanimg,yizanimg,plusimg,drawable_profile_back;
	private int width;
	private String imei;
	private SharedPreferences settings;
	private PictureDatabase pdb;
	private Toast toast;
	/**
	 * Static formatters shared by all instances; getView resets their time zones on every call
	 * before parsing. Comment times are read as GMT+8 and written in the device zone.
	 */
	@SuppressLint("SimpleDateFormat")  
	private static SimpleDateFormat sourcedataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@SuppressLint("SimpleDateFormat")  
	private static SimpleDateFormat destdataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * 0.5625 is 9/16; the header picture is half of that, 0.28125 of the screen width. For a 1080
	 * px screen that is (int)303.75 = 303 px.
	 */
	public static float profilebackheightcoff = 0.5625f;
	public static float headwidthcoff = profilebackheightcoff*1.0f/2.0f;
	/**
	 * Comment row thumbnails and small heads are 0.1 of the screen width, and 0.35 of the width is
	 * held back as a gap. On a 1080 px screen, a row with a picture gives the title
	 * (1-0.1-0.35)*1080 = 594 px and the picture 108 px.
	 */
	public static float widthcoff = 0.1f;
	public static float gapwidthcoff = 0.35f;
	// Bmp 缓存  
    private HashMap<String, Bitmap> imgcache = new HashMap<String, Bitmap>();
    /**
     * Holds only the LARGEHEAD header pictures, so its entries are kept apart from the small
     * thumbnails in imgcache. puttocache empties each map on its own.
     */
    private HashMap<String, Bitmap> bigcache = new HashMap<String, Bitmap>();
    /**
     * One holder type serves all three layouts. Comment rows fill only the news and comment
     * fields, and the header row fills only the Host and profile fields.
     */
    private static class ViewHolder {
    	TextView newstitle,ScreenName,CommentTime,Content,HostScreenName,HostStatus,HostFollows,HostFans;
        LinearLayout newslayout;
        RoundedImageView ProfilePic,HostProfilePic;
        ImageView pics;
        Button zanbutton,replybutton,followbutton;
        RelativeLayout profilelayout,followlayout,fanlayout;
    }
    /**
     * The like icon is scaled to 0.05 of the screen width, for example 54 px on a 1080 px screen.
     */
    private float handwidthcoff = 0.05f;
    private float pluswidthcoff = 0.05f;
    /**
     * Read once in the constructor to identify the signed-in user. They are used to hide the
     * follow button on that user's own header and as the follower in followuser.
     */
    private String requestloginmethod="null";
    private String requestuid= "null";
    /**
     * Adapter-wide guard against a second follow request while one runs. followhandler clears it
     * when the result arrives, on success or failure.
     */
    private Boolean followbuttonpress=false;
    /**
     * Must run on a thread with a Looper, because the handler fields below are created with the
     * no-argument Handler constructor and bind to that thread. The like and plus icons are decoded
     * and scaled once here, not on every bind.
     */
    public FriendAdapter(Context context, ArrayList<FriendItem> frienditems, Activity origAct, Bitmap defhead, 
    		Drawable drawable_profile_back,Bitmap smalldefhead,Boolean isown) {
    	super(context, R.layout.friend_comment_listitem, frienditems);
    	ConText = context;
    	imei = Utils.getIMEI(context);
        this.origAct = origAct;
        pdb = PictureDatabase.getInstance(context);
        settings = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        this.defhead = defhead;
        this.drawable_profile_back = drawable_profile_back;
        this.smalldefhead = smalldefhead;
        this.isown =isown;
        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        //get screen width
        WindowManager wm = (WindowManager) ConText.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
    	width = metrics.widthPixels;
    	zanimg = new BitmapDrawable(ConText.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), 
    			R.drawable.ding),(int)(width*handwidthcoff),(int)(width*handwidthcoff), false));
    	zanimg.setBounds(0, 0,(int)(width*handwidthcoff),(int)(width*handwidthcoff));
    	yizanimg = new BitmapDrawable(ConText.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), 
    			R.drawable.yiding),(int)(width*handwidthcoff),(int)(width*handwidthcoff), false));
        yizanimg.setBounds(0, 0, (int)(width*handwidthcoff), (int)(width*handwidthcoff));
        plusimg = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), 
        		R.drawable.plus),(int)(width*pluswidthcoff),(int)(width*pluswidthcoff), false));
        plusimg.setBounds(0, 0,(int)(width*pluswidthcoff),(int)(width*pluswidthcoff));
        requestloginmethod = settings.getString(Utils.LOG_IN_MET, "null");
    	// Picks the uid key that matches the stored login method. Any other method leaves
    	// requestuid as "null".
    	if(requestloginmethod.equals(Utils.SINAWEIBO))
    		requestuid = settings.getString(Utils.SINA_UID, "null");
    	else if(requestloginmethod.equals(Utils.TENCENTWEIBO))
    		requestuid = settings.getString(Utils.TENCENTWEIBO_UID, "null");
    	else if(requestloginmethod.equals(Utils.RENREN))
    		requestuid = settings.getString(Utils.renren_UID, "null");
        // Square placeholder of widthcoff*width shown in a news picture slot until a cached or
        // downloaded image replaces it.
        loadingimg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(),R.drawable.def_loading),
				(int)(width*widthcoff),(int)(width*widthcoff),false);
    }
    /**
     * ListView keeps a separate recycle pool for each type, so getItemViewType must return values
     * from 0 up to 2 for these three types.
     */
    @Override  
    public int getViewTypeCount() {
        // DO NOT forget override method "getItemViewType" to distinguish different type.  
        return 3;  
    }
    
    @Override  
    public int getItemViewType(int position) {
    	// A comment item whose first picture is null or empty maps to the no-picture type, so it
    	// gets the narrower layout. Any other item maps to the profile header type. The pics array
    	// itself is read without a null check.
    	FriendItem frienditem = getItem(position);
    	int i;
    	if(frienditem.type==Utils.FRIEND_PAGE_COMMENT_ITEM)
    	{
    		String targetpicurl = null;
            if(frienditem.newsitem.pics.length>0)
            {
            	targetpicurl = frienditem.newsitem.pics[0];
            }
            if(targetpicurl==null||targetpicurl.length()<=0)
            	i=Utils.FRIEND_PAGE_COMMENT_ITEM_NOPIC;
            else
            	i= Utils.FRIEND_PAGE_COMMENT_ITEM;
    	}
    	else
    		i= Utils.FREIND_PAGE_PROFILE;
		return i;
    }
    
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The zones are set on every call because the formatters are static and may be shared with
		// other instances.
		sourcedataformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		destdataformat.setTimeZone(TimeZone.getDefault());
		// Every getView call reopens the reply guard, so a list rebind allows another
		// reply tap.
		commentbuttonclick=false;
		ViewHolder viewHolder;
		final FriendItem frienditem = getItem(position);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		System.out.println("num of pics in cache: "+ imgcache.size());
		System.out.println("num of pics in big cache: "+ bigcache.size());
		// Comment items get the comment branch whichever of the two comment view types they have.
		// The header branch is reached only through getItemViewType.
		if(frienditem.type==Utils.FRIEND_PAGE_COMMENT_ITEM)
		{
			String smalltargetnewspicurl=null,targetnewspicurl=null;
            if(frienditem.newsitem.pics.length>0)
            {
            	targetnewspicurl = frienditem.newsitem.pics[0];
            	smalltargetnewspicurl = "SMALL"+targetnewspicurl;
            }
            // The prefixed keys tell size variants of the same URL apart in both the memory map
            // and the database. DownloadImageTask builds the same keys from the bare URL.
            String smalltargetprofilepicurl = "SMALLHEAD"+frienditem.profilepic;
            String targetprofilepicurl = frienditem.profilepic;
            if(convertView==null)
        	{
            	viewHolder=new ViewHolder();
            	// A recycled convertView always comes from the pool of this position's view type,
            	// so an inflated picture layout is reused only for picture rows.
            	if(getItemViewType(position)==Utils.FRIEND_PAGE_COMMENT_ITEM)
            	{
	            	convertView = inflater.inflate(R.layout.friend_comment_listitem, parent, false);
	                viewHolder.newstitle =(TextView)convertView.findViewById(R.id.NewsTitle);
	                viewHolder.pics = (ImageView) convertView.findViewById(R.id.NewsPics);
	                viewHolder.newslayout = (LinearLayout)convertView.findViewById(R.id.NewsLayout);
	                viewHolder.ScreenName = (TextView) convertView.findViewById(R.id.ScreenName);
	                viewHolder.CommentTime = (TextView) convertView.findViewById(R.id.CommentTime);
	                viewHolder.Content = (TextView) convertView.findViewById(R.id.Content);
	                viewHolder.ProfilePic = (RoundedImageView) convertView.findViewById(R.id.ProfilePic);
	                viewHolder.zanbutton = (Button)convertView.findViewById(R.id.zan);
	                viewHolder.replybutton = (Button)convertView.findViewById(R.id.reply);
        		}
        		else
        		{
        		    convertView = inflater.inflate(R.layout.friend_comment_listitem_nopic, parent, false);
        		    viewHolder.newstitle =(TextView)convertView.findViewById(R.id.NewsTitle);
        		    viewHolder.newslayout = (LinearLayout)convertView.findViewById(R.id.NewsLayout);
	                viewHolder.ScreenName = (TextView) convertView.findViewById(R.id.ScreenName);
	                viewHolder.CommentTime = (TextView) convertView.findViewById(R.id.CommentTime);
	                viewHolder.Content = (TextView) convertView.findViewById(R.id.Content);
	                viewHolder.ProfilePic = (RoundedImageView) convertView.findViewById(R.id.ProfilePic);
	                viewHolder.zanbutton = (Button)convertView.findViewById(R.id.zan);
	                viewHolder.replybutton = (Button)convertView.findViewById(R.id.reply);
        		}
                convertView.setTag(viewHolder);
            }else
            {
            	viewHolder = (ViewHolder)convertView.getTag();
            }
        	if(convertView.getTag()==null||!convertView.getTag().equals(viewHolder)){
        		return null;
        	}
        	if(getItemViewType(position)==Utils.FRIEND_PAGE_COMMENT_ITEM)
        	{
	        	// The title gets the width left after the thumbnail and the gap, 594 px on a 1080
	        	// px screen.
	        	viewHolder.newstitle.setMaxWidth((int)((1-widthcoff-gapwidthcoff)*width));
	        	viewHolder.newstitle.setWidth((int)((1-widthcoff-gapwidthcoff)*width));
	        	viewHolder.pics.setMaxWidth((int)(widthcoff*width));
	        	viewHolder.pics.setMinimumWidth((int)(widthcoff*width));
	        	// The tag is set before any load starts. A download still in flight for this
	        	// recycled view's earlier row then sees a tag mismatch in onPostExecute and drops
	        	// its result.
	        	viewHolder.pics.setTag(smalltargetnewspicurl);
				viewHolder.pics.setImageBitmap(loadingimg);
				// Lookup order is memory map, then database, then network. A database hit is also
				// copied into imgcache, so later binds take the first branch.
				if (imgcache.containsKey(smalltargetnewspicurl)&&viewHolder.pics.getTag()!=null&&viewHolder.pics.getTag().equals(smalltargetnewspicurl)) {
					viewHolder.pics.setImageBitmap(imgcache.get(smalltargetnewspicurl));
					System.out.println("fetch from map "+smalltargetnewspicurl);
				}else if(!imgcache.containsKey(smalltargetnewspicurl)&&pdb.select(smalltargetnewspicurl)!=null&&viewHolder.pics.getTag()!=null&&viewHolder.pics.getTag().equals(smalltargetnewspicurl))
				{
					//cache in memory if miss
					viewHolder.pics.setImageBitmap(pdb.select(smalltargetnewspicurl));
					puttocache(smalltargetnewspicurl,pdb.select(smalltargetnewspicurl), imgcache);
					System.out.println("get pic from db "+ smalltargetnewspicurl);
				}else
				{
					//not in memory or db: download it
					System.out.println("download from internet "+smalltargetnewspicurl);
					try{
						// The task gets the bare URL and rebuilds the "SMALL" key itself, which
						// must match the tag set above for the result to be shown.
						new DownloadImageTask(null, viewHolder.pics,null).execute(targetnewspicurl);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
        	}else{
        		// Without a thumbnail, only the gap is taken off the title's width: 0.65 of the
        		// screen, or 702 px at 1080.
        		viewHolder.newstitle.setWidth((int)((1-gapwidthcoff)*width));
        	}
        	viewHolder.newstitle.setText(frienditem.newsitem.newstitle);
        	// The whole news block opens the article view, passing the news fields as extras under
        	// fixed keys.
        	viewHolder.newslayout.setOnClickListener(new OnClickListener(){
        		@Override
        		public void onClick(View v) {
        			Bundle b = new Bundle();
    				b.putString("newslink",frienditem.newsitem.newslink);
    				b.putString("newstitle", frienditem.newsitem.newstitle);
    				b.putString("newstxt", frienditem.newsitem.newstxt);
    				b.putString("newstime", frienditem.newsitem.newstime);
    				b.putString("site", frienditem.newsitem.site);
    				b.putStringArray("pics", frienditem.newsitem.pics);
    				Intent intent=new Intent(origAct, NewsWebView2.class);
    				intent.putExtras(b);
    				origAct.startActivity(intent);
    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
        		}
        	});
        	viewHolder.ProfilePic.setTag(smalltargetprofilepicurl);
			viewHolder.ProfilePic.setImageBitmap(smalldefhead);
			// Cached heads are rescaled to widthcoff*width on every bind. The database branch
			// shows the stored bitmap at its saved size.
			if (imgcache.containsKey(smalltargetprofilepicurl)&&viewHolder.ProfilePic.getTag()!=null&&viewHolder.ProfilePic.getTag().equals(smalltargetprofilepicurl)) {
				viewHolder.ProfilePic.setImageBitmap(Bitmap.createScaledBitmap(imgcache.get(smalltargetprofilepicurl),
						(int)(widthcoff*width),(int)(widthcoff*width),false));
				System.out.println("fetch from map "+smalltargetprofilepicurl);
			}else if(!imgcache.containsKey(smalltargetprofilepicurl)&&pdb.select(smalltargetprofilepicurl)!=null&&viewHolder.ProfilePic.getTag()!=null&&viewHolder.ProfilePic.getTag().equals(smalltargetprofilepicurl))
			{
				//cache in memory if miss
				viewHolder.ProfilePic.setImageBitmap(pdb.select(smalltargetprofilepicurl));
				puttocache(smalltargetprofilepicurl,pdb.select(smalltargetprofilepicurl), imgcache);
				System.out.println("get pic from db "+ smalltargetprofilepicurl);
			}
			else
			{
				System.out.println("download from internet "+smalltargetprofilepicurl);
				// Unlike the news download, this call has no try/catch, so an exception thrown by
				// execute propagates out of getView.
				new DownloadImageTask(viewHolder.ProfilePic, null,null).execute(targetprofilepicurl);
			}
			TextPaint tp = viewHolder.ScreenName.getPaint(); 
			tp.setFakeBoldText(true);
        	viewHolder.ScreenName.setText(frienditem.screenname);
        	// Name and picture links to the commenter's page are added only when isown is false.
        	// Each opened FriendActivity gets isown set to true in its extras.
        	if(!isown)
        	{
	        	viewHolder.ScreenName.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
	    				b.putString("uid", frienditem.uid);
	    				b.putString("loginmethod", frienditem.loginmethod);
	    				b.putBoolean("isown", true);
	    				Intent intent = new Intent();
	    				intent.setClass(ConText,FriendActivity.class);
	    				intent.putExtras(b);
	    				// FLAG_ACTIVITY_NEW_TASK lets startActivity run from ConText even when
	    				// that context is not an Activity.
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				ConText.startActivity(intent);
	    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
					}
	        	});
	        	viewHolder.ProfilePic.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
	    				b.putString("uid", frienditem.uid);
	    				b.putString("loginmethod", frienditem.loginmethod);
	    				b.putBoolean("isown", true);
	    				Intent intent = new Intent();
	    				intent.setClass(ConText,FriendActivity.class);
	    				intent.putExtras(b);
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				ConText.startActivity(intent);
	    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
					}
	        	});
        	}
        	// Final copies let the click listener reach this row's button after getView returns.
        	final Button tmpzanbutton = viewHolder.zanbutton;
        	if(!frienditem.yizan)
        	{
        		viewHolder.zanbutton.setBackgroundResource(R.drawable.commentzanbutton);
        		final String tmptarget = frienditem.hashkey;
        		final String tmpnewslink = frienditem.newsitem.newslink;
	        	viewHolder.zanbutton.setCompoundDrawables(zanimg, null, null, null);
	        	viewHolder.zanbutton.setText(Utils.num2str(frienditem.zan));
	        	viewHolder.zanbutton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Checked again at click time, so a second tap after a like sends no
						// second request even though the listener stays attached.
						if(!frienditem.yizan)
						{
							// The like request runs on a new thread, and the count and icon change
							// at once without waiting for its outcome. For example, a count of 7
							// shows 8 right after the tap.
							new Thread(new Runnable(){

								@Override
								public void run() {
									JsonReader.dingcomment(tmptarget,tmpnewslink, settings, imei);
								}
								
							}).start();
							tmpzanbutton.setBackgroundResource(R.drawable.commentyizanbutton);
							// frienditem.zan and yizan record the like, so a rebind shows it too.
							tmpzanbutton.setText(Utils.num2str(++frienditem.zan));
							tmpzanbutton.setTextColor(Color.BLACK);
							tmpzanbutton.setCompoundDrawables(yizanimg, null, null, null);
							frienditem.yizan=true;
						}
					}
	        	});
        	}
        	else
        	{
        		// A recycled button may still hold another row's like listener.
        		viewHolder.zanbutton.setOnClickListener(null);
        		viewHolder.zanbutton.setBackgroundResource(R.drawable.commentyizanbutton);
        		viewHolder.zanbutton.setText(Utils.num2str(frienditem.zan));
        		viewHolder.zanbutton.setTextColor(Color.BLACK);
        		viewHolder.zanbutton.setCompoundDrawables(yizanimg, null, null, null);
        	}
        	// The reply screen is opened for a result with REQUEST_REPLY, so the host activity
        	// receives its outcome. The static guard lets only the first tap through until the
        	// next getView.
        	viewHolder.replybutton.setBackgroundResource(R.drawable.commentzanbutton);
        	viewHolder.replybutton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!commentbuttonclick){
						commentbuttonclick = true;
		    			Bundle b = new Bundle();
		    			b.putString("newslink",frienditem.newsitem.newslink);
		    			b.putString("newstitle", frienditem.newsitem.newstitle);
		    			b.putString("newstxt", frienditem.newsitem.newstxt);
		    			b.putStringArray("pics", frienditem.newsitem.pics);
		    			b.putString("origcontent", frienditem.content);
		    			b.putString("origscreenname", frienditem.screenname);
		    			b.putString("target",frienditem.hashkey);
		    			b.putInt("actiontype", Utils.ACTION_REPLY);
		    			Intent intent=new Intent();
		    			intent.putExtras(b);
		    			intent.setClass(origAct, CommentActivity.class);
		    			origAct.startActivityForResult(intent,Utils.REQUEST_REPLY);
		    			origAct.overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
					}
				}
        	});
        	viewHolder.Content.setText(frienditem.content);
    		try {
    			//convert the comment time (GMT+8) to the local timezone and show how long ago it was
    			Date commentdate = destdataformat.parse(destdataformat.format(sourcedataformat.parse(frienditem.commenttime)));
    			String commentdatestr = destdataformat.format(sourcedataformat.parse(frienditem.commenttime));
				long diff = new Date().getTime() - commentdate.getTime();
				// The age is split into minutes within the hour, hours within the day and whole
				// days. For a 90-minute age: minutes 30, hours 1, days 0, so the hours branch
				// shows 1 hour ago.
				int diffMinutes = (int) (diff / (60 * 1000) % 60);
    			int diffHours = (int) (diff / (60 * 60 * 1000) % 24);
    			int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
    			
    			// Branches from newest to oldest. An age of 30 hours gives days 1 and shows 1 day
    			// ago. Ages of 4 days or more show the local date string. A time in the future
    			// gives non-positive parts and also falls through to the date string.
    			if(diffHours==0&&diffDays==0&&diffMinutes==0)
    				viewHolder.CommentTime.setText("刚刚");
    			else if(diffHours==0&&diffDays==0&&diffMinutes>0)
    				viewHolder.CommentTime.setText(diffMinutes+"分钟前");
    			else if(diffHours>0&&diffDays==0)
    				viewHolder.CommentTime.setText(diffHours+"小时前");
        		else if(diffDays>0&&diffDays<4)
        			viewHolder.CommentTime.setText(diffDays+"天前");
        		else
        			viewHolder.CommentTime.setText(commentdatestr);
        	} catch (Exception e) {  
			    e.printStackTrace();  
			    // Unparsed, the time is shown as sent rather than a recycled row's.
			    viewHolder.CommentTime.setText(frienditem.commenttime);
			}  
        	return convertView;
		}
		else if(getItemViewType(position)==Utils.FREIND_PAGE_PROFILE)
		{
			// The header uses the "LARGEHEAD" key and its own bigcache, so the large head never
			// shares a key with the small head of the same URL.
			String hostpic = frienditem.profilepic;
        	String largehostpic = "LARGEHEAD"+hostpic;
        	System.out.println("num of large puics:"+bigcache.size());
	        if(convertView==null)
	        {
	        	viewHolder = new ViewHolder();
	        	convertView = inflater.inflate(R.layout.friend_profile_listitem, parent, false);
	        	viewHolder.HostProfilePic = (RoundedImageView) convertView.findViewById(R.id.HostProfilePic);
	        	viewHolder.profilelayout = (RelativeLayout) convertView.findViewById(R.id.profilelayout);
		        viewHolder.HostScreenName = (TextView) convertView.findViewById(R.id.HostScreenName);
		        viewHolder.HostStatus = (TextView) convertView.findViewById(R.id.HostStatus);
		        viewHolder.HostFollows = (TextView) convertView.findViewById(R.id.follownum);
		        viewHolder.HostFans = (TextView) convertView.findViewById(R.id.fannum);
		        viewHolder.followbutton = (Button)convertView.findViewById(R.id.followbutton);
		        viewHolder.followlayout = (RelativeLayout)convertView.findViewById(R.id.followlayout);
		        viewHolder.fanlayout = (RelativeLayout)convertView.findViewById(R.id.fanlayout);
		        convertView.setTag(viewHolder);
	        }else
	        {
	        	viewHolder = (ViewHolder)convertView.getTag();
	        }
	        if(convertView.getTag()==null||!convertView.getTag().equals(viewHolder)){
	    		return null;
	    	}
	        viewHolder.HostProfilePic.setTag(largehostpic);
	        // Header picture size is headwidthcoff*width on each bind, 303 px on a 1080 px screen.
	        viewHolder.HostProfilePic.setMaxWidth((int)(headwidthcoff*width));
		    viewHolder.HostProfilePic.setMinimumWidth((int)(headwidthcoff*width));
	        if(!isown)
	        {
		        viewHolder.HostScreenName.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
	    				b.putString("uid", frienditem.uid);
	    				b.putString("loginmethod", frienditem.loginmethod);
	    				b.putBoolean("isown", true);
	    				Intent intent = new Intent();
	    				intent.setClass(ConText,FriendActivity.class);
	    				intent.putExtras(b);
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				ConText.startActivity(intent);
	    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
	        	});
		        viewHolder.HostProfilePic.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
	    				b.putString("uid", frienditem.uid);
	    				b.putString("loginmethod", frienditem.loginmethod);
	    				b.putBoolean("isown", true);
	    				Intent intent = new Intent();
	    				intent.setClass(ConText,FriendActivity.class);
	    				intent.putExtras(b);
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				ConText.startActivity(intent);
	    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
	        	});
	        }
	        
	        //setBackground is only available from Jelly Bean on
	        int sdk = Build.VERSION.SDK_INT;
	        if(sdk < Utils.JELLY_BEAN) 
	        	viewHolder.profilelayout.setBackgroundDrawable(drawable_profile_back);
	        else
	        	viewHolder.profilelayout.setBackground(drawable_profile_back);
	        // The default head is shown first, then the lookup runs in the same memory, database,
	        // network order as the comment rows, but against bigcache.
	        viewHolder.HostProfilePic.setImageBitmap(defhead);
	        if (bigcache.containsKey(largehostpic)&&viewHolder.HostProfilePic.getTag()!=null&&viewHolder.HostProfilePic.getTag().equals(largehostpic)) {
	            viewHolder.HostProfilePic.setImageBitmap(Bitmap.createScaledBitmap(bigcache.get(largehostpic),
	            		(int)(headwidthcoff*width),(int)(headwidthcoff*width),false));
	            System.out.println("fetch from big map "+largehostpic);
	        }else if(!bigcache.containsKey(largehostpic)&&pdb.select(largehostpic)!=null&&viewHolder.HostProfilePic.getTag()!=null&&viewHolder.HostProfilePic.getTag().equals(largehostpic))
	        {
        		//cache in memory if miss
	        	viewHolder.HostProfilePic.setImageBitmap(pdb.select(largehostpic));
	        	puttocache(largehostpic,pdb.select(largehostpic), bigcache);
	        	System.out.println("get pic from db "+ largehostpic);
	        }
	        else
	        {   
	        	System.out.println("download from internet "+largehostpic);
	        	try
	        	{
	        		// Only the third constructor argument is set, so onPostExecute takes the
	        		// header branch and squares the image to headwidthcoff*width.
	        		new DownloadImageTask(null,null, viewHolder.HostProfilePic).execute(hostpic);
	        	}catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
	        TextPaint tp = viewHolder.HostScreenName.getPaint(); 
			tp.setFakeBoldText(true); 	
	        viewHolder.HostScreenName.setText(frienditem.screenname);
	        viewHolder.HostStatus.setText(frienditem.status);
	        viewHolder.HostFans.setText(Utils.num2str(frienditem.numfans));
	        viewHolder.HostFollows.setText(Utils.num2str(frienditem.numfollows));
	        // The follow and fan counts open SocialActivity on FOLLOWTAB or FANTAB for this
	        // profile's uid and login method.
	        viewHolder.followlayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
    				b.putString("uid", frienditem.uid);
    				b.putString("loginmethod", frienditem.loginmethod);
    				b.putInt("tabnum", SocialAdapter.FOLLOWTAB);
    				Intent intent = new Intent();
    				intent.setClass(ConText,SocialActivity.class);
    				intent.putExtras(b);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				ConText.startActivity(intent);
    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
	        });
	        viewHolder.fanlayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
    				b.putString("uid", frienditem.uid);
    				b.putString("loginmethod", frienditem.loginmethod);
    				b.putInt("tabnum", SocialAdapter.FANTAB);
    				Intent intent = new Intent();
    				intent.setClass(ConText,SocialActivity.class);
    				intent.putExtras(b);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				ConText.startActivity(intent);
    				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
	        });
	        // The button is hidden when this profile is the signed-in account. Login method and
	        // uid are compared ignoring case.
	        if(requestloginmethod.equalsIgnoreCase(frienditem.loginmethod)&&requestuid.equalsIgnoreCase(frienditem.uid))
	        	viewHolder.followbutton.setVisibility(View.GONE);
	        else
	        {	            
	            // An already followed profile shows the followed style and gets no new listener
	            // here.
	            if(frienditem.isfollow)
	        	{
	        		viewHolder.followbutton.setBackgroundResource(R.drawable.followedbutton);
	        		viewHolder.followbutton.setText(R.string.followed);
	        		viewHolder.followbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	        	}else
	        	{
	        		viewHolder.followbutton.setBackgroundResource(R.drawable.followbutton);
	        		viewHolder.followbutton.setText(R.string.follow);
	        		final Button tmpbutton = viewHolder.followbutton;
	        		final TextView tmpfannumbutton = viewHolder.HostFans;
	        		viewHolder.followbutton.setCompoundDrawables(plusimg, null, null, null);
	        		viewHolder.followbutton.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// If not logged in, the user sees a toast and LoginActivity opens for
							// a REQUEST_LOGIN result. No follow request is sent.
							if(!settings.getBoolean(Utils.ISLOGIN,false))
							  {
							    	LayoutInflater inflater = origAct.getLayoutInflater();
						          	View layout = inflater.inflate(R.layout.mytoast, (ViewGroup)origAct.findViewById(R.id.mytoast));
						          	TextView text = (TextView) layout.findViewById(R.id.textToShow);
						          	text.setText(R.string.followneedlogin);
						          	toast.setView(layout);
						            toast.show();
							    	Intent intent = new Intent();  
						    	    intent.setClass(ConText, LoginActivity.class);  
						    	    origAct.startActivityForResult(intent,Utils.REQUEST_LOGIN); 
						    	    origAct.overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
								}else if(!followbuttonpress)
								{
									followbuttonpress=true;
									new Thread(new Runnable(){

										@Override
										public void run() {
		                                    // The message is built off the main thread but handled
		                                    // on the thread followhandler is bound to, where the
		                                    // button may be changed.
		                                    Message msg = followhandler.obtainMessage();
		                                    msg.obj = tmpbutton;
											if(JsonReader.followuser(frienditem.uid, frienditem.loginmethod,
		        							requestuid,requestloginmethod))
											{
												msg.what = Utils.FOLLOW_SUCCESS;
												Message updatemsg = updatenumhandler.obtainMessage();
												updatemsg.obj = tmpfannumbutton;
												// The new fan count travels in what because obj
												// already carries the TextView. The item keeps it
												// too, so a rebound header shows the follow.
												frienditem.isfollow = true;
												updatemsg.what = ++frienditem.numfans;
												updatenumhandler.sendMessage(updatemsg);
											}
											else
												msg.what = Utils.FETCH_FAIL;
											followhandler.sendMessage(msg);
										}
										
									}).start();
								}
							}
		        	});
	        	}
	        	// Set visible again because a recycled header may have been hidden for the
	        	// signed-in user's own profile.
	        	viewHolder.followbutton.setVisibility(View.VISIBLE);
	        }
	        return convertView;
		}
        
		return null;
	}

	/**
	 * Downloads one image for exactly one target view; each call in this file passes a single
	 * non-null view. The three possible keys are built from the URL so onPostExecute can compare
	 * the key that fits its target with that view's current tag.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
         RoundedImageView bmImage=null,HostbmImage=null;
         ImageView newsImage=null;
         String url,smallheadurl,largeheadurl,smallnewsurl;
         public DownloadImageTask(RoundedImageView bmImage,ImageView newsImage,RoundedImageView HostbmImage) {
             this.bmImage = bmImage;
             this.newsImage = newsImage;
             this.HostbmImage = HostbmImage;
         }
         
         protected Bitmap doInBackground(String... urls) {
        	 // Queues a cancel request that fires after Utils.timeout. If the task has already
        	 // finished by then, cancel has no effect.
        	 Message msg = timehandler.obtainMessage();
             msg.obj = this;
             timehandler.sendMessageDelayed(msg, Utils.timeout);
        	 url = urls[0];
        	 // Runs on the background thread. The key fields set just after it are read in
        	 // onPostExecute on the main thread.
        	 Bitmap mIcon11 = ImageUtils.downloadimg(url,Utils.IMAGE_MAX_SIZE);
        	 largeheadurl = "LARGEHEAD"+url;
        	 smallheadurl = "SMALLHEAD"+url;
        	 smallnewsurl = "SMALL"+url;
             return mIcon11;
         }

         /**
          * Called instead of onPostExecute after a cancel, so a bitmap that arrives late is freed
          * here.
          */
         protected void onCancelled(Bitmap oldresult) {
         	if(oldresult!=null)
         	  oldresult.recycle();
           }
         
         @Override
         protected void onPostExecute(Bitmap oldresult) {
        	 if(bmImage!=null)
        	 {
        		 // The result is used only if the view still shows this item's key. A stale
        		 // download for a recycled row is dropped.
        		 if(oldresult!=null&&bmImage.getTag()!=null&&bmImage.getTag().equals(smallheadurl)){
	        		 //return a new bitmap or null
	        		 Bitmap result = ImageUtils.rect2squr(oldresult,(int)(widthcoff*width));
	        		 if (result!=null)
	        		 {
	        			 bmImage.setImageBitmap(result);
	        			 puttocache(smallheadurl, result, imgcache);
	        			 pdb.insert(result, smallheadurl);
	        		 }
        		 }
        	 }else if(newsImage!=null)
        	 {
        		 if(oldresult!=null&&newsImage.getTag()!=null&&newsImage.getTag().equals(smallnewsurl))
        		 {
	        		 Bitmap result = ImageUtils.rect2squr(oldresult, (int)(widthcoff*width));
	        		 if(result!=null)
	        		 {
	        			 newsImage.setImageBitmap(result);
	        			 puttocache(smallnewsurl, result, imgcache);
	        			 pdb.insert(result, smallnewsurl);
	        		 }
        		 }
        	 }else if(HostbmImage!=null)
        	 {
        		 // The header result goes to bigcache and the database under the LARGEHEAD key, at
        		 // headwidthcoff*width.
        		 if(oldresult!=null&&HostbmImage.getTag()!=null&&HostbmImage.getTag().equals(largeheadurl))
        		 {
        			 System.out.println("header downloaded!!!!");
    	        	 //return a new bitmap or null
    	        	 Bitmap result = ImageUtils.rect2squr(oldresult,(int)(headwidthcoff*width));
    	        	 if(result!=null)
    	        	 {
    	        		 HostbmImage.setMaxWidth((int)(headwidthcoff*width));
    	        		 HostbmImage.setMinimumWidth((int)(headwidthcoff*width));
    	        		 HostbmImage.setImageBitmap(result);
    	        		 puttocache(largeheadurl, result, bigcache);
    	        		 pdb.insert(result, largeheadurl);
    	        	 }
        		 }
        	 }
        	 else
        	 {
        		 //no target view: free the bitmap
        		 if(oldresult!=null)
        			 oldresult.recycle();
        	 }
         }
     }
	
	@SuppressLint("HandlerLeak")
	private Handler updatenumhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	TextView tmpfan = (TextView) msg.obj;
        	int tmpnumfan = msg.what;
        	tmpfan.setText(Utils.num2str(tmpnumfan));
        }
    };
    
    
    @SuppressLint("HandlerLeak")
	private Handler followhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Cleared first, so another follow tap is accepted whether or not this one succeeded.
        	followbuttonpress=false;
        	Button tmpbutton = (Button) msg.obj;
        	if(msg.what==Utils.FOLLOW_SUCCESS)
        	{
        		tmpbutton.setBackgroundResource(R.drawable.followedbutton);
				tmpbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tmpbutton.setText(R.string.followed);
				// After a successful follow the button stops taking taps. A later rebind draws it
				// from frienditem.isfollow instead.
				tmpbutton.setClickable(false);
        	}
        	else{
        		// Failures show a server error when a connection exists and a network error
        		// otherwise, both in the custom toast layout.
        		if(Utils.checkconn(ConText))
        		{
        			LayoutInflater inflater = origAct.getLayoutInflater();
  		          	View layout = inflater.inflate(R.layout.mytoast, (ViewGroup)origAct.findViewById(R.id.mytoast));
  		          	TextView text = (TextView) layout.findViewById(R.id.textToShow);
  		          	text.setText(R.string.serverfail);
  		          	toast.setView(layout);
  		            toast.show();
        		}else
        		{
        			LayoutInflater inflater = origAct.getLayoutInflater();
  		          	View layout = inflater.inflate(R.layout.mytoast, (ViewGroup)origAct.findViewById(R.id.mytoast));
  		          	TextView text = (TextView) layout.findViewById(R.id.textToShow);
  		          	text.setText(R.string.networkfail);
  		          	toast.setView(layout);
  		            toast.show();
        		}
        	}
        }
    };
    // 超过上限时清空整个缓存  
    private void puttocache(String picurl,Bitmap img,HashMap<String, Bitmap> cache)
    {
    	// If the map holds more than Utils.CACHE_LIMIT entries, it is emptied before the put, so
    	// it can grow to CACHE_LIMIT plus two entries. Any exception during the put also empties
    	// the whole map.
    	try
    	{
	    	if(cache.size() > Utils.CACHE_LIMIT){
	    		cache.clear();
	        }  
	        cache.put(picurl,img);
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		cache.clear();
    	}
    }
    //Cancels download tasks that run past the timeout
    @SuppressLint("HandlerLeak")
	private Handler timehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// cancel(true) may interrupt the download thread. onCancelled then frees whatever
        	// bitmap the task produced.
        	DownloadImageTask temptask = (DownloadImageTask)msg.obj;
        	System.out.println("!!!!kill the sync task as 10s");
			temptask.cancel(true);
        }
    };
};
