/*
 * Lets the user edit a short text, prefilled with the article title, and share it. For Renren it
 * posts through RenrenAuth on a worker thread and waits for a result message. For the other
 * targets it builds a share-page URL and opens it in OrigWebView. The intent extras are read once
 * in onCreate into fields that both send paths use. sendhandler handles the outcome on the main
 * thread: it clears the busy flag and the progress bar, then either starts login again or shows a
 * custom toast, closing on success. The gesture listener's right() closes the screen the same way
 * the cancel button does.
 */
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

import java.net.URLEncoder;

/**
 * Shares an article or product: to Renren through RenrenAuth, to Sina Weibo and Tencent Weibo
 * through their web share pages opened in OrigWebView.
 */
public class ShareActivity extends Activity {

	/**
	 * Share text box; an InputFilter set in onCreate caps it at lengthlimit characters.
	 */
	private EditText content;
	private int width;
	private Toast toast;
	private MyGestureListener gesturelistener;
	private LinearLayout mainlayout;
	/**
	 * The same 140-character cap applies to all three targets; lengthcount shows how many
	 * characters remain.
	 */
	private int lengthlimit = Utils.SINAMaxLENGTH;
	private TextView lengthcount;
	/**
	 * True while a Renren send is running, so further taps on send are ignored; any message to
	 * sendhandler sets it back to false.
	 */
	private Boolean buttonclicked = false;
	private RelativeLayout pbLarge;
	private TextView title;
	private TextView sendbutton;
	private TextView cancelbutton;
	private SharedPreferences settings;
	private String newslink;
	private String newstitle;
	private String newstxt;
	/**
	 * Picture URLs from the extras; may be null, and the web share path uses only the first.
	 */
	private String[] pics;
	/**
	 * Target key from the Utils.SHARE_TO extra: Renren and Tencent Weibo are matched, and any
	 * other value, null included, falls through to Sina Weibo.
	 */
	private String shareto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);

		// The activity must be started with extras; without them b is null and the reads below
		// throw.
		Bundle b = getIntent().getExtras();
		newslink = b.getString("newslink");
		newstitle = b.getString("newstitle");
		newstxt = b.getString("newstxt");
		pics = b.getStringArray("pics");
		shareto = b.getString(Utils.SHARE_TO);

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		gesturelistener = new MyGestureListener(getApplicationContext());
		// Swipe threshold is a fifth of the screen width, e.g. 1080 px wide gives 216 px.
		gesturelistener.setDistance(width / 5);

		mainlayout = (LinearLayout) findViewById(R.id.main_linearlayout);
		// Clickable so the layout takes the whole touch sequence that the gesture listener reads.
		mainlayout.setLongClickable(true);
		mainlayout.setClickable(true);
		mainlayout.setOnTouchListener(gesturelistener);

		pbLarge = (RelativeLayout) findViewById(R.id.progress_bar);
		sendbutton = (TextView) findViewById(R.id.sendbutton);
		cancelbutton = (TextView) findViewById(R.id.cancelbutton);
		content = (EditText) findViewById(R.id.content);
		title = (TextView) findViewById(R.id.title);
		lengthcount = (TextView) findViewById(R.id.lengthcount);
		if (Utils.RENREN.equals(shareto))
			title.setText(R.string.sharetorenren);
		else if (Utils.TENCENTWEIBO.equals(shareto))
			title.setText(R.string.sharetotencentweibo);
		else
			title.setText(R.string.sharetosina);

		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Replaces the default close transition with a slide-down; it has to follow
				// finish() directly.
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		});

		// Installed before the title is set further down, so the prefilled text is already subject
		// to the cap.
		content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lengthlimit) });
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Remaining characters, e.g. a 30-character title shows 110 and the cap shows 0.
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
		// The filter cuts a title longer than the limit.
		content.setText(newstitle);
		lengthcount.setVisibility(View.VISIBLE);

		sendbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while a Renren send is running or when the text is empty.
				if (!buttonclicked && content.getText().length() > 0) {
					if (Utils.RENREN.equals(shareto))
						sharetorenren(content.getText().toString());
					else
						sharetoweb(content.getText().toString());
				}
			}
		});
	}

	/**
	 * Without a stored Renren token it only opens login and returns. Otherwise it marks the send
	 * as busy, shows progress and runs sendRenrenv2 on a new thread, because Android forbids
	 * network calls on the main thread; sendhandler, handed to RenrenAuth, handles the reply.
	 */
	private void sharetorenren(final String text) {
		if (settings.getString(Utils.RENREN_TOKEN, null) == null) {
			login();
			return;
		}
		// Set before the thread starts so a second tap in between is ignored.
		buttonclicked = true;
		pbLarge.setVisibility(View.VISIBLE);
		final RenrenAuth renrenauth = new RenrenAuth();
		renrenauth.init(settings, sendhandler, getApplicationContext());
		renrenauth.shareinit(sendhandler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				renrenauth.sendRenrenv2(text, pics, newslink, newstitle, newstxt);
			}
		}).start();
	}

	/** Opens the Sina Weibo or Tencent Weibo share page with the text, link and first picture. */
	private void sharetoweb(String text) {
		// An empty pic when there are no pictures, so the encoding below still works.
		String pic = (pics != null && pics.length > 0) ? pics[0] : "";
		String url;
		// Each part is URL-encoded as UTF-8; if encoding throws, nothing opens and the screen
		// stays.
		try {
			if (Utils.TENCENTWEIBO.equals(shareto))
				url = "http://share.v.t.qq.com/index.php?c=share&a=index&appkey="
						+ TencentWeiboAuth.openappkey + "&url="
						+ URLEncoder.encode(newslink, "UTF-8") + "&title="
						+ URLEncoder.encode(text, "UTF-8") + "&pic="
						+ URLEncoder.encode(pic, "UTF-8");
			else
				url = "http://service.weibo.com/share/share.php?url="
						+ URLEncoder.encode(newslink, "UTF-8") + "&title="
						+ URLEncoder.encode(text, "UTF-8") + "&pic="
						+ URLEncoder.encode(pic, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The share-page URL goes out under the same newslink key the incoming extras use.
		Bundle b = new Bundle();
		b.putString("newslink", url);
		Intent intent = new Intent(ShareActivity.this, OrigWebView.class);
		intent.putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.stay);
		// Finished after the web page starts, so going back from it skips this screen.
		finish();
	}

	/**
	 * Starts LoginActivity for a result coded REQUEST_LOGIN with a slide-up animation.
	 */
	private void login() {
		Intent intent = new Intent();
		intent.setClass(ShareActivity.this, LoginActivity.class);
		startActivityForResult(intent, Utils.REQUEST_LOGIN);
		overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
	}

	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views.
	 * Every message first clears the busy flag and hides the progress bar.
	 */
	@SuppressLint("HandlerLeak")
	private Handler sendhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			buttonclicked = false;
			pbLarge.setVisibility(View.INVISIBLE);
			if (msg.what == Utils.SHARE_EXCEED) {
				// The token is (nearly) expired: log in again, then send again.
				login();
			} else if (msg.what == Utils.SHARE_FAIL || msg.what == Utils.SHARE_SUCCEED) {
				// The toast view is inflated for each message, and the one Toast object is reused
				// so each result replaces the last.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,
						(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(msg.what == Utils.SHARE_SUCCEED ? R.string.sendsucceed
						: R.string.sendfail);
				toast.setView(layout);
				toast.show();
				// Only success closes the screen; after a failure the text stays for another try.
				if (msg.what == Utils.SHARE_SUCCEED) {
					finish();
					overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
				}
			}
		}
	};

	/**
	 * Every touch goes to the gesture detector first; a recognised gesture is consumed before any
	 * child view sees it, and other events are dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gesturelistener.getGestureDetector().onTouchEvent(ev))
			return true;
		else {
			super.dispatchTouchEvent(ev);
			return false;
		}
	}

	/**
	 * right() closes the screen with the same slide-down as cancel, then returns the base class's
	 * result.
	 */
	private class MyGestureListener extends GestureListener {
		public MyGestureListener(Context context) {
			super(context);
		}

		@Override
		public boolean right() {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			return super.right();
		}
	}
}
