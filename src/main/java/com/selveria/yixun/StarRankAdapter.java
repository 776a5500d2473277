/*
 * Fills the rows of a ranked star list: the rank and name, the keyword text, a follow button and a
 * faded background picture. getView looks for a row's background first in the in-memory map, then
 * in the picture database, and otherwise starts a DownloadImageTask. The task processes the
 * bitmap, stores it in both places and applies it only if the row still wants that picture.
 * Downloads are tracked in a static list shared by every adapter, which blocks a second download
 * of the same url, and timehandler cancels tasks that run too long. A follow tap makes the network
 * call on a new thread and reports back to followhandler, and a single shared flag keeps only one
 * request in flight.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class StarRankAdapter extends ArrayAdapter<StarRank> {

	/**
	 * Holds processed backgrounds keyed by "LARGE" plus the picture url. A miss falls back to pdb
	 * or a download.
	 */
	private HashMap<String, Bitmap> imgcache = new HashMap<String, Bitmap>();
	/**
	 * Scaled once in the constructor and set on every row's pickw image.
	 */
	private Bitmap kwimg;
	private Typeface fontFace = null;
	/**
	 * width is the screen width in pixels and the base for every column and icon size; sdk chooses
	 * between the old and new background setters.
	 */
	private int width, sdk;
	private Drawable plusimg;
	/**
	 * Static, so all adapter instances share it; each entry pairs a raw picture url (without the
	 * "LARGE" prefix) with its task.
	 */
	private static ArrayList<ImageTask> listtask = new ArrayList<ImageTask>();
	/**
	 * Column fractions of the screen width: with width 1080 the keywords get 540 pixels, the
	 * button 216 and the name about 756.
	 */
	private static float widthcoff = 0.5f;
	private static float gapcoff = 0.1f;
	private static float buttonwidthcoff = 0.2f;
	private PictureDatabase pdb;
	private FollowDataBase fdb;
	private Context context;
	private String imei, uid = "null", loginmethod = "null";
	private SharedPreferences settings;
	/**
	 * Height of a row's background, measured from the first row built; 0 means not yet measured.
	 * Downloaded pictures are sized from it.
	 */
	private int wrapperheight = 0;
	private Activity origAct;
	private Toast toast;
	/**
	 * True while a follow request is running; the one flag covers every row.
	 */
	private Boolean followbuttonpress = false;

	// cancels a download task once it has run past the timeout
	@SuppressLint("HandlerLeak")
	private Handler timehandler = new Handler() {
		public void handleMessage(Message msg) {
			// The message object is the task itself, posted from doInBackground.
			DownloadImageTask temptask = (DownloadImageTask) msg.obj;
			// A finished or cancelled task has left the list already; its url may now be
			// another task's.
			if (!temptask.isCancelled() && temptask.getStatus() != AsyncTask.Status.FINISHED)
				removetaskbyurl(temptask.url);
			System.out.println("!!!!kill the sync task as 10s");
			if (!temptask.isCancelled()) {
				temptask.cancel(true);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler followhandler = new Handler() {
		// The flag is reset first, so a failed request can be retried. On success the state only
		// toggles if the star is not yet followed, so a repeated success cannot flip it back. The
		// button is marked only while it still shows the star that was tapped.
		public void handleMessage(Message msg) {
			followbuttonpress = false;
			Button tmpbutton = (Button) msg.obj;
			String starname = msg.getData().getString("starname");
			if (msg.what == Utils.FOLLOW_SUCCESS
					&& fdb.checkfollow(starname) == false) {
				fdb.togglestate(starname);
				if (starname.equals(tmpbutton.getTag())) {
					tmpbutton.setBackgroundResource(R.drawable.followedbutton);
					tmpbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tmpbutton.setText(R.string.followed);
					tmpbutton.setClickable(false);
				}
			} else {
				// Reached on a failed request, and also on a success for a star already followed;
				// the toast says server failure if a connection exists, otherwise network failure.
				if (Utils.checkconn(context)) {
					LayoutInflater inflater = origAct.getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast,
							(ViewGroup) origAct.findViewById(R.id.mytoast));
					TextView text = (TextView) layout
							.findViewById(R.id.textToShow);
					text.setText(R.string.serverfail);
					// The single Toast built in the constructor is reused, and each call replaces
					// its view.
					toast.setView(layout);
					toast.show();
				} else {
					LayoutInflater inflater = origAct.getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast,
							(ViewGroup) origAct.findViewById(R.id.mytoast));
					TextView text = (TextView) layout
							.findViewById(R.id.textToShow);
					text.setText(R.string.networkfail);
					toast.setView(layout);
					toast.show();
				}
			}
		}
	};

	public StarRankAdapter(Context context, ArrayList<StarRank> starranks,
			Activity origAct) {
		super(context, R.layout.starrank, starranks);
		this.origAct = origAct;
		pdb = PictureDatabase.getInstance(context);
		fdb = FollowDataBase.getInstance(context);
		this.context = context;
		imei = Utils.getIMEI(context);
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		// The plus icon is 0.2 of the button width, so 43 pixels square for width 1080. setBounds
		// is needed because getView adds it with setCompoundDrawables, which uses the bounds.
		plusimg = new BitmapDrawable(context.getResources(),
				Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.plus),
						(int) (width * buttonwidthcoff * 0.2),
						(int) (width * buttonwidthcoff * 0.2), true));
		plusimg.setBounds(0, 0, (int) (width * buttonwidthcoff * 0.2),
				(int) (width * buttonwidthcoff * 0.2));
		// 0.3 of the button width, so 64 pixels square for width 1080.
		kwimg = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.pickw),
				(int) (width * buttonwidthcoff * 0.3),
				(int) (width * buttonwidthcoff * 0.3), true);
		settings = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		// uid stays "null" unless the saved login method matches one of the three services, and is
		// sent as is with follow requests.
		loginmethod = settings.getString(Utils.LOG_IN_MET, "null");
		if (loginmethod.equals(Utils.SINAWEIBO))
			this.uid = settings.getString(Utils.SINA_UID, "null");
		else if (loginmethod.equals(Utils.TENCENTWEIBO))
			this.uid = settings.getString(Utils.TENCENTWEIBO_UID, "null");
		else if (loginmethod.equals(Utils.RENREN))
			this.uid = settings.getString(Utils.renren_UID, "null");
		sdk = Build.VERSION.SDK_INT;
		// If loading fails, fontFace stays null and rows keep the default typeface.
		try {
			fontFace = Typeface.createFromAsset(context.getAssets(),
					"fonts/GirlType.ttf");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final StarRank starrank = getItem(position);
		// Only the first picture is used. The raw url keys the download list, and the "LARGE" form
		// keys the processed background in the map and database.
		String targetpicurl = starrank.pics[0];
		final String largepicurl = "LARGE" + targetpicurl;

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.starrank, parent, false);
			viewHolder.starname = (TextView) convertView
					.findViewById(R.id.StarName);
			viewHolder.followbutton = (Button) convertView
					.findViewById(R.id.followbutton);
			viewHolder.pickw = (ImageView) convertView.findViewById(R.id.pickw);
			viewHolder.starname.getPaint().setFakeBoldText(true);
			viewHolder.keywords = (TextView) convertView
					.findViewById(R.id.Keywords);
			viewHolder.background = (RelativeLayout) convertView
					.findViewById(R.id.wrapper);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every view this adapter inflates carries its ViewHolder as tag; a passed-in view without
		// one makes the method return null.
		if(convertView.getTag() != null && convertView.getTag().equals(viewHolder)){
			viewHolder.pickw.setImageBitmap(kwimg);
			// Records which picture this row now wants; a cached or downloaded bitmap is applied
			// only while this tag matches, so a recycled row never shows a stale picture.
			viewHolder.background.setTag(largepicurl);
			if (fontFace != null && sdk > Utils.FROYO)
				viewHolder.keywords.setTypeface(fontFace);
			viewHolder.keywords.setMaxWidth((int) ((1 - widthcoff) * width));
			viewHolder.keywords.setWidth((int) ((1 - widthcoff) * width));
			viewHolder.keywords.setText(starrank.keywords.replace("##", ", "));
			// Measured once with an unspecified width and a zero (unspecified) height spec, then
			// reused for every row.
			if (wrapperheight == 0) {
				int desiredWidth = View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.UNSPECIFIED);
				viewHolder.background.measure(desiredWidth, 0);
				wrapperheight = viewHolder.background.getMeasuredHeight();
			}
			// Clears a recycled row's old picture, so the row stays blank until its own arrives.
			if (sdk < Utils.JELLY_BEAN) {
				viewHolder.background.setBackgroundDrawable(null);
			} else {
				viewHolder.background.setBackground(null);
			}
			if (imgcache.containsKey(largepicurl) && viewHolder.background.getTag() != null && viewHolder.background.getTag().equals(largepicurl)) {
				if (sdk < Utils.JELLY_BEAN)
					viewHolder.background
							.setBackgroundDrawable(new BitmapDrawable(context
									.getResources(), imgcache.get(largepicurl)));
				else
					viewHolder.background
							.setBackground(new BitmapDrawable(context
									.getResources(), imgcache.get(largepicurl)));
				System.out.println("fetch from map " + largepicurl);
			} else if (!imgcache.containsKey(largepicurl)
					&& pdb.select(largepicurl) != null && viewHolder.background.getTag() != null && viewHolder.background.getTag().equals(largepicurl)) {
				if (sdk < Utils.JELLY_BEAN)
					viewHolder.background
							.setBackgroundDrawable(new BitmapDrawable(context
									.getResources(), pdb.select(largepicurl)));
				else
					viewHolder.background
							.setBackground(new BitmapDrawable(context
									.getResources(), pdb.select(largepicurl)));
				puttocache(largepicurl, pdb.select(largepicurl));
				System.out.println("get pic from db " + largepicurl);
			} else {

				// With more than LIST_TASK_LIMIT tasks listed, every one is cancelled before the
				// new one starts. If the url is already downloading, no task is made; this row
				// then gets the picture from the cache on a later getView.
				try {
					if (listtask.size() > Utils.LIST_TASK_LIMIT)
						stopalltask();
					if (!indownload(targetpicurl)) {
						DownloadImageTask task = new DownloadImageTask(viewHolder.background);
						listtask.add(new ImageTask(targetpicurl, task));
						task.execute(targetpicurl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// position 0 shows as "No. 1"; ranks 1 to 3 get purple text.
			int rank = position + 1;
			if (rank <= 3)
				viewHolder.starname.setTextColor(0xFF9370DB);
			else
				viewHolder.starname.setTextColor(Color.BLACK);
			viewHolder.starname.setMaxWidth((int) ((1 - buttonwidthcoff - gapcoff) * width));
			viewHolder.starname.setWidth((int) ((1 - buttonwidthcoff - gapcoff) * width));
			viewHolder.starname.setText("No. " + rank + " " + starrank.starname);
			viewHolder.followbutton.setMaxWidth((int) (buttonwidthcoff * width));
			viewHolder.followbutton.setWidth((int) (buttonwidthcoff * width));
			// The star name travels on the button; followhandler compares it with the star that
			// was tapped.
			viewHolder.followbutton.setTag(starrank.starname);
			if (fdb.checkfollow(starrank.starname)) {
				viewHolder.followbutton
						.setBackgroundResource(R.drawable.followedbutton);
				viewHolder.followbutton.setText(R.string.followed);
				viewHolder.followbutton.setCompoundDrawables(null, null, null,
						null);
				// A recycled button may still hold another star's follow listener.
				viewHolder.followbutton.setOnClickListener(null);
			} else {
				// Captured for the worker thread; by the time the reply arrives, the recycled
				// button may show another star.
				final Button tmpbutton = viewHolder.followbutton;
				viewHolder.followbutton
						.setBackgroundResource(R.drawable.followbutton);
				viewHolder.followbutton.setText(R.string.follow);
				viewHolder.followbutton
						.setCompoundDrawables(plusimg, null, null, null);

				viewHolder.followbutton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Read and set here on the UI thread and reset in followhandler, so taps
						// during a request are ignored.
						if (followbuttonpress == false) {
							followbuttonpress = true;
							new Thread(new Runnable() {
								public void run() {
									Message msg = followhandler
											.obtainMessage();
									msg.obj = tmpbutton;
									// The star tapped, whichever row the button shows by now.
									msg.getData().putString("starname", starrank.starname);

									// Blocking network call on the worker thread; the login flag
									// is read when the tap happens.
									if (JsonReader
											.followstar(
													starrank.starname, uid,
													loginmethod, imei,
													settings.getBoolean(
															Utils.ISLOGIN,
															false))) {
										msg.obj = tmpbutton;
										msg.what = Utils.FOLLOW_SUCCESS;
									} else
										msg.what = Utils.FOLLOW_FAIL;
									// followhandler runs handleMessage on the thread that created
									// the adapter, where the button may be touched.
									followhandler.sendMessage(msg);
								}
							}).start();
						}
					}
				});
			}

		} else {
			convertView = null;
		}
		return convertView;
	}

	/**
	 * Downloads one raw picture for the row layout it was created with; back may be rebound to
	 * another star by the time the result comes back.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		RelativeLayout back;
		String url;
		String larurl;

		public DownloadImageTask(RelativeLayout back) {
			this.back = back;
		}

		protected Bitmap doInBackground(String... urls) {

			// Posted when background work begins, so the timeout counts from the actual start
			// rather than from queuing. The message is never removed; timehandler checks the task
			// state instead.
			Message msg = timehandler.obtainMessage();
			msg.obj = this;
			timehandler.sendMessageDelayed(msg, Utils.timeout);
			// Set here and read later by onPostExecute and timehandler, both of which use it to
			// remove the list entry.
			url = urls[0];
			larurl = "LARGE" + url;
			Bitmap bitmap = ImageUtils.downloadimg(url, Utils.IMAGE_MAX_SIZE);

			return bitmap;
		}

		/**
		 * A cancelled task's bitmap is recycled because nothing will show it.
		 */
		@Override
		protected void onCancelled(Bitmap oldresult) {
			if (oldresult != null)
				oldresult.recycle();
		}

		protected void onPostExecute(Bitmap oldresult) {

			// The entry leaves the list first, so a later getView can retry if processing below
			// fails.
			removetaskbyurl(url);
			try {
				if (oldresult != null) {
					System.out.println("finish downloading " + url);

					// Expanded to a third of the screen width and of the row height, then faded;
					// with width 1080 and a row of 300 that is 360 by 100.
					Bitmap result = ImageUtils.getTransparentBitmap(
							ImageUtils.expandpic(oldresult, width / 3,
									wrapperheight / 3), ImageUtils.transdeg);
					if (result != null) {
						// Stored in both the map and the database under the "LARGE" key that
						// getView looks up.
						puttocache(larurl, result);
						pdb.insert(result, larurl);
						if (back.getTag() != null && back.getTag().equals(larurl)) {
							if (sdk < Utils.JELLY_BEAN)
								back.setBackgroundDrawable(new BitmapDrawable(
										context.getResources(), result));
							else
								back.setBackground(new BitmapDrawable(context
										.getResources(), result));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The raw download is recycled whether processing succeeded or threw.
				if (oldresult != null)
					oldresult.recycle();
			}
		}
	}

	private static class ViewHolder {
		RelativeLayout background;
		TextView starname;
		TextView keywords;
		Button followbutton;
		ImageView pickw;
	}

	/**
	 * Scans the whole list and matches the raw url exactly.
	 */
	private Boolean indownload(String targeturl) {
		Boolean res = false;
		for (int i = 0; i < listtask.size(); i++) {
			if (listtask.get(i).picurl.equals(targeturl))
				res = true;
		}
		return res;
	}

	private void removetaskbyurl(String url) {
		for (int i = 0; i < listtask.size(); i++) {
			if (url.equals(listtask.get(i).picurl))
				listtask.remove(i);
		}
	}

	/**
	 * Cancels each task still running, then empties the list whether or not any were cancelled.
	 */
	private void stopalltask() {
		for (int i = 0; i < listtask.size(); i++) {
			String url = listtask.get(i).picurl;
			DownloadImageTask task = listtask.get(i).task;
			if (!task.isCancelled()) {
				task.cancel(true);
				System.out.println("force stop the task: " + url);
			}
		}
		listtask.clear();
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
	 * Once the map holds more than CACHE_LIMIT entries it is emptied entirely before the insert.
	 * Cleared bitmaps are not recycled, since rows may still show them.
	 */
	private void puttocache(String picurl, Bitmap img) {
		try {
			if (imgcache.size() > Utils.CACHE_LIMIT)
				imgcache.clear();
			imgcache.put(picurl, img);
		} catch (Exception e) {
			e.printStackTrace();
			imgcache.clear();
		}
	}
}
