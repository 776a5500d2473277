/*
 * Lets the user type a length-limited feedback message and post it to a server, closing the screen
 * on success. onCreate wires the views: a filter and watcher keep a remaining-character counter,
 * and the send button starts a background thread that calls feedback and reports the outcome to
 * handler as a message code. handler runs on the main thread, hides the progress view, shows a
 * custom toast and clears the buttonclicked flag that blocks duplicate sends. Touches go first to
 * a gesture detector, and both the cancel button and the listener's right callback finish the
 * activity with a slide-out animation.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

	private EditText content;
	private int width;
	private Toast toast;
	private MyGestureListener gesturelistener;
	private LinearLayout mainlayout;
	private int lengthlimit = Utils.SINAMaxLENGTH;
	private TextView lengthcount;
	/**
	 * Set while a send is in flight so repeated taps start no second thread; cleared only in
	 * handler when a result arrives.
	 */
	private Boolean buttonclicked = false;
	private String imei;
	private RelativeLayout pbLarge;
	private TextView title;
	private TextView sendbutton;
	private TextView cancelbutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// One Toast is built here and reused; each result replaces its view with a freshly
		// inflated layout before showing it.
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		imei = Utils.getIMEI(getApplicationContext());

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		gesturelistener = new MyGestureListener(getApplicationContext());
		// Passes a fifth of the screen width to the listener, e.g. 216 for a 1080-pixel-wide
		// display.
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
		title.setText(R.string.yourfeedback);

		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		});

		// The filter stops input at lengthlimit characters, so the counter below never drops under
		// zero.
		content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lengthlimit) });
		lengthcount.setText(Integer.toString(lengthlimit));
		lengthcount.setVisibility(View.VISIBLE);
		content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows characters left: with a limit of 140 and 20 typed, the counter reads 120.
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
				// Empty text is ignored, so no request is sent for a blank message.
				if (!buttonclicked && content.getText().length() > 0) {
					buttonclicked = true;
					pbLarge.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The network call must run off the main thread; the result crosses
							// back only through this message.
							Message msg = handler.obtainMessage();
							if (feedback(content.getText().toString())) {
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

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any reply re-enables sending, so after a failure the user can tap send again.
			buttonclicked = false;
			pbLarge.setVisibility(View.INVISIBLE);
			if (msg.what == Utils.COMMENT_FAIL) {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,
						(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.serverfail);
				toast.setView(layout);
				toast.show();
			} else if (msg.what == Utils.COMMENT_SUCCEED) {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,
						(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.sendsucceed);
				toast.setView(layout);
				toast.show();
				// The toast is shown before finish, so the success message stays visible while the
				// activity slides away.
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		}
	};

	/**
	 * Posts one form field, feedback, holding a JSON object with the device id and the text, then
	 * reads the whole reply and returns its boolean feedback member. Each stage catches its own
	 * exceptions, so any failure yields false: a failed request leaves is null and the read
	 * throws, leaving result empty, and parsing an empty string or a reply without that key throws
	 * too.
	 */
	private boolean feedback(String content) {
		HttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		InputStream is = null;
		String result = "";
		Boolean res = false;
		try {
			HttpPost httpPost = new HttpPost(JsonReader.severHost + "/feedback");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("imei", imei);
			jsonObject.put("content", content);
			nameValuePair.add(new BasicNameValuePair("feedback", jsonObject.toString()));
			// The form body is URL-encoded as UTF-8 so non-ASCII feedback text survives.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"UTF-8"));
			is = httpClient.execute(httpPost).getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject jobj = new JSONObject(result);
			res = jobj.getBoolean("feedback");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector consumes the event it is not dispatched to child views, so that touch
		// never reaches the text field or buttons.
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
			// Behaves like the cancel button, finishing with the same exit animation, then defers
			// to the base class for the return value.
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			return super.right();
		}
	}

}
