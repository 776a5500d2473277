/*
 * Fills a list with product rows in two layouts and loads each row's picture from an in-memory
 * map, then PictureDatabase, then a DownloadImageTask. Each ImageView is tagged with its url, so a
 * download only draws into a row still showing that product. The static listtask, shared by every
 * adapter instance, records running downloads by url so none starts twice. timehandler cancels a
 * task still running after Utils.timeout.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class ProductAdapter extends ArrayAdapter<ProductItem> {

	/**
	 * Holds the row's child views in the row's tag so recycled rows skip findViewById; description
	 * stays null in the layout without a description.
	 */
	public static class ViewHolder {
		TextView title;
		TextView price;
		TextView description;
		ImageView pics;
		LinearLayout wrapper;
		RelativeLayout rightbar;
	}
	
	private static float widthcoff = 0.25f;
	private static float gapcoff = 0.10f;
	
	private PictureDatabase pdb;
	private Context ConText;
	private static ArrayList<ImageTask> listtask = new ArrayList<ImageTask>();
	private WeakHashMap<String, Bitmap> imgcache = new WeakHashMap<String, Bitmap>();
	private int width;
	private Bitmap loadingimg;
	
	public ProductAdapter(Context context, ArrayList<ProductItem> productitems) {
		super(context, R.layout.productitem, productitems);
		
		this.pdb = PictureDatabase.getInstance(context);
		
		ConText = context;
		WindowManager wm = (WindowManager) ConText.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		loadingimg = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(ConText.getResources(), R.drawable.def_loading),
				(int)(width * widthcoff), (int)(width * widthcoff), false);
	}
	
	/**
	 * ListView needs each item view type to lie between 0 and getViewTypeCount() − 1, so
	 * Utils.PROD_TICKET and Utils.PROD must be 0 and 1 in some order.
	 */
	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ProductItem productitem = getItem(position);
	    return (productitem.type == Utils.PROD_TICKET) ? Utils.PROD_TICKET : Utils.PROD;
	}
	
	/**
	 * Created without a looper argument, the handler runs on the thread that builds the adapter
	 * and receives each task's timeout message, sent from doInBackground.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timehandler = new Handler() {
		public void handleMessage(Message msg) {
			DownloadImageTask temptask = (DownloadImageTask)msg.obj;
			// A finished or cancelled task has left the list already; its url may now be
			// another task's.
			if(!temptask.isCancelled() && temptask.getStatus() != AsyncTask.Status.FINISHED)
				removetaskbyurl(temptask.url);
			System.out.println("!!!!kill the sync task as 10s");
			// Cancelling a running task makes AsyncTask call onCancelled instead of onPostExecute,
			// which recycles any bitmap it got; for an already finished task the cancel has no
			// effect.
			if(!temptask.isCancelled())
				temptask.cancel(true);
		}
	};
	
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductItem productitem = getItem(position);
		ViewHolder viewHolder;
		String targetpicurl = productitem.bigpic;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			if (getItemViewType(position) == Utils.PROD_TICKET) {
				convertView = inflater.inflate(R.layout.productitem, parent, false);
				viewHolder.title = (TextView) convertView.findViewById(R.id.ProductTitle);
				viewHolder.price = (TextView) convertView.findViewById(R.id.Price);
				viewHolder.description = (TextView) convertView.findViewById(R.id.Description);
				viewHolder.pics = (ImageView) convertView.findViewById(R.id.ProductPic);
				viewHolder.wrapper = (LinearLayout) convertView.findViewById(R.id.ProductItem);
				viewHolder.rightbar = (RelativeLayout) convertView.findViewById(R.id.rightbar);
			}
			else if (getItemViewType(position) == Utils.PROD){
				convertView = inflater.inflate(R.layout.productitemnodesc, parent, false);
				viewHolder.title = (TextView) convertView.findViewById(R.id.ProductTitle);
				viewHolder.price = (TextView) convertView.findViewById(R.id.Price);
				viewHolder.pics = (ImageView) convertView.findViewById(R.id.ProductPic);
				viewHolder.wrapper = (LinearLayout) convertView.findViewById(R.id.ProductItem);
				viewHolder.rightbar = (RelativeLayout) convertView.findViewById(R.id.rightbar);
			}
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(convertView.getTag() != null && convertView.getTag().equals(viewHolder)) {
			// The picture column takes widthcoff and a gapcoff gap is left, so the text bar gets
			// the rest: on a 1080 px screen 0.65 × 1080 = 702 px, with the picture 270 px wide.
			viewHolder.rightbar.getLayoutParams().width = (int) ((1.0f - widthcoff - gapcoff) * width);
			viewHolder.pics.setMaxWidth((int)(widthcoff * width));
			viewHolder.pics.setMinimumWidth((int)(widthcoff * width));
			// A recycled row gets the new url here, so a late download for its old item no longer
			// matches the tag and is not drawn.
			viewHolder.pics.setTag(targetpicurl);
			
			// give every item a default loading img
			viewHolder.pics.setImageBitmap(loadingimg);
			if(imgcache.containsKey(targetpicurl) && viewHolder.pics.getTag() != null && viewHolder.pics.getTag().equals(targetpicurl)) {	// $/check in cache and ref to the right img
				viewHolder.pics.setImageBitmap(imgcache.get(targetpicurl));
				System.out.println("fetch from map " + targetpicurl);
			} else if (!imgcache.containsKey(targetpicurl) && pdb.select(targetpicurl) != null  // $/check in database 
				&& viewHolder.pics.getTag() != null && viewHolder.pics.getTag().equals(targetpicurl)) {
				viewHolder.pics.setImageBitmap(pdb.select(targetpicurl));
				puttocache(targetpicurl, pdb.select(targetpicurl));
				System.out.println("get pic from db " + targetpicurl);
			}
			else{ // $/start downloading image
				try {
					// Past the limit, every running download is cancelled and forgotten before
					// this one is considered.
					if(listtask.size() > Utils.LIST_TASK_LIMIT)
						stopalltask();
					if(!indownload(targetpicurl)) {
						System.out.println("download from internet: " + targetpicurl);
						
//						可能存在并发问题, 	导致多次重复下载
						DownloadImageTask task = new DownloadImageTask(viewHolder.pics);
						listtask.add(new ImageTask(targetpicurl, task));
						task.execute(targetpicurl);
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			viewHolder.title.getPaint().setFakeBoldText(true);
			viewHolder.title.setTextColor(0xff000000);
			viewHolder.title.setText(productitem.title);
			// PROD prices go through Utils.fen2yuan, while ticket prices are formatted as a whole
			// number with a fixed suffix and the row also shows the description.
			if (getItemViewType(position) == Utils.PROD) {
				viewHolder.price.setText(Utils.fen2yuan(productitem.price));
			} else if(getItemViewType(position) == Utils.PROD_TICKET ){
				viewHolder.price.setText(String.format("%d元起", productitem.price));
				viewHolder.description.setTextColor(0xc0000000);
				viewHolder.description.setTextColor(0xc0000000);
				viewHolder.description.setText(productitem.description);
			}
 		}
		
		else {
			convertView = null;
		}
		
		return convertView;
	}
	
	private Boolean indownload(String targeturl) {
		Boolean res = false;
		for(int i = 0; i < listtask.size(); i++)
			if(listtask.get(i).picurl.equals(targeturl))
				res = true;
		return res;
	}
	
	/**
	 * Removes matching entries; onPostExecute and the timeout handler call it so that a later
	 * getView can download that url again.
	 */
	private void removetaskbyurl(String url) {
		for(int i = 0; i < listtask.size(); i++)
			if(url.equals(listtask.get(i).picurl))
				listtask.remove(i);
	}
	
	private class ImageTask {
		public String picurl;
		public DownloadImageTask task;
		public ImageTask(String picurl, DownloadImageTask task) {
			this.picurl = picurl;
			this.task = task;
		}
	}
	
	/**
	 * Cancels each task not already cancelled, then empties the list, so tasks finishing later
	 * find no entry to remove.
	 */
	private void stopalltask() {
		for(int i = 0;  i < listtask.size(); i++) {
			String url = listtask.get(i).picurl;
			DownloadImageTask task = listtask.get(i).task;
			if(!task.isCancelled()) {
				task.cancel(true); 
				System.out.println("force stop the task: " + url);
			}
		}
		listtask.clear();
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		String url;
		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}
		protected Bitmap doInBackground(String... urls) {
			// 10s之后,如果没有下载完成, 则强制关闭下载线程
			Message msg = timehandler.obtainMessage();
			// The message carries the task itself so timehandler can check its state and cancel
			// it.
			msg.obj = this;
			timehandler.sendMessageDelayed(msg, Utils.timeout);
			
			this.url = urls[0];		
			return ImageUtils.downloadimg(this.url, Utils.IMAGE_MAX_SIZE);
		}
		
		protected void onCancelled(Bitmap oldresult) {
			if(oldresult != null)
				oldresult.recycle();
		}
		
		protected void onPostExecute(Bitmap oldresult) {
			// The entry is removed before any result handling, so it leaves listtask even when
			// scaling or storing throws.
			removetaskbyurl(this.url);
			try{
				if (oldresult != null) {
					System.out.println("finish downloading " + this.url);
					// The square side is the picture column width, e.g. 0.25 × 1080 = 270 px; the
					// scaled copy is what gets cached, stored and shown.
					Bitmap result = ImageUtils.rect2squr(oldresult, (int)(widthcoff * width));
					if (result != null) {
						puttocache(this.url, result);
						pdb.insert(result, this.url);
						if(bmImage.getTag() != null && bmImage.getTag().equals(this.url))
							bmImage.setImageBitmap(result);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// The full-size download is always recycled here, so rect2squr must return a
				// separate bitmap rather than oldresult itself.
				if(oldresult != null)
					oldresult.recycle();
			}
		}
	}
	
	private void puttocache(String picurl, Bitmap img) {
		// Keys are held weakly, so an entry can vanish once its url string is not referenced
		// elsewhere; past Utils.CACHE_LIMIT, or on any exception, the whole map is cleared rather
		// than single entries evicted.
		System.out.println("Current num of pics in cache: " + imgcache.size());
        try {
        	if(imgcache.size() > Utils.CACHE_LIMIT)
        		imgcache.clear();
        	imgcache.put(picurl, img);
        }catch (Exception e) {
        	e.printStackTrace();
        	imgcache.clear();
        }
	}
}
