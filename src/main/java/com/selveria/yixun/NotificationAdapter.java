/*
 * Fills list rows for notification items of the FOLLOW, ZAN, REPLY, SYSTEM and PRODUCT types,
 * picking a row layout per item and showing the sender's name, a relative time, an avatar, comment
 * text and the linked news. Avatar and news images are looked up first in the in-memory map, then
 * in PictureDatabase, and otherwise fetched by DownloadImageTask, which squares the result, shows
 * it and writes it back to both stores. Each image view is tagged with its lookup key before
 * loading, and a finished download is only applied while the tag still matches, because ListView
 * recycles rows. Taps open a profile, the news page or the comment screen, and the like button
 * posts its request on a new thread while updating the row at once.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.HashMap;

public class NotificationAdapter  extends ArrayAdapter<NotificationItem> {
	/**
	 * Context given to the constructor; used for resources and for starting FriendActivity.
	 */
	private Context ConText;
	private SharedPreferences settings;
	private PictureDatabase pdb;
	private String imei;
	/**
	 * Activity used for enter animations, for opening the news page and for starting the comment
	 * screen for a result.
	 */
	private Activity origAct;
	/**
	 * Screen width in pixels, read once in the constructor; every image and title size below is a
	 * fraction of it.
	 */
	private int width;

	/**
	 * Unliked and liked hand icons, scaled to handwidthcoff of the screen width (54 px on a 1080
	 * px screen).
	 */
	private Drawable zanimg;
	private Drawable yizanimg;
	

	
	
	
	/**
	 * Shared by all instances and reconfigured on each getView call: times are parsed as GMT+8 and
	 * shown in the device's zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat sourcedataformat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat destdataformat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Share of the screen width kept free beside the news title; the title gets the rest, less the
	 * thumbnail's share when there is one.
	 */
	public static  float gapwidthcoff=0.35f;

	
	private Bitmap smalldefhead;
	private Bitmap sysdefhead;
	/**
	 * Static guard set when the reply button launches CommentActivity; getView resets it, so a
	 * second tap is ignored until some row is bound again.
	 */
	public static Boolean commentbuttonclick;
	private Bitmap loadingimg;
	/**
	 * Shared by avatars and news thumbnails; keys carry a "SMALLHEAD" or "SMALL" prefix, so the
	 * same URL used in both roles is kept under two separate keys.
	 */
	private HashMap<String,Bitmap> imgcache = new HashMap<String,Bitmap>();
	
	/**
	 * Side of the square avatar and thumbnail as a share of the screen width, e.g. 108 px on a
	 * 1080 px screen; the bitmaps built in the constructor keep the size in force at that time.
	 */
	public float widthcoff=0.1f;
	private float handwidthcoff=0.05f;
	
	/**
	 * Decodes and scales each placeholder and icon once here, so getView only assigns ready
	 * bitmaps.
	 */
	public NotificationAdapter(Context context,ArrayList<NotificationItem> contents,Activity origAct) {
		super(context, R.layout.notifiyreply_listitem, contents);
		ConText=context;
		pdb=PictureDatabase.getInstance(context);
		imei=Utils.getIMEI(context);
		this.origAct=origAct;
		settings = context.getSharedPreferences(Utils.PREFS_NAME,
				Context.MODE_PRIVATE);
		
		WindowManager wm = (WindowManager) ConText.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics  metrics = new  DisplayMetrics ();
        wm.getDefaultDisplay().getMetrics(metrics);
        this.width= metrics.widthPixels;
        
        smalldefhead=   Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.def_head), (int)(widthcoff*this.width), (int)(widthcoff*this.width), false);
        sysdefhead=   Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.notification), (int)(widthcoff*this.width), (int)(widthcoff*this.width), false);
        
        zanimg=new BitmapDrawable(ConText.getResources(),
        		Bitmap.createScaledBitmap(
        				BitmapFactory.decodeResource(ConText.getResources(), R.drawable.ding),
        				(int)(this.width*handwidthcoff), (int)(this.width*handwidthcoff),false));
		// setCompoundDrawables draws a drawable only within its bounds, so the bounds must be set
		// before the icons go on the like button.
		zanimg.setBounds(0, 0, (int)(this.width*handwidthcoff), (int)(this.width*handwidthcoff));
		yizanimg=new BitmapDrawable(ConText.getResources(),
				Bitmap.createScaledBitmap(
        				BitmapFactory.decodeResource(ConText.getResources(), R.drawable.yiding),
        				(int)(this.width*handwidthcoff), (int)(this.width*handwidthcoff),false));
		yizanimg.setBounds(0, 0, (int)(this.width*handwidthcoff), (int)(this.width*handwidthcoff));
		
		  loadingimg=   Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(),R.drawable.def_loading), (int)(this.width*widthcoff), (int)(this.width*widthcoff), false);
	}
	
	/**
	 * ListView keeps a separate pool of recycled views for each type id; Android expects every id
	 * from getItemViewType to lie between 0 and this count minus one.
	 */
	@Override                                                                                                                                                                                  
    public int getViewTypeCount() {
		return 7;
    }
	
	/**
	 * Splits ZAN and REPLY items by whether the news has a first picture, so rows with and without
	 * a thumbnail never recycle each other's layout.
	 */
	@Override
    public int getItemViewType(int position) {
        NotificationItem notificationitem = getItem(position);
        int typeid=0;
        if (notificationitem.type==Utils.NOTIFICATION_REPLY){
	        String targetpicurl=null;
	        
	        // An empty pics array, or a first entry that is null or empty, yields the NOPIC
	        // variant.
	        if(notificationitem.newsitem.pics.length>0){
	        	targetpicurl=notificationitem.newsitem.pics[0];
			}  
	        if( targetpicurl!=null && targetpicurl.length()>0)
	        {
	        	typeid=Utils.NOTIFICATION_REPLY;
					
	        }                                                                                                                                                                        					//有图片
	        else{
					typeid=Utils.NOTIFICATION_REPLY_NOPIC;
							//没有图片
			}   						
        }else if (notificationitem.type==Utils.NOTIFICATION_ZAN){
	        String targetpicurl=null;
	        
	        if(notificationitem.newsitem.pics.length>0){
	        	targetpicurl=notificationitem.newsitem.pics[0];
			}  
	        if( targetpicurl!=null && targetpicurl.length()>0)
	        {
	        	typeid=Utils.NOTIFICATION_ZAN;
					
	        }                                                                                                                                                                        					//有图片
	        else{
					typeid=Utils.NOTIFICATION_ZAN_NOPIC;
							//没有图片
			}         
        }else{
        	// Any other type is used as its own view type unchanged.
        	typeid=notificationitem.type;
        }
        return typeid;
    }
	/**
	 * Cancels the DownloadImageTask carried in the message. It runs on the thread whose Looper was
	 * current when the adapter was built; if the task has already finished, cancel has no effect.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timehandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DownloadImageTask temptask = (DownloadImageTask)msg.obj;
			System.out.println("!!!!kill the sync task as 10s");
			temptask.cancel(true);
		};
	};
	/**
	 * Downloads one image for exactly one of its two targets: the avatar when bmImage is set,
	 * otherwise the news thumbnail.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		RoundedImageView bmImage = null;
		ImageView newsImage=null;

		String url;
		String smallheadurl;
		String smallnewsurl;
		public DownloadImageTask( RoundedImageView bmImage,ImageView newsImage) {
			this.bmImage = bmImage;
			this.newsImage=newsImage;
			
			
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			
			// Schedules the timeout cancel for Utils.timeout milliseconds after the download
			// starts.
			Message msg = timehandler.obtainMessage();
			msg.obj = this;
			timehandler.sendMessageDelayed(msg, Utils.timeout);	
			this.url=urls[0];
			// These keys must match the tags getView puts on the views; they are how onPostExecute
			// tells whether the view still belongs to this URL.
			this.smallheadurl="SMALLHEAD"+url;
			this.smallnewsurl="SMALL"+url;
			return ImageUtils.downloadimg(url,Utils.IMAGE_MAX_SIZE);
		}
		@Override
		protected void onCancelled(Bitmap oldresult) {
			if (oldresult != null)
				oldresult.recycle();
		}
		@Override
		protected void onPostExecute(Bitmap oldresult) {
			
			if (bmImage != null) {
				  
				// A recycled row carries a different tag by now, so a late result for its old item
				// is not shown in it.
				if (oldresult!=null && bmImage.getTag()!=null && bmImage.getTag().equals(smallheadurl)){
					// The result is squared to the avatar size, then shown, cached in memory and
					// stored in the database under the same key.
					Bitmap result=ImageUtils.rect2squr(oldresult,(int)(NotificationAdapter.this.widthcoff*NotificationAdapter.this.width));
					if (result!=null){
						bmImage.setImageBitmap(result);
						puttocache(smallheadurl,result,imgcache);
						pdb.insert(result,smallheadurl);
					}
					
				}
			}
			else if(newsImage!=null){
				if (oldresult!=null && newsImage.getTag()!=null && newsImage.getTag().equals(this.smallnewsurl)){
					Bitmap result=ImageUtils.rect2squr(oldresult,(int)(NotificationAdapter.this.widthcoff*NotificationAdapter.this.width));
					if (result!=null){
						newsImage.setImageBitmap(result);
						puttocache(this.smallnewsurl,result,imgcache);
						pdb.insert(result,this.smallnewsurl);
					}
					
				}
			}else if(oldresult!=null){
				oldresult.recycle();
			}
		}

	}
	/**
	 * Holds the views of one inflated row; which fields are set depends on the layout chosen for
	 * its view type, and the rest stay null.
	 */
	private static class ViewHolder {
		RoundedImageView ProfilePic;
        ImageView SystemProfilePic;
		TextView ScreenName;
		TextView EventTime;
		TextView Content;
		TextView SysContent;
		Button zanbutton;
		Button replybutton;
		TextView FreeText;
		TextView newstitle;
		ImageView pics;
		LinearLayout newslayout;     
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The static formats are reset on every call because all instances share them.
		sourcedataformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        destdataformat.setTimeZone(TimeZone.getDefault());
        // Any bind re-enables the reply button's launch guard.
        commentbuttonclick=false;
        final NotificationItem notificationitem = getItem(position);
        
		ViewHolder viewHolder = null;
		// Check if an existing view is being reused, otherwise inflate the
		// view
		LayoutInflater inflater = LayoutInflater.from(getContext());

		if (convertView == null) {
			viewHolder = new ViewHolder();

			// Inflation happens only for a new row; a recycled row already has the layout for its
			// type, since ListView reuses views only within a type.
			if (getItemViewType(position)==Utils.NOTIFICATION_FOLLOW){
				convertView = inflater.inflate(R.layout.notifiyfollow_listitem,
							parent, false);
                viewHolder.ProfilePic = (RoundedImageView) convertView.findViewById(R.id.ProfilePic);
                viewHolder.ScreenName=(TextView)convertView.findViewById(R.id.ScreenName);
                viewHolder.EventTime =(TextView)convertView.findViewById(R.id.EventTime);

			}else if  (getItemViewType(position)==Utils.NOTIFICATION_ZAN
					||  getItemViewType(position)==Utils.NOTIFICATION_REPLY){
				convertView = inflater.inflate(R.layout.notifiyreply_listitem,
						parent, false);
				viewHolder.ProfilePic = (RoundedImageView) convertView.findViewById(R.id.ProfilePic);
                viewHolder.ScreenName=(TextView)convertView.findViewById(R.id.ScreenName);
                viewHolder.EventTime =(TextView)convertView.findViewById(R.id.EventTime);
                viewHolder.FreeText =(TextView)convertView.findViewById(R.id.FreeText);
                viewHolder.Content=(TextView)convertView.findViewById(R.id.Content);
                viewHolder.zanbutton=(Button)convertView.findViewById(R.id.zan);
                viewHolder.replybutton=(Button)convertView.findViewById(R.id.reply);
				viewHolder.newstitle=(TextView)convertView.findViewById(R.id.NewsTitle);
				viewHolder.pics=(ImageView)convertView.findViewById(R.id.NewsPics);
				viewHolder.newslayout=(LinearLayout)convertView.findViewById(R.id.NewsLayout);
			}else if ( getItemViewType(position)==Utils.NOTIFICATION_ZAN_NOPIC
					||  getItemViewType(position)==Utils.NOTIFICATION_REPLY_NOPIC){
				convertView = inflater.inflate(R.layout.notifiyreply_listitem_nopic,
						parent, false);
				viewHolder.ProfilePic = (RoundedImageView) convertView.findViewById(R.id.ProfilePic);
                viewHolder.ScreenName=(TextView)convertView.findViewById(R.id.ScreenName);
                viewHolder.EventTime =(TextView)convertView.findViewById(R.id.EventTime);
                viewHolder.FreeText =(TextView)convertView.findViewById(R.id.FreeText);
                viewHolder.Content=(TextView)convertView.findViewById(R.id.Content);
                viewHolder.zanbutton=(Button)convertView.findViewById(R.id.zan);
                viewHolder.replybutton=(Button)convertView.findViewById(R.id.reply);
				viewHolder.newstitle=(TextView)convertView.findViewById(R.id.NewsTitle);
				viewHolder.newslayout=(LinearLayout)convertView.findViewById(R.id.NewsLayout);

			}else if ( getItemViewType(position)==Utils.NOTIFICATION_SYSTEM){
				convertView = inflater.inflate(R.layout.notifiysystem,
						parent, false);
				viewHolder.SystemProfilePic = (ImageView) convertView.findViewById(R.id.ProfilePic);
                viewHolder.ScreenName=(TextView)convertView.findViewById(R.id.ScreenName);
                viewHolder.EventTime =(TextView)convertView.findViewById(R.id.EventTime);
				viewHolder.SysContent=(TextView)convertView.findViewById(R.id.Content);

			}else if ( getItemViewType(position)==Utils.NOTIFICATION_PRODUCT){
				// No row of its own yet: the system row's, whose name and time the shared code
				// below fills.
				convertView = inflater.inflate(R.layout.notifiysystem,
						parent, false);
				viewHolder.ScreenName=(TextView)convertView.findViewById(R.id.ScreenName);
				viewHolder.EventTime =(TextView)convertView.findViewById(R.id.EventTime);
			}
			// The holder is kept on the row so reuse skips the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A row whose tag is not its holder ends with null being returned.
		if (convertView.getTag() == null
				|| !convertView.getTag().equals(viewHolder)) {
			convertView = null;
		} else {
			// Every row layout shown sets ScreenName, so bolding it is done once for all types.
			TextPaint tp=viewHolder.ScreenName.getPaint();
			tp.setFakeBoldText(true);
			
			try{
			
				// Parses the server time as GMT+8 and reformats it in the local zone; the string
				// is shown for older items and the Date gives the age in milliseconds.
				Date commentdate=destdataformat.parse( destdataformat.format(sourcedataformat.parse(notificationitem.notificationtime)) );
				String commentdatestr=destdataformat.format(sourcedataformat.parse(notificationitem.notificationtime));
				
				
				Date now = new Date();
	
				long diff = now.getTime() - commentdate.getTime();
				
				// Splits the age into units, e.g. 2 h 5 min gives diffMinutes 5, diffHours 2,
				// diffDays 0, shown as "2小时前" (2 hours ago).
				int diffMinutes =(int) (diff / (60 * 1000) % 60);
				int diffHours = (int)(diff / (60 * 60 * 1000) % 24);
				int diffDays = (int)(diff / (24 * 60 * 60 * 1000));
				// Labels are just now, N minutes, N hours or N days ago. A time in the future
				// gives negative parts, which match no branch and fall through to the full date.
				if (diffHours==0 && diffDays==0 && diffMinutes==0){
					viewHolder.EventTime.setText("刚刚");
				}else if( diffHours==0 && diffDays==0 && diffMinutes>0 ){
					viewHolder.EventTime.setText(diffMinutes+"分钟前");
				}else if (diffHours>0 && diffDays==0 ){
					viewHolder.EventTime.setText(diffHours+"小时前");
				}
				else if (diffDays> 0 &&diffDays< 4){
					viewHolder.EventTime.setText(diffDays+"天前");
				}
				else {
					// Four days or more shows the local date and time instead.
					viewHolder.EventTime.setText(commentdatestr);
				}
			}catch(Exception e){
				e.printStackTrace();
				// Unparsed, the time is shown as sent rather than a recycled row's.
				viewHolder.EventTime.setText(notificationitem.notificationtime);
			}
			
			if (getItemViewType(position)==Utils.NOTIFICATION_PRODUCT){
			}
			
			// System rows use the fixed system avatar and a red title in place of a sender.
			if ( getItemViewType(position)==Utils.NOTIFICATION_SYSTEM){
				viewHolder.SysContent.setText( notificationitem.content);
                viewHolder.SystemProfilePic.setImageBitmap(sysdefhead);
                viewHolder.ScreenName.setText(R.string.systemnotification);
                viewHolder.ScreenName.setTextColor(Color.RED);
			}
			if ( getItemViewType(position)==Utils.NOTIFICATION_FOLLOW ||
					getItemViewType(position)==Utils.NOTIFICATION_REPLY ||
					getItemViewType(position)==Utils.NOTIFICATION_ZAN ||
					getItemViewType(position)==Utils.NOTIFICATION_REPLY_NOPIC ||
					getItemViewType(position)==Utils.NOTIFICATION_ZAN_NOPIC	 ){


               viewHolder.ScreenName.setText(notificationitem.hostscreenname);
               // Opens the sender's FriendActivity with uid and login method; the same intent is
               // built for taps on the avatar.
               viewHolder.ScreenName.setOnClickListener(new OnClickListener() {
   					@Override
   					public void onClick(View v) {
   						Bundle b=new Bundle();
   						b.putString("uid", notificationitem.fromuid);
   						b.putString("loginmethod", notificationitem.fromloginmethod);
   						b.putBoolean("isown",true);
   						Intent intent=new Intent();
   						intent.setClass(NotificationAdapter.this.ConText, FriendActivity.class);
   						intent.putExtras(b);
   						// NEW_TASK is needed because the intent is started from ConText, which is
   						// not necessarily an Activity.
   						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   						NotificationAdapter.this.ConText.startActivity(intent);
   						origAct.overridePendingTransition(R.anim.in_from_right,
   								R.anim.stay);
   					}
               });
               
               
               
               
               // The tag is set before the default avatar and any lookup, so a download started
               // for an earlier item of this recycled row no longer matches.
               String smalltargetprofilepicurl="SMALLHEAD"+notificationitem.hostpic;
  	        	String targetprofilepicurl=notificationitem.hostpic;
  	        	viewHolder.ProfilePic.setTag(smalltargetprofilepicurl);
  	        	//default loading
  	        	viewHolder.ProfilePic.setImageBitmap(smalldefhead);
  	        	
  	        	// Memory hit: a freshly scaled copy of the cached bitmap is shown.
  	        	if( imgcache.containsKey(smalltargetprofilepicurl) && viewHolder.ProfilePic.getTag()!=null && viewHolder.ProfilePic.getTag().equals(smalltargetprofilepicurl)){
  	        		//if the bitmap in cache, use it !
  	        		viewHolder.ProfilePic.setImageBitmap(Bitmap.createScaledBitmap(imgcache.get(smalltargetprofilepicurl), (int)(widthcoff*this.width), (int)(widthcoff*this.width), false));

  	        		System.out.println("fetch from map "+smalltargetprofilepicurl);
  	        	}else if (!imgcache.containsKey(smalltargetprofilepicurl) && pdb.select(smalltargetprofilepicurl)!=null  && viewHolder.ProfilePic.getTag()!=null && viewHolder.ProfilePic.getTag().equals(smalltargetprofilepicurl)){
  	        		// Database hit: the bitmap is shown and promoted to the memory map; select is
  	        		// called once for the check and twice here.
  	        		viewHolder.ProfilePic.setImageBitmap(pdb.select(smalltargetprofilepicurl));
  	        		puttocache(smalltargetprofilepicurl,pdb.select(smalltargetprofilepicurl),imgcache);
  	        		System.out.println("get pic from db "+smalltargetprofilepicurl);
  	        	}else{
  	        		System.out.println("download from internet "+smalltargetprofilepicurl);
  	        		// Neither store has it: the download starts and the default avatar stays until
  	        		// onPostExecute replaces it.
  	        		new DownloadImageTask(viewHolder.ProfilePic,null).execute(targetprofilepicurl);
  	        	}
  	        	
               viewHolder.ProfilePic.setOnClickListener( new OnClickListener() {
   					@Override
   					public void onClick(View v) {
   						Bundle b=new Bundle();
   						b.putString("uid", notificationitem.fromuid);
   						b.putString("loginmethod", notificationitem.fromloginmethod);
   						b.putBoolean("isown",true);
   						Intent intent=new Intent();
   						intent.setClass(NotificationAdapter.this.ConText, FriendActivity.class);
   						intent.putExtras(b);
   						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   						NotificationAdapter.this.ConText.startActivity(intent);
   						origAct.overridePendingTransition(R.anim.in_from_right,
   								R.anim.stay);
   					}
   				});
               
              
               if(getItemViewType(position)==Utils.NOTIFICATION_REPLY ||
       					getItemViewType(position)==Utils.NOTIFICATION_ZAN ||
       					getItemViewType(position)==Utils.NOTIFICATION_REPLY_NOPIC ||
       					getItemViewType(position)==Utils.NOTIFICATION_ZAN_NOPIC	 ){
            	    // Rows of all four comment types show the comment text, a news link and the
            	    // like and reply buttons.
            	    viewHolder.Content.setText(notificationitem.commentitem.content);   
       				
       				// A tap on the news block opens NewsWebView2 with the news fields and its
       				// picture list.
       				viewHolder.newslayout.setOnClickListener(new OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						Bundle b=new Bundle();
    						b.putString("newslink", notificationitem.newsitem.newslink );
    						b.putString("newstitle", notificationitem.newsitem.newstitle );
    						b.putString("newstxt", notificationitem.newsitem.newstxt );
    						b.putString("newstime", notificationitem.newsitem.newstime );
    						b.putString("site", notificationitem.newsitem.site);
    						b.putStringArray("pics", notificationitem.newsitem.pics);

    						Intent intent=new Intent(origAct,NewsWebView2.class);
    						intent.putExtras(b);
    						origAct.startActivity(intent);
    						origAct.overridePendingTransition(R.anim.in_from_right,
    								R.anim.stay);
    					}
        			});
	               //是否已经点赞
	       		   Button tmpzanbutton 	= viewHolder.zanbutton;
	       		   // The like button's look and listener are chosen from the item's yizan flag, so
	       		   // a recycled button shows this item's state.
	       		   if(!notificationitem.commentitem.yizan){
	       			   viewHolder.zanbutton.setBackgroundResource(R.drawable.commentzanbutton);
	       			   // Captured for the background request, which runs after getView has
	       			   // returned.
	       			   final String tmptarget=notificationitem.commentitem.hashkey;
	       			   final String tmpnewslink=notificationitem.newsitem.newslink;
	       			   
	       			   viewHolder.zanbutton.setCompoundDrawables(zanimg, null, null, null);
	       			   viewHolder.zanbutton.setText(  Utils.num2str(notificationitem.commentitem.zan) );
       			        viewHolder.zanbutton.setOnClickListener(new OnClickListener() {
            					@Override
            					public void onClick(View v) {
            						// Rechecked on tap, so only the first tap on an unliked
            						// comment sends the request.
            						if (!notificationitem.commentitem.yizan){
            							// The network call runs off the UI thread; its result is
            							// not checked, and the row changes without waiting for it.
            							new Thread(new Runnable() {
            								@Override
            								public void run() { 
            									JsonReader.dingcomment(tmptarget,tmpnewslink,settings,imei);
            									
            								}
            							}).start();
            							// Updates the row at once and records the like on the
            							// item, so a later rebind takes the liked branch.
            							tmpzanbutton.setBackgroundResource(R.drawable.commentyizanbutton);

            							// commentitem.zan counts the like, so a rebind shows it too.
            							tmpzanbutton.setText(  Utils.num2str(++notificationitem.commentitem.zan) );	
            							tmpzanbutton.setTextColor(Color.BLACK);
            							tmpzanbutton.setCompoundDrawables(yizanimg, null, null, null);
            							notificationitem.commentitem.yizan=true;
            						}
            					}
            			});
	       		   }else{
	       			    // A recycled button may still hold another row's like listener.
	       			    viewHolder.zanbutton.setOnClickListener(null);
	       			    // Shows the liked state with the stored count; tapping does nothing.
	       			    viewHolder.zanbutton.setBackgroundResource(R.drawable.commentyizanbutton);
       			        viewHolder.zanbutton.setText(  Utils.num2str(notificationitem.commentitem.zan ) );	
	       			    viewHolder.zanbutton.setTextColor(Color.BLACK);
	       			    viewHolder.zanbutton.setCompoundDrawables(yizanimg, null, null, null);

	       		   }
 		    	 
 		    	 //评论
 		    	viewHolder.replybutton.setBackgroundResource(R.drawable.commentzanbutton);
 		    	// Opens CommentActivity to reply to this comment, passing the news and the
 		    	// original comment and its author.
 		    	viewHolder.replybutton.setOnClickListener(new OnClickListener() {
 		    					@Override
 		    					public void onClick(View v) {
 		    						// Blocks a double tap from launching two comment screens
 		    						// before the next row bind.
 		    						if(!commentbuttonclick){
 		    							commentbuttonclick=true;
 		    							Bundle b=new Bundle();
 		    							
 		    							b.putString("newslink", notificationitem.newsitem.newslink );
 		    							b.putString("newstitle", notificationitem.newsitem.newstitle );
 		    							b.putString("newstxt", notificationitem.newsitem.newstxt );
 		    							b.putStringArray("pics", notificationitem.newsitem.pics);
 		    							b.putString("origcontent",notificationitem.commentitem.content);
 		    							b.putString("origscreenname", notificationitem.commentitem.screenname);
 		    							b.putString("target",notificationitem.commentitem.hashkey);
 		    							b.putInt("actiontype",Utils.ACTION_REPLY);
 		    							Intent intent=new Intent();
 		    							intent.putExtras(b);
 		    							intent.setClass(origAct, CommentActivity.class);
 		    							// The result comes back to origAct under
 		    							// Utils.REQUEST_REPLY.
 		    							origAct.startActivityForResult(intent,Utils.REQUEST_REPLY);
 		    							origAct.overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
 		    						}
 		    					}

 		    			});
 		    	   
 		    	 //评论或点赞
 		    	 if (getItemViewType(position)==Utils.NOTIFICATION_REPLY   || 
 		    			getItemViewType(position)==Utils.NOTIFICATION_REPLY_NOPIC					) 
 		    	 {
 		    		 // Both REPLY types get the reply caption; both ZAN types get the like
 		    		 // caption.
 		    		 viewHolder.FreeText.setText(R.string.replyyourcomment);
 		    	 }else{
 		    		viewHolder.FreeText.setText(R.string.zanyourcomment);
 		    	 }
           		 
           		 
 		    	 viewHolder.newstitle.setText(notificationitem.newsitem.newstitle);
 		    	 
 		    	 if( getItemViewType(position)==Utils.NOTIFICATION_REPLY_NOPIC	||
 		    			getItemViewType(position)==Utils.NOTIFICATION_ZAN_NOPIC){
 		    		 // Without a thumbnail the title takes 65% of the screen width, about 702 px
 		    		 // on a 1080 px screen.
 		    		 viewHolder.newstitle.setWidth((int)(( 1-gapwidthcoff)*this.width));
 		    	 }else{
 		        		// Only picture rows reach here, so pics[0] exists and is non-empty, as
 		        		// getItemViewType checked.
 		        		String smalltargetnewspicurl="SMALL"+notificationitem.newsitem.pics[0];
 		    	        String targetnewspicurl=notificationitem.newsitem.pics[0];

 		    	        // With a thumbnail the title gets about 55% of the width and the image
 		    	        // 10%, e.g. about 594 px and 108 px on a 1080 px screen.
 		    	        viewHolder.newstitle.setMaxWidth((int)(( 1-widthcoff-gapwidthcoff)*this.width));
 		    	        viewHolder.newstitle.setWidth((int)(( 1-widthcoff-gapwidthcoff)*this.width));
 		        		viewHolder.pics.setMaxWidth((int)(widthcoff*this.width));
 		        		viewHolder.pics.setMinimumWidth((int)(widthcoff*this.width));
 		        		
 		        		// Shows the loading image and sets the tag before the lookup, as for the
 		        		// avatar.
 		        		viewHolder.pics.setImageBitmap(loadingimg);
 		        		viewHolder.pics.setTag(smalltargetnewspicurl);
 		        		
 		        	  // Memory hit: unlike the avatar, the cached bitmap itself is shown without
 		        	  // scaling.
 		        	  if( imgcache.containsKey(smalltargetnewspicurl) && viewHolder.pics.getTag()!=null && viewHolder.pics.getTag().equals(smalltargetnewspicurl)){
 		        		  //if the bitmap in cache, use it !
 		        		  viewHolder.pics.setImageBitmap(imgcache.get(smalltargetnewspicurl));
 		        		  System.out.println("fetch from map "+smalltargetnewspicurl);
 		        	  }else if (!imgcache.containsKey(smalltargetnewspicurl) && pdb.select(smalltargetnewspicurl)!=null  && viewHolder.pics.getTag()!=null && viewHolder.pics.getTag().equals(smalltargetnewspicurl)){
 		        		  // Database hit: the bitmap is shown and added to the memory map.
 		        		  viewHolder.pics.setImageBitmap(pdb.select(smalltargetnewspicurl));
 		        		  puttocache(smalltargetnewspicurl,pdb.select(smalltargetnewspicurl),imgcache);
 		        		  System.out.println("get pic from db "+smalltargetnewspicurl);
 		        	  }else{
 		        		  System.out.println("download from internet "+smalltargetnewspicurl);

 		        		//net access
 		        		try{
 		        		
 		        			// Any exception while starting the task is printed and the loading
 		        			// image stays.
 		        			new DownloadImageTask(null,viewHolder.pics).execute(targetnewspicurl);
 		        		
 		        		}catch(Exception e){
 		        			e.printStackTrace();
 		        		}
 		        		}	
 		    	 }
 		    }
			
				
		}	
		}
		return convertView;
		
	}
	
	/**
	 * Adds one bitmap to the given map, emptying the whole map first once it holds more than
	 * Utils.CACHE_LIMIT entries.
	 */
	private  void puttocache(String picurl, Bitmap img, HashMap<String,Bitmap> cache) {            

		try{
			// With a limit of N, the map grows to N+1 entries and the next put clears it down to a
			// single entry.
			if(cache.size() > Utils.CACHE_LIMIT){
				cache.clear();
			}
			cache.put(picurl, img);
		}catch(Exception e){
			// If anything goes wrong the map is emptied and the new bitmap is not stored.
			e.printStackTrace();
			cache.clear();
		}

	}
	
	
	

}
