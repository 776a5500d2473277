/*
 * Shows a web page in a WebView, starting from the url passed in the "newslink" intent extra, with
 * a back button, an editable url bar and a load progress bar. onCreate sizes the back icon and url
 * bar from the screen width, wires the listeners and then loads the link. Every touch is first
 * offered to the gesture listener's detector in dispatchTouchEvent. The left() and right()
 * overrides move through the WebView history and keep the url bar in step.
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
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class OrigWebView extends Activity {
	
	/**
	 * Fractions of the screen width; width is set once in onCreate from the display metrics, and
	 * the pixel sizes below are derived from it.
	 */
	private final float paddingwidth = 0.05f;
	private final float backbuttonwidth = 0.09f;
	private final float urlbarwidth = 0.85999995f;
	private int width;
	
	private WebView myWebView;
	private Drawable backimg;
	private ImageView back;
	private RelativeLayout pagelayout;
	private MyGestureListener gesturelistener;
	private EditText urlbar;
	private ProgressBar progress;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orig_webview);
		
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		// The back icon is scaled to a square 9% of the screen width, e.g. a 1080 px screen gives
		// (int) 97.2 = 97 px per side, and its bounds are set to the same size.
		Bitmap temp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), 
				R.drawable.back), (int) (width * backbuttonwidth), (int) (width * backbuttonwidth), false);
		backimg = new BitmapDrawable(getApplicationContext().getResources(), temp);
		backimg.setBounds(0, 0, (int) (width * backbuttonwidth), (int) (width * backbuttonwidth));
		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
		});
		
		back.setImageDrawable(backimg);
		
		pagelayout = (RelativeLayout) findViewById(R.id.wholepage);
		myWebView = (WebView) findViewById(R.id.webview);

		pagelayout.setLongClickable(true);
		gesturelistener = new MyGestureListener(getApplicationContext());
		// Passes a quarter of the screen width, e.g. 270 for a 1080 px screen, as the gesture
		// distance.
		gesturelistener.setDistance(width / 4);
		pagelayout.setOnTouchListener(gesturelistener);
		
		progress = (ProgressBar)findViewById(R.id.progressBar);
		progress.setMax(100);
		progress.setProgress(0);
		
		this.myWebView.setWebChromeClient(new MyWebChromeClient());
		
		Intent intent = getIntent();
		// getExtras() returns null when the intent carries no extras, so this activity must be
		// started with a "newslink" string extra.
		String newslink = intent.getExtras().getString("newslink");
		
		WebSettings webSettings = myWebView.getSettings();
        webSettings.setUserAgentString(Utils.UserAgentStr);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
		// From Utils.KitKat upwards the WebView takes the full screen width and gets built-in
		// zoom; below it, the single-column layout algorithm is used instead.
		if(Build.VERSION.SDK_INT >= Utils.KitKat) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					width,
					ViewGroup.LayoutParams.WRAP_CONTENT
					);
			
			myWebView.setLayoutParams(lp);
			webSettings.setBuiltInZoomControls(true);
        } else {
        	webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
		
		urlbar = (EditText) findViewById(R.id.web_url_input);
		urlbar.setWidth((int) (width * urlbarwidth));
		urlbar.clearFocus();
		// ARGB black at alpha 0x70 while unfocused; the focus listener switches to alpha 0xd0 and
		// shows the cursor while editing.
		urlbar.setTextColor(0x70000000);
		urlbar.setText(newslink);
		urlbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					urlbar.setCursorVisible(true);
					urlbar.setTextColor(0xd0000000);
				}
				else {
					urlbar.setCursorVisible(false);
					urlbar.setTextColor(0x70000000);
				}
			}
		});
		
		urlbar.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the Enter key-down loads the typed url and hides the keyboard; every other
				// event returns false, so the EditText still handles normal typing.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					myWebView.loadUrl(urlbar.getText().toString());
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(urlbar.getWindowToken(), 0);
					return true;
				}
				else {
					return false;
				}
			}
		});
		
		myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mirrors each page-driven navigation in the url bar; the default implementation
                // returns false, so the WebView still loads the url itself.
                urlbar.setText(url);
               return super.shouldOverrideUrlLoading(view, url);
            }
        });
		
		myWebView.loadUrl(newslink);
	}
	
	private class MyGestureListener extends GestureListener {

		public MyGestureListener(Context context) {
			super(context);
		}

		@Override
		public boolean left() {
			if(myWebView.canGoForward()) {
				// The list is copied before goForward, so getCurrentIndex() still names the page
				// being left and index + 1 is the page being opened, e.g. from entry 2 the bar
				// shows entry 3's url.
				WebBackForwardList historylst = myWebView.copyBackForwardList();
				myWebView.goForward();
				urlbar.setText(historylst.getItemAtIndex(historylst.getCurrentIndex() + 1).getUrl());
			}
			return super.left();
		}

		@Override
		public boolean right() {
			// Mirrors left(): the bar shows entry index − 1, and with no back history right()
			// closes the activity with the back button's exit animation.
			if(myWebView.canGoBack()) {
				WebBackForwardList historylst = myWebView.copyBackForwardList();
				myWebView.goBack();
				urlbar.setText(historylst.getItemAtIndex(historylst.getCurrentIndex() - 1).getUrl());
			}
			else {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
			return super.right();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector consumes the event nothing else sees it; otherwise it is passed on
		// normally, but false is returned whatever the views did with it.
		if(gesturelistener.getGestureDetector().onTouchEvent(ev))
			return true;
		else
			super.dispatchTouchEvent(ev);
		return false;
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
        public void onProgressChanged(WebView view, int newProgress) {        	
        	// Progress arrives as 0 to 100, matching the bar's setMax(100) in onCreate.
        	setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
	}
	
	public void setValue(int progress) {
        this.progress.setProgress(progress);
    }
}
