/*
 * Shows one news picture and lets the user save it to the gallery. onCreate reads the picture link
 * and news title from the intent extras, then downloads on a background thread and scales the
 * picture to fit above the download button. The thread posts one success or failure code to
 * handler on the main thread. On success the picture is shown and the download button appears with
 * a save listener; on failure a toast is shown and the activity finishes. onDestroy recycles the
 * kept bitmap.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ImageActivity extends Activity {
	private int width,height;
	private String piclink,newstitle;
	private Intent rIntent;
	private ImageView downloadbutton;
	private ImageView imagedisplay;
	private Toast toast;
	private Drawable downloadpic=null;
	/**
	 * Fractions of the screen: the button is a square 0.12 of the width wide, and 0.3 of the
	 * height is also kept free when the picture's height is limited.
	 */
	private float downloadpiccoff=0.12f,gapcoff=0.3f;
	private Bitmap picdownload=null;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Success needs both the success code and a bitmap; anything else counts as a failure
			// and closes the screen.
			if(msg.what==Utils.PIC_DOWNLOAD_SUCCEED&&picdownload!=null){
				imagedisplay.setImageBitmap(picdownload);
				downloadbutton.setVisibility(View.VISIBLE);
				// The save listener is attached only after a successful download, so picdownload
				// is set whenever it runs.
				downloadbutton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
					TextView text = (TextView) layout.findViewById(R.id.textToShow);
					try{
						Time today = new Time(Time.getCurrentTimezone()); 
						today.setToNow(); 
						// The title is the news title plus the hour, minute and second, so saves
						// of the same news get different titles.
						// insertImage answers null when the gallery refuses the picture.
						if (MediaStore.Images.Media.insertImage(getContentResolver(), picdownload, newstitle+today.format("%k:%M:%S"), "") == null)
							text.setText(R.string.picdownloadfail);
						else
							text.setText(R.string.picdownloadsucceed);
						toast.setView(layout);
						toast.show();
					}
					catch (Exception e) {
						e.printStackTrace();
						text.setText(R.string.picdownloadfail);
						toast.setView(layout);
						toast.show();
					}
					}
				});
			}
			else{
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast, (ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.picdownloadfail);
				toast.setView(layout);
				toast.show();
				finish();
			}
		}
	};

protected void onDestroy(){
	super.onDestroy();
	System.out.println("Collect the image >>");
	// Recycling frees the scaled bitmap's pixel memory when the screen closes.
	if(picdownload !=null){
		picdownload.recycle();
		picdownload=null;
	}
}
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_image);
	toast = new Toast(getApplicationContext());
	toast.setGravity(Gravity.CENTER, 0, 0);
	toast.setDuration(Toast.LENGTH_SHORT);
	WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	DisplayMetrics metrics = new DisplayMetrics();
	wm.getDefaultDisplay().getMetrics(metrics);
	width = metrics.widthPixels;
	height=metrics.heightPixels;
	//set the download button stuff
	downloadbutton = (ImageView) findViewById(R.id.downloadbutton);
	// The download icon is scaled to a square 0.12 screen widths wide, e.g. 129 px on a 1080 px
	// screen, and its bounds are set to match.
	downloadpic = new BitmapDrawable(getApplicationContext().getResources(),Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.download),(int) (width * downloadpiccoff),(int) (width * downloadpiccoff), false));
	downloadpic.setBounds(0, 0, (int) (width * downloadpiccoff),(int) (width * downloadpiccoff));
	downloadbutton.setImageDrawable(downloadpic);
	// tapping the image closes the activity
	imagedisplay=(ImageView)findViewById(R.id.imageview);
	imagedisplay.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v){
			finish();
		}
	});
	rIntent = getIntent();
	Bundle b = rIntent.getExtras();
	// The link is downloaded with a size limit of Utils.LARGE_IMAGE_MAX_SIZE.
	piclink = b.getString("image");
	newstitle = b.getString("newstitle");

	new Thread(new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			try {
				String TAG = "newspic";
				Bitmap oldresult = ImageUtils.downloadimg(piclink,Utils.LARGE_IMAGE_MAX_SIZE);
				if(oldresult!=null){
					// Height-to-width ratio of the download, used to keep its proportions when
					// scaling.
					float h2wratio=(float)oldresult.getHeight()/oldresult.getWidth();
					int picwidth,picheight;
					Log.e(TAG, "h2wratio"+h2wratio);
					Log.e(TAG, "width"+width);
					Log.e(TAG, "height"+height);
					// Full width is used unless that makes the picture taller than the height left
					// after the button and the 0.3 gap. On 1080x1920 that limit is 1920-129.6-576
					// = 1214.4 px: a ratio of 0.75 gives 1080x810, while a ratio of 2 would be
					// 2160 px tall, so it becomes 1214 high and 607 wide.
					if((width*h2wratio)<(height-width*downloadpiccoff-gapcoff*height)){
						picwidth=width;
						picheight=(int)(h2wratio*width);
					}else{
						picheight=(int)(height-width*downloadpiccoff-gapcoff*height);
						picwidth=(int)(picheight/h2wratio);
					}
					picdownload= Bitmap.createScaledBitmap(oldresult,picwidth,picheight,false);
					// Only the scaled copy is kept. At its own size the scaled copy is the
					// download itself.
					if (picdownload != oldresult)
						oldresult.recycle();
					msg.what = Utils.PIC_DOWNLOAD_SUCCEED;
					}
					else{
						// A null download counts as a failure.
						msg.what=Utils.PIC_DOWNLOAD_FAIL;
					}	
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception in the download or scaling is a failure; the finally block posts
				// exactly one message either way.
				msg.what=Utils.PIC_DOWNLOAD_FAIL;
			} finally {
				handler.sendMessage(msg);
			}
		}
	}).start();
}


}
