/*
 * Builds list rows for news items, choosing one of two layouts by whether an item's first picture
 * URL is non-empty. getView fills a row through its ViewHolder, turns the item's GMT+8 time into a
 * relative label, and loads the picture from a weak in-memory map, then PictureDatabase, then a
 * DownloadImageTask. Running downloads are tracked in a static list shared by every adapter
 * instance, which is used to skip duplicate URLs and to cancel everything once it grows past
 * Utils.LIST_TASK_LIMIT. Each download also posts a delayed message that cancels it after
 * Utils.timeout. On success it fills both caches and sets the picture only if the ImageView's tag
 * still holds that URL.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class NewsAdapter extends ArrayAdapter<NewsItem> {
	
	/**
	 * The map holds its keys weakly, so an entry can vanish once nothing else references its URL
	 * string; puttocache also empties it wholesale past Utils.CACHE_LIMIT.
	 */
	private WeakHashMap<String,Bitmap> imgcache = new WeakHashMap<String,Bitmap>(); // cached pics in memory 
	/**
	 * Fraction of screen width given to a row picture: on a 1080-pixel screen the picture box and
	 * the loading and downloaded bitmaps are 270 pixels wide.
	 */
	private static float widthcoff = 0.25f; // newsimg width/maxwidthofyourcontainer
    /**
     * Subtracted along with widthcoff from the full width to size the text beside the picture: (1
     * - 0.25 - 0.1) * 1080 = 702 pixels.
     */
    private static float gapcoff = 0.1f; // extra gap in case the last bit of text is too close to the pic
    /**
     * Fraction of screen width given to the text of rows without a picture, 1026 pixels on a
     * 1080-pixel screen.
     */
    private static float fullmargin = .95f;
    private PictureDatabase pdb; // load/query pics using database
    /**
     * Static, so downloads started by any adapter instance share one list; indownload,
     * removetaskbyurl and stopalltask all scan it.
     */
    private static ArrayList<ImageTask> listtask = new ArrayList<ImageTask>();	 // in case there are too many tasks
    private Drawable zanimg;
    private Drawable commentimg;
    private Bitmap loadingimg;
    
    /**
     * Both formats use the same pattern and differ only in the time zone getView sets before each
     * use: the source reads GMT+8 and the destination writes the device zone. Being static, they
     * are shared by all instances.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat sourcedataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat destdataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
     
    /**
     * Screen width in pixels, read once in the constructor; every size in the adapter is a
     * fraction of it.
     */
    private int width;	
    private Context ConText;
    
    /**
     * Icon sides as fractions of width: 54 and 43 pixels on a 1080-pixel screen.
     */
    private float handwidthcoff = 0.05f;
    private float commentwidthcoff = 0.04f;
        
	/**
	 * Decodes and scales the three bitmaps once, so getView can reuse them for every row.
	 */
	public NewsAdapter(Context context, ArrayList<NewsItem> newsitems){
		super(context, R.layout.my_listitem, newsitems);
		this.pdb = PictureDatabase.getInstance(context);      
		this.ConText = context;
		WindowManager wm = (WindowManager)ConText.getSystemService(Context.WINDOW_SERVICE); 
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;			
		
		// handimg	
		this.zanimg = new BitmapDrawable(ConText.getResources(), 
				Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), R.drawable.ding)
																   , (int)(width*handwidthcoff)
																   , (int)(width*handwidthcoff)
																   , false));
		// setCompoundDrawables in getView takes the icon's size from these bounds.
		this.zanimg.setBounds(0, 0, (int)(width*handwidthcoff), (int)(width*handwidthcoff));
		
		// comment img
		this.commentimg = new BitmapDrawable(ConText.getResources(), 
				Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), R.drawable.reping)
						    							 , (int)(width*commentwidthcoff)
						    							 , (int)(width*commentwidthcoff)
														 , false));
		this.commentimg.setBounds(0, 0, (int)(width*commentwidthcoff), (int)(width*commentwidthcoff));
		// Placeholder shown while a picture loads, square with side widthcoff * width.
		this.loadingimg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), R.drawable.def_loading)
				 													   , (int)(width*widthcoff)
				 													   , (int)(width*widthcoff)
				 													   , false);
	}	
	
	@Override
	public int getViewTypeCount() {
	    // Declaring two types lets the list hand getView only recycled views of the matching type,
	    // so a recycled holder carries the fields that the branch for its type uses.
	    return 2;
	}

	@Override
	public int getItemViewType(int position) {
	    // An item with an empty pics array, or with a null or empty first URL, is a no-picture
	    // row; any later URLs are ignored.
	    NewsItem newsitem = getItem(position);
	    String targetpicurl = null;
	    if(newsitem.pics.length>0)targetpicurl = newsitem.pics[0];
	    
	    return (targetpicurl==null||targetpicurl.length()<=0) ? Utils.NO_PIC_NEWS : Utils.PIC_NEWS;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  		

		// Time zones are reset on the shared static formats for every row, before the parsing
		// below.
		sourcedataformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		destdataformat.setTimeZone(TimeZone.getDefault());
		NewsItem newsitem = getItem(position);	
		
		String targetpicurl = null;
		if(newsitem.pics.length>0)targetpicurl = newsitem.pics[0];
		
		System.out.println("List of tasks number !!!"+listtask.size());
		ViewHolder viewHolder;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {  
			viewHolder = new ViewHolder(); 
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if(getItemViewType(position)==Utils.PIC_NEWS){ 
		        convertView = inflater.inflate(R.layout.my_listitem, parent, false); 	        
		        viewHolder.newstitle = (TextView) convertView.findViewById(R.id.NewsTitle);
		        viewHolder.newstxt = (TextView) convertView.findViewById(R.id.NewsTxt);  
		        viewHolder.newstime = (TextView) convertView.findViewById(R.id.NewsTime);  
		        viewHolder.site = (TextView) convertView.findViewById(R.id.NewsSite);    
		        viewHolder.zannumview = (TextView) convertView.findViewById(R.id.zannum);   
		        viewHolder.commentnumview = (TextView) convertView.findViewById(R.id.commentnum);   
		        viewHolder.pics = (ImageView) convertView.findViewById(R.id.NewsPics);  
		        viewHolder.wrapper = (LinearLayout) convertView.findViewById(R.id.MyListItem);
		    }else{		    	
		        convertView = inflater.inflate(R.layout.my_listitem_no_pic, parent, false);   
		        
		        viewHolder.newstitle = (TextView) convertView.findViewById(R.id.NewsTitle);
		        viewHolder.newstxtnopic = (TextView) convertView.findViewById(R.id.NewsTxtNopic);  
		        viewHolder.newstime = (TextView) convertView.findViewById(R.id.NewsTime);  
		        viewHolder.site = (TextView) convertView.findViewById(R.id.NewsSite);    
		        viewHolder.zannumview = (TextView) convertView.findViewById(R.id.zannum);   
		        viewHolder.commentnumview = (TextView) convertView.findViewById(R.id.commentnum);   
		        
		        viewHolder.wrapper = (LinearLayout) convertView.findViewById(R.id.MyListItem);
		    }		    
		    convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The holder either came from this tag or was just stored in it, so this fails only when a
		// recycled view has no tag; the method then returns null.
		if(convertView.getTag()!=null&&convertView.getTag().equals(viewHolder)){
			if(getItemViewType(position)==Utils.PIC_NEWS){       	
				viewHolder.newstxt.setMaxWidth((int)((1f-widthcoff-gapcoff)*width));
				viewHolder.newstxt.setWidth((int)((1f-widthcoff-gapcoff)*width));
	        	viewHolder.newstxt.setTextColor(Color.BLACK);
	        	viewHolder.newstxt.setText(newsitem.newstxt);		        
	        	viewHolder.newstxt.setMaxLines(5); 
	        	
		        viewHolder.pics.setMaxWidth((int)(widthcoff*width));
		        viewHolder.pics.setMinimumWidth((int)(widthcoff*width));
		        
		        // solving the two following problems:
		        // 1: list view is reusing the views (old.new) item, so the wrong pictures are showing
		        // 2: multiple asynctasks are trying to insert a picture into the view
		        viewHolder.pics.setTag(targetpicurl);
		        // The placeholder goes in first, so a recycled ImageView does not keep showing the
		        // previous row's picture while this one loads.
		        viewHolder.pics.setImageBitmap(loadingimg);		        
		        // Lookup order is memory map, then PictureDatabase, then network; a database hit
		        // is also copied into the map so the next bind skips the query.
		        if(imgcache.containsKey(targetpicurl)&&viewHolder.pics.getTag()!=null&&viewHolder.pics.getTag().equals(targetpicurl)){
		        	viewHolder.pics.setImageBitmap(imgcache.get(targetpicurl));
		        	System.out.println("fetch from map "+targetpicurl);        	
		        }else if((!imgcache.containsKey(targetpicurl)&&pdb.select(targetpicurl)!=null)
		        		&&(viewHolder.pics.getTag()!=null&&viewHolder.pics.getTag().equals(targetpicurl))
		        		){
		        	viewHolder.pics.setImageBitmap(pdb.select(targetpicurl));
		        	puttocache(targetpicurl,pdb.select(targetpicurl));
		        	System.out.println("get pic from db "+targetpicurl);
		        }else{ 
		        	try{
		        		// when there are too many tasks, stop all of them
		        		// and start loading the new pages
		        		if(listtask.size()>Utils.LIST_TASK_LIMIT)stopalltask();
		        		// A URL already being fetched is not requested again. That task fills only
		        		// the ImageView it was created with, and only if that view's tag still
		        		// equals the URL.
		        		if(!indownload(targetpicurl)){
		        			System.out.println("download from internet: "+targetpicurl);  
				            // The task keeps the ImageView, whose tag is compared with the URL
				            // when the download ends.
				            DownloadImageTask task = new DownloadImageTask(viewHolder.pics);
				            listtask.add(new ImageTask(targetpicurl,task));
				            task.execute(targetpicurl);	
		        		}
		            }catch(Exception e){
		            	e.printStackTrace();
		            }
		        }
		       
		        
		    }else{
		    	viewHolder.newstxtnopic.setWidth((int)(fullmargin*width));
	        	viewHolder.newstxtnopic.setTextColor(Color.BLACK);
	        	viewHolder.newstxtnopic.setText(newsitem.newstxt);		        
	        	viewHolder.newstxtnopic.setMaxLines(5); 
		    }

			viewHolder.zannumview.setTextColor(0xC0000000);
			viewHolder.commentnumview.setTextColor(0xC0000000);
			// A zero or negative count hides its view, so a recycled row never keeps the previous
			// item's number.
			if(newsitem.zannum>0){
				viewHolder.zannumview.setText(Utils.num2str(newsitem.zannum));
				viewHolder.zannumview.setCompoundDrawables(zanimg, null, null, null );
				viewHolder.zannumview.setVisibility(View.VISIBLE);
			}else{
				viewHolder.zannumview.setVisibility(View.GONE);
			}
			if(newsitem.commentnum>0){
				viewHolder.commentnumview.setText(Utils.num2str(newsitem.commentnum));
				viewHolder.commentnumview.setCompoundDrawables(commentimg, null, null, null );
				viewHolder.commentnumview.setVisibility(View.VISIBLE);
			}else{
				viewHolder.commentnumview.setVisibility(View.GONE);
			}

		    // title
		    TextPaint tp = viewHolder.newstitle.getPaint(); 
	        // Fake bold is set on the title's paint on every bind.
	        tp.setFakeBoldText(true); 
	        viewHolder.newstitle.setTextColor(Color.BLACK);
			viewHolder.newstitle.setText(newsitem.newstitle);
			
			// site
			viewHolder.site.setTextColor(0xC0000000);  
			viewHolder.site.setText(newsitem.site);
			
			// time	   
			viewHolder.newstime.setTextColor(0xC0000000);  	        
			
			try {   			
	        	// The source text is read as GMT+8, written in the device zone and read back, so
	        	// newsdate is that instant cut to the minute. newsdatastr is the same local text
	        	// shown for older items; for example, 12:00 at GMT+8 shows as 04:00 on a device
	        	// set to GMT.
	        	Date newsdate = destdataformat.parse(destdataformat.format(sourcedataformat.parse(newsitem.newstime))); 
	        	String newsdatastr = destdataformat.format(sourcedataformat.parse(newsitem.newstime));
	        	Date now = new Date();                        
	            long diff = now.getTime() - newsdate.getTime();
	            // The difference is split into minutes within the hour, hours within the day and
	            // whole days: 90 minutes gives 30, 1 and 0.
	            int diffMinutes = (int)(diff / (60 * 1000) % 60);
	            
	            int diffHours = (int)(diff / (60 * 1000 * 60) % 24);
	            
	            int diffDays = (int)(diff / (60 * 1000 * 60 * 24));
	            
	            // A time in the future gives negative parts and is treated as just now.
	            if(diffHours<0||diffDays<0||diffMinutes<0){
	        		viewHolder.newstime.setText("刚刚");
	        	}else if((diffHours==0 && diffDays==0)){
	        		if(diffMinutes<5)viewHolder.newstime.setText("刚刚");
	        		else viewHolder.newstime.setText(diffMinutes+"分钟前");
	        	}else if(diffHours!=0 && diffDays==0){
	        		viewHolder.newstime.setText(diffHours+"小时前");
	        	}else if(diffDays>0 && diffDays<4){
	        		viewHolder.newstime.setText(diffDays+"天前");
	        	}else{
	        		viewHolder.newstime.setText(newsdatastr);
	        	}      		 	
	     	} catch (Exception e) { 			
	     		// If parsing fails, the time is shown as sent rather than a recycled row's.
	     		e.printStackTrace();
	     		viewHolder.newstime.setText(newsitem.newstime);
	     	}
		}else{ // in case that the view has been reused for new picture
			convertView = null;
		}   
        // Return the completed view to render on screen
        return convertView; 
    }
	
	/**
	 * Linear scan of the shared task list; returns true if any entry has this URL.
	 */
	private Boolean indownload(String targeturl){
		Boolean res = false;
		for(int i=0;i<listtask.size();i++){
			 if(listtask.get(i).picurl.equals(targeturl)){
				 res = true;
			 }
		 }
		return res;
	}
	
	/**
	 * Drops entries whose URL equals url; called when a download finishes and when its timeout
	 * message fires.
	 */
	private void removetaskbyurl(String url) {
		for(int i=0;i<listtask.size();i++){
			 if(url.equals(listtask.get(i).picurl)){
				 listtask.remove(i);
			 }
		 }
	}
	
	/**
	 * Called when the shared list passes Utils.LIST_TASK_LIMIT. A cancelled AsyncTask runs
	 * onCancelled instead of onPostExecute, so these tasks neither cache nor set a picture.
	 */
	private void stopalltask(){
		// cancel every running download and forget them
		for(int i=0;i<listtask.size();i++){
			String url = listtask.get(i).picurl;
			DownloadImageTask task = listtask.get(i).task;	 
			if(!task.isCancelled()){
				task.cancel(true);
				System.out.println("force stop the task: "+url);
			}
		}        
	    listtask.clear();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler timehandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) { 
        	DownloadImageTask temptask = (DownloadImageTask) msg.obj;
        	removetaskbyurl(temptask.url);
        	System.out.println("!!!!kill the sync task as 10s");
            if(!temptask.isCancelled())temptask.cancel(true);	        	
        }  
    };
    
    /**
     * Pairs a picture URL with its download task in the shared list, so a URL can be matched or
     * its task cancelled.
     */
    private class ImageTask{
    	public String picurl = null;
    	public DownloadImageTask task = null;
    	public ImageTask(String picurl, DownloadImageTask task){
    		this.picurl = picurl;
    		this.task = task;
    	}
    }  
	
	/**
	 * Widget references cached in a row's tag so rebinding skips findViewById; which fields are
	 * set depends on the layout that was inflated.
	 */
	public static class ViewHolder { 
		LinearLayout wrapper;
		TextView newstitle;  		
		TextView newstxt; 
		TextView newstxtnopic; 
		TextView zannumview; 
		TextView commentnumview;
		TextView newstime;
		TextView site; 
		ImageView pics;
	} 
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    String url = null;
	    // bmImage may be reused by the list view, so its tag is checked before setting the picture
	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        // The timeout message is queued before the download starts, on the handler created
	        // with the adapter, which takes the task from msg.obj.
	        Message msg = timehandler.obtainMessage();
	        msg.obj = this;
	        timehandler.sendMessageDelayed(msg, Utils.timeout);  
	       
	        url = urls[0];
	        // A null result is handled in onPostExecute by skipping both caches and the ImageView.
	        return ImageUtils.downloadimg(url, Utils.IMAGE_MAX_SIZE);
	    }

	    @Override
	    protected void onPostExecute(Bitmap oldresult) {
	    	 // Runs on the UI thread. The URL is removed from the list first, so a failure below
	    	 // does not leave it marked as downloading.
	    	 removetaskbyurl(url);
	    	 try{
		    	if(oldresult!=null){
			    	System.out.println("finish downloading "+url);
			    	// The downloaded bitmap is passed to ImageUtils.rect2squr with side widthcoff
			    	// * width, the same size as the placeholder; its result is what gets cached,
			    	// stored and shown.
			    	Bitmap result = ImageUtils.rect2squr(oldresult,(int)(widthcoff*width));  		    	
			    	if(result!=null){
				    	puttocache(url,result);
				    	pdb.insert(result,url);
				    	// The tag check keeps a recycled ImageView that now shows another item
				    	// from receiving this picture.
				    	if(bmImage.getTag()!=null&&bmImage.getTag().equals(url))bmImage.setImageBitmap(result);
			    	}
		    	}
	    	 }catch(Exception e){
	    		 e.printStackTrace();
	    	 }finally{
	    		 // Recycled whether or not the steps above succeeded.
	    		 if(oldresult!=null)oldresult.recycle();
	    	 }
	    }
	    
	    @Override
	    protected void onCancelled(Bitmap result){
	        if(result!=null)result.recycle();
	    }
	}
	
	/**
	 * When the map holds more than Utils.CACHE_LIMIT entries, it is emptied before the new one
	 * goes in; any exception also empties it.
	 */
	private void puttocache(String picurl,Bitmap img){
		System.out.println("Current num of pics in cache: "+imgcache.size());
		try{
			if(imgcache.size()>Utils.CACHE_LIMIT)imgcache.clear();
			imgcache.put(picurl, img);
		}catch(Exception e){
			e.printStackTrace();
			imgcache.clear();
		}
	}
}
