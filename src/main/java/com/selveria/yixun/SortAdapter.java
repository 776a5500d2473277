/*
 * Backs a list of names sorted by letter, where each row shows a section header, the name and a
 * follow or unfollow button. getView checks FollowDataBase to style each button. A tap runs the
 * follow or unfollow network call on a new thread, which sends its result back to followhandler as
 * a Message. On success the handler restyles the button and toggles the local record; on failure
 * it shows a toast that tells a server failure apart from a lost connection. Every call sends the
 * user id, login method and device id read in the constructor.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortModel> list = null;
	
	private Context mContext;
	
	/**
	 * Stays the string "null" when the saved login method is none of the three the constructor
	 * checks.
	 */
	private String uid="null";
	private String loginmethod="null";
	private Toast toast;
	private String imei;
	private int width;
	/**
	 * Plus icon for follow buttons, scaled once in the constructor with fixed bounds, so
	 * setCompoundDrawables can draw it as is.
	 */
	private Drawable plusimg;
	private FollowDataBase fdb;
	private Activity origAct;
	private SharedPreferences settings;
	/*
	 * 关注/取消关注的结果由这个handler处理：成功则切换按钮显示，失败则根据网络状态提示服务器失败或网络失败
	 */
	private Handler followhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both worker branches set msg.obj to the tapped button, but only a success fills the
			// Bundle, so humanname is read only in that branch.
			Button tmpbutton=(Button)msg.obj;
			if (msg.what == Utils.FOLLOW_SUCCESS) {
				Boolean isfollow = msg.getData().getBoolean("isfollow");
				// The name tapped, which the button may no longer show.
				String humanname = msg.getData().getString("humanname");
				if(!humanname.equals(tmpbutton.getTag()))
				{
					// Recycled for another row: getView draws it from the local record.
				}
				else if(isfollow)
				{
					tmpbutton
							.setBackgroundResource(R.drawable.cancelfollowbutton);
					tmpbutton
							.setText(R.string.cancelfollow);
					tmpbutton.setCompoundDrawablesWithIntrinsicBounds(
							0, 0, 0, 0);
				}else
				{
					tmpbutton.setBackgroundResource(R.drawable.followbutton);
					tmpbutton.setText(R.string.follow);
					tmpbutton.setCompoundDrawables(plusimg, null, null, null);
				}
				// Runs even when the row was recycled, so the local record follows the server
				// whichever button now shows that name.
				fdb.togglestate(humanname);
			} else {

				// A failure while a connection exists is shown as a server failure, otherwise as a
				// network failure; the one reused toast gets a freshly inflated view each time.
				if (Utils.checkconn(mContext)) {
					LayoutInflater inflater = origAct.getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast,
							(ViewGroup) origAct.findViewById(R.id.mytoast));

					TextView text = (TextView) layout
							.findViewById(R.id.textToShow);
					text.setText(R.string.serverfail);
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
	
	public SortAdapter(Context mContext, List<SortModel> list,FollowDataBase fdb,Activity origAct) {
		super();
		this.mContext = mContext;
		this.origAct=origAct;
		this.list = list;
		this.fdb=fdb;
		imei = Utils.getIMEI(mContext);
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		// The icon side is 0.2*0.2 = 4% of the screen width, e.g. a 1080 px wide screen gives
		// (int)43.2 = 43 px square.
		plusimg=new BitmapDrawable(mContext.getResources(),Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.plus), (int)(width *0.2*0.2),(int)(width *0.2*0.2),
				false));
		// Bounds must be set because setCompoundDrawables, unlike the WithIntrinsicBounds variant,
		// draws with the drawable's own bounds.
		plusimg.setBounds(0, 0, (int)(width *0.2*0.2), (int)(width *0.2*0.2));
		settings = mContext.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		loginmethod = settings
				.getString(Utils.LOG_IN_MET, "null");
		// Each login method reads its own saved id key.
		if (loginmethod.equals(Utils.SINAWEIBO)) {
			uid = settings.getString(
					Utils.SINA_UID, "null");
		} else if (loginmethod.equals(Utils.TENCENTWEIBO)) {
			uid = settings.getString(
					Utils.TENCENTWEIBO_UID, "null");
		}else if (loginmethod.equals(Utils.RENREN)) {
			uid = settings.getString(
					Utils.renren_UID, "null");
		}
	}
	
	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * @param list
	 */
	public void updateListView(List<SortModel> list) {
		// Keeps the passed list itself, so later changes to it show on the next redraw.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Ids are positions, so they change when the list is replaced or reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Rows are recycled through ViewHolder, and every bind restyles the button and replaces its
	 * click listener, so nothing from a row's earlier use carries over.
	 */
	@SuppressLint("InflateParams")
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final SortModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.editfollowitem, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.followbutton= (Button) view.findViewById(R.id.followbutton);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		//当前位置所对应的首字母的char的ASCII值
		int section = getSectionForPosition(position);
		
		//若当前位置等于该分类首字母第一次出现的位置，则显示分类标题
		if(position == getPositionForSection(section)){
			// E.g. with sort letters A, A, B: position 1 finds 'A' first at 0 and hides its
			// header, while position 2 finds 'B' first at 2 and shows one.
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());		
		}else{
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		
		viewHolder.tvTitle.setText(this.list.get(position).getName());
		// The name is stored as the button's tag, and the click listener and followhandler read it
		// from there, so a recycled button acts for its current row.
		viewHolder.followbutton.setTag(this.list.get(position).getName());
		if (fdb.checkfollow(this.list.get(position).getName())) {
			viewHolder.followbutton
					.setBackgroundResource(R.drawable.cancelfollowbutton);
			viewHolder.followbutton
					.setText(R.string.cancelfollow);
			viewHolder.followbutton.setCompoundDrawablesWithIntrinsicBounds(0,
					0, 0, 0);
		} else {
			viewHolder.followbutton
					.setBackgroundResource(R.drawable.followbutton);
			viewHolder.followbutton.setCompoundDrawables(plusimg, null, null, null);
			viewHolder.followbutton
					.setText(R.string.follow);
		}
		// Captured by the worker threads as the message target; it may show another row by the
		// time the reply arrives, which the handler checks by tag.
		final Button tmpbutton=viewHolder.followbutton;
		viewHolder.followbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks unfollow or follow from the local record at tap time, not from what the
				// button shows.
				final String humanname = (String) v.getTag();
				if (fdb.checkfollow(humanname)) {
					// The network call runs off the UI thread; only followhandler touches views.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = followhandler.obtainMessage();
							msg.obj=tmpbutton;
							// The login flag is read when the call runs, not when the adapter was
							// built.
							if (JsonReader.unfollowstar(humanname, uid,
									loginmethod, imei,
									settings.getBoolean(Utils.ISLOGIN,false))) {
								Bundle b = new Bundle();
								b.putBoolean("isfollow", false);
								b.putString("humanname", humanname);
								msg.setData(b);
								msg.obj=tmpbutton;
								msg.what = Utils.FOLLOW_SUCCESS;
							} else {
								msg.what = Utils.FOLLOW_FAIL;
							}
							followhandler.sendMessage(msg);
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = followhandler.obtainMessage();
							msg.obj=tmpbutton;	
							if (JsonReader.followstar(humanname, uid,
									loginmethod, imei,
									settings.getBoolean(Utils.ISLOGIN,false))) {
								Bundle b = new Bundle();
								b.putBoolean("isfollow", true);
								b.putString("humanname", humanname);
								msg.setData(b);
								msg.obj=tmpbutton;
								msg.what = Utils.FOLLOW_SUCCESS;
							} else {
								msg.what = Utils.FOLLOW_FAIL;
							}
							followhandler.sendMessage(msg);
						}
					}).start();
				}

			}
		});
		return view;
	}
	
	
	/**
	 * Cached child views of one row, kept as that row's tag.
	 */
	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		Button followbutton;
	}



	/**
	 * Returns the first character of the sort letters as an int, e.g. 'B' gives 66.
	 */
	public int getSectionForPosition(int position) {
		return list.get(position).getSortLetters().charAt(0);
	}

	
	//根据分类首字母的Char ASCII值获取该首字母第一次出现的位置
	public int getPositionForSection(int section) {
		// A linear scan, so each getView call may walk the whole list; it returns -1 when no item
		// starts with the section.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase(Locale.CHINA).charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		
		return -1;
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}
}
