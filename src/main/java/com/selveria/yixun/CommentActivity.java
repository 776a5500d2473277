package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CommentActivity extends Activity {

	private EditText content;
	private int width;
	private Toast toast;
	private MyGestureListener gesturelistener;
	private LinearLayout mainlayout;
	private int lengthlimit = Utils.SINAMaxLENGTH;
	private TextView lengthcount;
	private Boolean buttonclicked = false;
	private String imei;
	private RelativeLayout pbLarge;
	private TextView title;
	private TextView origcontentview;
	private TextView sendbutton;
	private TextView cancelbutton;
	private SharedPreferences settings;
	private Intent sIntent;
	private String newslink, newstitle, newstxt, origcontent, origscreenname, target;
	private String[] pics;
	private int actiontype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		imei = Utils.getIMEI(getApplicationContext());
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);

		sIntent = new Intent();
		// Leaving without a successful send reports a cancel; only COMMENT_SUCCEED makes the
		// caller reload its comments.
		setResult(Utils.COMMENT_CANCEL, sIntent);
		Bundle b = getIntent().getExtras();
		newslink = b.getString("newslink");
		newstitle = b.getString("newstitle");
		newstxt = b.getString("newstxt");
		pics = b.getStringArray("pics");
		actiontype = b.getInt("actiontype");
		origcontent = b.getString("origcontent");
		origscreenname = b.getString("origscreenname");
		target = b.getString("target");

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		gesturelistener = new MyGestureListener(getApplicationContext());
		gesturelistener.setDistance(width / 5);

		mainlayout = (LinearLayout) findViewById(R.id.main_linearlayout);
		mainlayout.setLongClickable(true);
		mainlayout.setClickable(true);
		mainlayout.setOnTouchListener(gesturelistener);

		pbLarge = (RelativeLayout) findViewById(R.id.progress_bar);
		sendbutton = (TextView) findViewById(R.id.sendbutton);
		cancelbutton = (TextView) findViewById(R.id.cancelbutton);
		content = (EditText) findViewById(R.id.content);
		title = (TextView) findViewById(R.id.title);
		lengthcount = (TextView) findViewById(R.id.lengthcount);
		origcontentview = (TextView) findViewById(R.id.origcontent);
		// A reply names whom it answers and shows what it answers.
		if (actiontype == Utils.ACTION_REPLY) {
			title.setText(getString(R.string.replyto, origscreenname));
			origcontentview.setText(origcontent);
			origcontentview.setVisibility(View.VISIBLE);
		} else {
			title.setText(R.string.lbl_comment);
			origcontentview.setVisibility(View.GONE);
		}

		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		});

		content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lengthlimit) });
		lengthcount.setText(Integer.toString(lengthlimit));
		lengthcount.setVisibility(View.VISIBLE);
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				lengthcount.setText(Integer.toString(lengthlimit
						- content.getText().length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		sendbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commenting needs a login: show the toast and open LoginActivity for a result.
				if (!settings.getBoolean(Utils.ISLOGIN, false)) {
					showtoast(R.string.commentneedlogin);
					Intent intent = new Intent();
					intent.setClass(CommentActivity.this, LoginActivity.class);
					startActivityForResult(intent, Utils.REQUEST_LOGIN);
					overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
				} else if (!buttonclicked && content.getText().length() > 0) {
					// The flag blocks a second send while one is in flight; empty text is never sent.
					buttonclicked = true;
					pbLarge.setVisibility(View.VISIBLE);
					String text = content.getText().toString();
					if (actiontype == Utils.ACTION_REPLY)
						text = "回复@" + origscreenname + ":" + text;
					final String commenttext = text;
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = handler.obtainMessage();
							if (JsonReader.comment(newslink, newstitle, newstxt, pics,
									commenttext, actiontype, target, settings, imei)) {
								msg.what = Utils.COMMENT_SUCCEED;
							} else {
								msg.what = Utils.COMMENT_FAIL;
							}
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
	}

	private void showtoast(int resid) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.mytoast,
				(ViewGroup) findViewById(R.id.mytoast));
		TextView text = (TextView) layout.findViewById(R.id.textToShow);
		text.setText(resid);
		toast.setView(layout);
		toast.show();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			buttonclicked = false;
			pbLarge.setVisibility(View.INVISIBLE);
			if (msg.what == Utils.COMMENT_FAIL) {
				showtoast(R.string.sendfail);
			} else if (msg.what == Utils.COMMENT_SUCCEED) {
				showtoast(R.string.sendsucceed);
				// Only success closes the screen and tells the caller to reload.
				setResult(Utils.COMMENT_SUCCEED, sIntent);
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gesturelistener.getGestureDetector().onTouchEvent(ev))
			return true;
		else {
			super.dispatchTouchEvent(ev);
			return false;
		}
	}

	private class MyGestureListener extends GestureListener {
		public MyGestureListener(Context context) {
			super(context);
		}

		@Override
		public boolean left() {
			return super.left();
		}

		@Override
		public boolean right() {
			// A right swipe closes the screen like the cancel button.
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			return super.right();
		}
	}

}
