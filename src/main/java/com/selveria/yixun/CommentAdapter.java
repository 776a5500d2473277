/*
 * Binds a list of comments to ListView rows. Each row shows the author's name and avatar, the
 * text, a relative time, a like button and a reply button. getView reuses row views through a
 * ViewHolder kept in the view's tag, and starts a DownloadImageTask for any avatar not in the
 * in-memory cache. The task stores the squared image through puttocache, and draws it only if the
 * image view still carries that URL as its tag. Each task queues a message to timehandler that
 * cancels it after Utils.timeout. Taps open FriendActivity or CommentActivity from origAct, and a
 * like is sent on a background thread while the row updates at once.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.WeakHashMap;

@SuppressLint("SimpleDateFormat")
public class CommentAdapter extends ArrayAdapter<CommentItem> {
	private Context ConText;
	/**
	 * Avatar side as a fraction of screen width: on a 1080 px wide screen this gives 108 px
	 * squares, for both cached and freshly downloaded avatars.
	 */
	private static float widthcoff=0.1f;
	private int width;
	/**
	 * Static, so every adapter instance shares it. getView resets it to false on each bind, and
	 * the reply listener sets it to true to ignore further taps until the next bind.
	 */
	public static Boolean commentbuttonclick;
    /**
     * Parses server times, which getView reads as GMT+8. The destination format uses the same
     * pattern but the device's zone, so the two differ only in zone.
     */
    @SuppressLint("SimpleDateFormat") private static SimpleDateFormat sourcedataformat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @SuppressLint("SimpleDateFormat") private static SimpleDateFormat destdataformat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private String imei;
    private SharedPreferences settings;
    /**
     * Avatars keyed by URL string. puttocache empties the whole map once it holds more than
     * Utils.CACHE_LIMIT entries, and the weak keys let an entry disappear once nothing else refers
     * to its URL string.
     */
    private WeakHashMap<String, Bitmap> imgcache = new  WeakHashMap<String,Bitmap>();
    /**
     * Like-icon side as a fraction of screen width, e.g. 54 px on a 1080 px screen.
     */
    private float handwidthcoff=0.05f;
    private String newstitle,newslink,newstxt;
    private String[] sharepics;
    private Bitmap smalldefhead;
    private Drawable yizanimg;
    private Drawable zanimg;
    private Activity origAct;

	//超时后取消下载任务
	@SuppressLint("HandlerLeak")
	private Handler timehandler = new Handler(){  
         @Override  
         public void handleMessage(Message msg) {
        	 DownloadImageTask temptask=(DownloadImageTask)msg.obj;
	         System.out.println("!!!!kill the sync task as 10s");
        	 if(!temptask.isCancelled())
        		 temptask.cancel(true);
         } 
	}; 

	/**
	 * The screen width is read once here, so icon and avatar sizes stay fixed for this adapter's
	 * life. Both like icons are decoded, scaled to width*handwidthcoff and given bounds, which
	 * setCompoundDrawables needs in order to draw them.
	 */
	public CommentAdapter(Context context, ArrayList<CommentItem> commentitems,String newslink,String newstitle,String newstxt,String[] sharepics,Activity origAct,Bitmap smalldefhead) {
		super(context, R.layout.comment_listitem, commentitems);
		ConText=context;
		// Sent with every like request through JsonReader.dingcomment.
		imei=Utils.getIMEI(context);
	    this.newstxt=newstxt;
	    this.newslink=newslink;
	    this.newstitle=newstitle;
	    this.sharepics=sharepics;
	    this.origAct=origAct;
		settings=context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		WindowManager wm = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE)); 
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    width=metrics.widthPixels;
	    this.smalldefhead=smalldefhead;
	    this.zanimg = new BitmapDrawable(ConText.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), R.drawable.ding), (int)(width*handwidthcoff), (int)(width*handwidthcoff), false));
	    zanimg.setBounds(0, 0, (int)(width*handwidthcoff), (int)(width*handwidthcoff));
	    this.yizanimg= new BitmapDrawable(ConText.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), R.drawable.yiding), (int)(width*handwidthcoff), (int)(width*handwidthcoff), false));
	    yizanimg.setBounds(0, 0, (int)(width*handwidthcoff), (int)(width*handwidthcoff));
	}
	
	//建立holder，由于要缓存图片，要不然非常卡顿
	private static class ViewHolder {
		TextView ScreenName;
		TextView CommentTime;
		TextView Content;
		RoundedImageView ProfilePic;
		Button zanbutton;
		Button replybutton;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			    
	  // The zones are set on every bind because both formatters are static and shared. The source
	  // zone is fixed at GMT+8, while the destination follows the device.
	  sourcedataformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	  destdataformat.setTimeZone(TimeZone.getDefault());
	  // Get the data item for this position
	  final CommentItem commentitem = getItem(position);
	  //获取头像url
	  final String targetpicurl=commentitem.profilepic;
	  ViewHolder viewHolder; // view lookup cache stored in tag
	  if (convertView == null) {
		viewHolder = new ViewHolder(); //创建holder
	    // If there's no view to re-use, inflate a brand new view for row
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    convertView = inflater.inflate(R.layout.comment_listitem, parent, false);//生成真正的条目界面
	    //逐一绑定holder，对一个holder下的每一个变量fork
	    viewHolder.ScreenName = (TextView) convertView.findViewById(R.id.ScreenName);
	    viewHolder.CommentTime = (TextView) convertView.findViewById(R.id.CommentTime);
	    viewHolder.Content = (TextView) convertView.findViewById(R.id.Content);
	    viewHolder.ProfilePic=(RoundedImageView) convertView.findViewById(R.id.ProfilePic);
	    viewHolder.zanbutton= (Button)convertView.findViewById(R.id.zan);
	    viewHolder.replybutton= (Button)convertView.findViewById(R.id.reply);
	    // Cache the viewHolder object inside the fresh view
	    convertView.setTag(viewHolder);
	  } else  { // 已创建，只需直接获取
	    viewHolder = (ViewHolder) convertView.getTag();
	  } //一定触发一个了，不然convertView=null
	  
	  
	  //检查holder是否已连接，若已连接操作view和holder内的变量
	  if (convertView.getTag() != null && convertView.getTag().equals(viewHolder)) {
  	  //holder已连接，填充holder
		  TextPaint tp=viewHolder.ScreenName.getPaint(); 
		  tp.setFakeBoldText(true);  
		  viewHolder.ScreenName.setText(commentitem.screenname); 
		  // Tapping the name or the avatar opens FriendActivity for this comment's author, passing
		  // uid, loginmethod and isown=true.
		  viewHolder.ScreenName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						Bundle b=new Bundle();
						b.putString("uid",commentitem.uid);
						b.putString("loginmethod",commentitem.loginmethod);
						b.putBoolean("isown", true);
						Intent intent=new Intent();
						intent.setClass(origAct, FriendActivity.class);
						intent.putExtras(b);
						origAct.startActivity(intent);
						origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
				}
			});
			  // The tag records which URL this image view currently wants. DownloadImageTask
			  // compares it before drawing, so a late download for a recycled row's earlier
			  // comment is not shown here.
			  viewHolder.ProfilePic.setTag(commentitem.profilepic);
			  // The default head goes in first so a recycled row does not keep the previous
			  // comment's avatar while the new one loads.
			  viewHolder.ProfilePic.setImageBitmap(smalldefhead);
			  viewHolder.ProfilePic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							Bundle b=new Bundle();
							b.putString("uid",commentitem.uid);
							b.putString("loginmethod",commentitem.loginmethod);
							b.putBoolean("isown", true);
							Intent intent=new Intent();
							intent.setClass(origAct, FriendActivity.class);
							intent.putExtras(b);
							origAct.startActivity(intent);
							origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
					}
				});
	    		if(imgcache.containsKey(targetpicurl)&&viewHolder.ProfilePic.getTag() != null&& viewHolder.ProfilePic.getTag().equals(targetpicurl)){//若图片已在缓存中，直接调用
	    			// A cached square is scaled again to widthcoff*width on every bind, which
	    			// creates a new bitmap each time.
	    			viewHolder.ProfilePic.setImageBitmap(Bitmap.createScaledBitmap(imgcache.get(targetpicurl),(int)(widthcoff*width), (int)(widthcoff*width), false));
			    	System.out.println("fetch from map "+targetpicurl);
	    		}else
			    	try{
			    		System.out.println("fetch from internet "+targetpicurl);
						// A fresh task starts on each bind. Only finished images enter the cache,
						// so several rows can download the same URL at once.
						new DownloadImageTask(viewHolder.ProfilePic).execute(targetpicurl);
					}catch(Exception e){//如果无法连接网络返回默认图标
						e.printStackTrace();
					};
		// Populate the data into the template view using the data object
		viewHolder.Content.setText(commentitem.content);
		try {
			//1分钟，向前一分钟算刚刚
			Date commentdate=destdataformat.parse(destdataformat.format(sourcedataformat.parse(commentitem.commenttime)));
			String commentdatestr=destdataformat.format(sourcedataformat.parse(commentitem.commenttime));
			Date curDate = new Date();
	        long diff = curDate.getTime() - commentdate.getTime();
	        // Splits the elapsed time into remainders. 90 minutes gives diffDays 0, diffHours 1
	        // and diffMinutes 30, so 1小时前 is shown. 2 days 3 hours gives 2天前. 4 days or more shows
	        // the full local date string.
	        int diffMinutes = (int) (diff/ (60 * 1000) % 60);
	        int diffHours = (int) (diff / (60 * 60 * 1000) % 24);
	        int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
	        if (diffHours == 0&&diffDays == 0&&diffMinutes==0) {
	        	viewHolder.CommentTime.setText("刚刚");
	        }else if (diffHours == 0&&diffDays == 0&&diffMinutes>0) {
	        	viewHolder.CommentTime.setText(diffMinutes+"分钟前");
	        }else if (diffHours > 0&&diffDays == 0) {
	        	viewHolder.CommentTime.setText(diffHours+"小时前");
	        }else if (diffDays > 0&&diffDays<4) {
	        	viewHolder.CommentTime.setText(diffDays+"天前");
	        } else{
	        	viewHolder.CommentTime.setText(commentdatestr);
	        }
				        
		}catch(Exception e){
			e.printStackTrace();
			// Unparsed, the time is shown as sent rather than a recycled row's.
			viewHolder.CommentTime.setText(commentitem.commenttime);
		}
		//判断是否需要点赞
		final Button tmpzanbutton = viewHolder.zanbutton;
    	if(!commentitem.yizan){
    		viewHolder.zanbutton.setBackgroundResource(R.drawable.commentzanbutton);
    		final String tmptarget=commentitem.hashkey;//确保临时目标是新闻第一次点击的目标
    		final String tmpnewslink=newslink;
    		viewHolder.zanbutton.setCompoundDrawables(zanimg, null, null, null);
    		viewHolder.zanbutton.setText(Utils.num2str(commentitem.zan));
    		viewHolder.zanbutton.setTextColor(Color.BLACK);
    		viewHolder.zanbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-checked on click so a second tap on the same item sends nothing. The
					// request runs off the UI thread, and the button is updated immediately
					// without waiting for it. commentitem.zan counts the like, so a rebind shows
					// it too.
					if(!commentitem.yizan){
						new Thread (new Runnable(){
				            @Override
				            public void run(){
				            	JsonReader.dingcomment(tmptarget, tmpnewslink, settings, imei);
				            }
				        }).start();
						tmpzanbutton.setBackgroundResource(R.drawable.commentyizanbutton);
			    		tmpzanbutton.setCompoundDrawables(yizanimg, null, null, null);
			    		tmpzanbutton.setText(Utils.num2str(++commentitem.zan));
			    		tmpzanbutton.setTextColor(Color.BLACK);
						commentitem.yizan=true;
					}
				}
			});
    	}else{//已赞就不给再赞了
    		// A recycled button may still hold another row's like listener.
    		viewHolder.zanbutton.setOnClickListener(null);
    		viewHolder.zanbutton.setCompoundDrawables(yizanimg, null, null, null);
    		viewHolder.zanbutton.setBackgroundResource(R.drawable.commentyizanbutton);
    		viewHolder.zanbutton.setText(Utils.num2str(commentitem.zan));
    		viewHolder.zanbutton.setTextColor(Color.BLACK);
    	}
    	viewHolder.replybutton.setBackgroundResource(R.drawable.commentzanbutton);
    	commentbuttonclick=false;
    	viewHolder.replybutton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Only the first tap after a bind opens CommentActivity, and its result returns to
    			// origAct under Utils.REQUEST_REPLY.
    			if(!commentbuttonclick){//防止多次点击发出多回复条
    				commentbuttonclick=true;
    				Bundle b=new Bundle();
    				b.putString("newslink", newslink);
    				b.putString("newstitle",newstitle);
    				b.putString("newstxt", newstxt);
    				b.putStringArray("pics", sharepics);
    				b.putString("origcontent",commentitem.content);
    				b.putString("origscreenname",commentitem.screenname);
    				// target carries the comment's hashkey, the same key a like sends.
    				b.putString("target", commentitem.hashkey);
    				b.putInt("actiontype",Utils.ACTION_REPLY);
    				Intent intent=new Intent();
    				intent.putExtras(b);
    				intent.setClass(origAct,CommentActivity.class);
    				origAct.startActivityForResult(intent, Utils.REQUEST_REPLY);
    				origAct.overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
    			}
    		}
    	});
	  }else
		  convertView=null;
	  
	  
	  // Return the completed view to render on screen
	  return convertView;
	 }
	
	/**
	 * Downloads one avatar URL off the UI thread, capped by Utils.IMAGE_MAX_SIZE, and delivers it
	 * to the image view given at construction.
	 */
	private class DownloadImageTask extends AsyncTask<String,Void,Bitmap> {
	     RoundedImageView bmImage;
	     String url;

	     public DownloadImageTask(RoundedImageView bmImage) {
	         this.bmImage = bmImage;
	     }
	     
	     protected Bitmap doInBackground(String... urls) {
			Message msg = timehandler.obtainMessage();  
			msg.obj=this;  
			// The timeout is armed before the download starts. The message is posted from the
			// background thread but handled on timehandler's thread.
			timehandler.sendMessageDelayed(msg,Utils.timeout);
			url=urls[0];
	        Bitmap img =ImageUtils.downloadimg(url,Utils.IMAGE_MAX_SIZE);
	        return img;
            
	     }
	     
         /**
          * A cancelled task never reaches onPostExecute, so any bitmap it produced is recycled
          * here.
          */
         protected void onCancelled(Bitmap img) {
        	 if (img!=null)
        		 img.recycle();
	     }
	     
	     protected void onPostExecute(Bitmap img) {
	    	 try{
		    	 if(img!=null){
		    		 System.out.println("finish downloading "+url);
			    	 // Squares the image to widthcoff*width pixels. Only the squared copy is
			    	 // cached and shown, and the downloaded original is recycled in the finally
			    	 // block.
			    	 Bitmap squrimg=ImageUtils.rect2squr(img, (int)(widthcoff*width));
			    	 if(squrimg!=null){
			    		 puttocache(url, squrimg);
			    		 // Skipped when the view has been rebound to another comment's URL. The
			    		 // square still goes into the cache for later binds.
			    		 if (bmImage.getTag() != null && bmImage.getTag().equals(url))
			    			 bmImage.setImageBitmap(squrimg);
			    	 }
		    	}
	    	 }catch(Exception e){
	    		 e.printStackTrace();
	    	 }finally{
	    		 if (img!=null)
	    			 img.recycle();
	    	 }
	     }
	 }
	
	//节省内存防止内存不足，不能把所有的图片都存下来
    private void puttocache(String picurl,Bitmap img){
    	try{
	   // Once more than CACHE_LIMIT entries are held, the whole map is emptied before the new one
	   // is added, so it never holds more than CACHE_LIMIT+1 images.
	   if (imgcache.size()>Utils.CACHE_LIMIT)
		   imgcache.clear();
	   imgcache.put(picurl, img);
    	}catch(Exception e){
    		e.printStackTrace();
    		// On any failure the map is emptied and this image is not stored.
    		imgcache.clear();
    	}
    }
}
