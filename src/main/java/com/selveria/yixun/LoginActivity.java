package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Renren login: shows Renren's OAuth authorize page, takes the token from the redirect URL's
 * fragment and fetches the profile through RenrenAuth. Result LOG_IN_SUCCEED once it is stored.
 */
public class LoginActivity extends Activity {

	static final String REDIRECT_URL = "http://graph.renren.com/oauth/login_success.html";
	private int width;
	private Toast toast;
	private MyGestureListener gesturelistener;
	private RelativeLayout mainlayout;
	private RelativeLayout pbLarge;
	private TextView cancelbutton;
	private WebView webview;
	private SharedPreferences settings;
	private String authurl;
	// Set while a token is being used, so the redirect seen by both callbacks counts once.
	private boolean logging = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		gesturelistener = new MyGestureListener(getApplicationContext());
		gesturelistener.setDistance(width / 4);

		mainlayout = (RelativeLayout) findViewById(R.id.wholepage);
		mainlayout.setLongClickable(true);
		mainlayout.setOnTouchListener(gesturelistener);

		pbLarge = (RelativeLayout) findViewById(R.id.progress_bar);
		cancelbutton = (TextView) findViewById(R.id.cancelbutton);
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			}
		});

		try {
			authurl = "https://graph.renren.com/oauth/authorize?client_id="
					+ URLEncoder.encode(RenrenAuth.API_KEY, "UTF-8")
					+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URL, "UTF-8")
					+ "&response_type=token&scope="
					+ URLEncoder.encode(TextUtils.join(" ", RenrenAuth.permission), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(REDIRECT_URL)) {
					gettoken(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Some WebViews follow the server's redirect without asking
				// shouldOverrideUrlLoading first.
				if (url.startsWith(REDIRECT_URL)) {
					view.stopLoading();
					gettoken(url);
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		webview.loadUrl(authurl);
	}

	/** Stores access_token and expires_in from the redirect URL's fragment, then fetches the profile. */
	private void gettoken(String url) {
		if (logging)
			return;
		logging = true;
		String token = null;
		String expires = null;
		String fragment = Uri.parse(url).getEncodedFragment();
		if (fragment != null) {
			for (String pair : fragment.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0)
					continue;
				try {
					String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
					if (pair.substring(0, eq).equals("access_token"))
						token = value;
					else if (pair.substring(0, eq).equals("expires_in"))
						expires = value;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Refused or broken redirect: no token to log in with.
		if (token == null || expires == null) {
			handler.sendEmptyMessage(Utils.FETCH_FAIL);
			return;
		}
		settings.edit().putString(Utils.RENREN_TOKEN, token)
				.putString(Utils.RENREN_EXPIRETIME, expires)
				.putString(Utils.renren_authtime, Long.toString(System.currentTimeMillis() / 1000))
				.commit();
		pbLarge.setVisibility(View.VISIBLE);
		final RenrenAuth renrenauth = new RenrenAuth();
		renrenauth.init(settings, handler, getApplicationContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				renrenauth.RenrenfetchProfileAsync();
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pbLarge.setVisibility(View.INVISIBLE);
			if (msg.what == Utils.FETCH_SUCCEED) {
				setResult(Utils.LOG_IN_SUCCEED);
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			} else if (msg.what == Utils.FETCH_FAIL) {
				// A failed login leaves no token behind, so the next share asks for login again.
				settings.edit().remove(Utils.RENREN_TOKEN).remove(Utils.RENREN_EXPIRETIME)
						.remove(Utils.renren_authtime).commit();
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,
						(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.loginfail);
				toast.setView(layout);
				toast.show();
				// The authorize page again, for another try.
				logging = false;
				webview.loadUrl(authurl);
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
		public boolean right() {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_buttom);
			return super.right();
		}
	}
}
