/*
 * Shows a product page in a WebView, with a URL bar, a load progress bar, a bookmark toggle and a
 * slide-up share panel, for a product described by the launching Intent's extras. onCreate builds
 * a ProductItem from those extras, starts loading its link and wires the buttons. The share
 * handlers read productitem, picarray and a thumbnail bitmap that onCreate takes from
 * PictureDatabase or downloads on a background thread. Tencent Weibo, Renren and Sina go through a
 * ShareActivity started for a result, QQ and Qzone through the Tencent SDK, and chats and Moments
 * through the WeChat API. Horizontal swipes move through the WebView history, and the panel and
 * the sharebuttonclick flag are reset whenever the activity resumes or a started activity returns.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ProductWebView extends Activity {
	private RelativeLayout pagelayout;
	private WebView myWebView;
	private EditText urlbar;
	private ImageView back;
	/**
	 * Fractions of the screen width: the back button (0.09), the URL bar (about 0.86) and this
	 * padding add up to roughly the full width. At 1080 px wide the back icon becomes 97 px square
	 * and the URL bar 928 px.
	 */
	private final float paddingwidth = 0.05f;
	private final float backbuttonwidth = 0.09f;
	private final float urlbarwidth = 0.85999995F;
	private MyGestureListener gesturelistener;
	private ProgressBar progress;
	private Drawable backimg;
	private Button bookmarkbutton;
	private Button sharebutton;
	private PictureDatabase pdb;
	private int width;
	private ProductDataBase prodb;
	private ProductItem productitem;
	private Toast toast;
	private RelativeLayout sharebuttonpanel;
	/**
	 * Set when a ShareActivity is launched so a second tap cannot start another one; cleared again
	 * in onActivityResult and onResume.
	 */
	private Boolean sharebuttonclick = false;
	/**
	 * Image URLs passed to ShareActivity, whose first entry is also the QQ and Qzone image; it
	 * holds the product's big picture, or the logo URL when that string is empty.
	 */
	private String[] picarray;

	/**
	 * Prepended to the product title in the share titles and summaries; the SMS text does not use
	 * it.
	 */
	private String prefexprod = "周边产品分享: ";

	// For Renren
	private String renrencontent = "我刚通过优娱乐分享了一个周边产品";
	/**
	 * Created in onCreate and also used by onActivityResult, which forwards results to it.
	 */
	protected Tencent mTencent;
	public IUiListener qqlistener;

	// For Wechat
	private Bitmap wechatproductpic=null;
	/**
	 * Fallback WeChat thumbnail decoded from the launcher icon, used while wechatproductpic is
	 * null because the download has not finished or has failed.
	 */
	private Bitmap applogo;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One toast is reused for every message in this screen; each handler swaps in a freshly
		// inflated view before showing it.
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		setContentView(R.layout.product_webview);
		bookmarkbutton = (Button) findViewById(R.id.shoucang);
		sharebuttonpanel = (RelativeLayout) findViewById(R.id.sharebuttonlayout);
		sharebutton = (Button) findViewById(R.id.zhuanfa);
		prodb = ProductDataBase.getInstance(getApplicationContext());
		pdb = PictureDatabase.getInstance(getApplicationContext());
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		// The back icon is scaled to a square whose side is 9% of the screen width, and the
		// drawable bounds are set to the same size.
		Bitmap temp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getApplicationContext().getResources(), R.drawable.back),
				(int) (width * backbuttonwidth),
				(int) (width * backbuttonwidth), false);
		backimg = new BitmapDrawable(getApplicationContext().getResources(),
				temp);
		backimg.setBounds(0, 0, (int) (width * backbuttonwidth),
				(int) (width * backbuttonwidth));
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
		});
		back.setImageDrawable(backimg);
		pagelayout = (RelativeLayout) findViewById(R.id.wholepage);
		pagelayout.setLongClickable(true);
		myWebView = (WebView) findViewById(R.id.webview);
		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must cover a quarter of the screen width to count, e.g. 270 px on a 1080 px
		// screen.
		gesturelistener.setDistance(width / 4);
		pagelayout.setOnTouchListener(gesturelistener);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setMax(100);
		progress.setProgress(0);
		myWebView.setWebChromeClient(new MyWebChromeClient());
		// Keys missing from the extras come back as null for strings and 0 for the int and long
		// getters.
		Bundle b = getIntent().getExtras();
		String productlink = b.getString("productlink");
		String smallpic = b.getString("smallpic");
		String bigpic = b.getString("bigpic");
		String title = b.getString("title");
		Long price = b.getLong("price");
		int level = b.getInt("level");
		Long salenum = b.getLong("salenum");
		String site = b.getString("site");
		String itemid = b.getString("itemid");
		int type = b.getInt("type");
		String description = b.getString("description");
		productitem = new ProductItem(productlink, smallpic, bigpic, title,
				price, level, salenum, site, itemid, type, description);
		
		picarray = new String[] { productitem.bigpic };
		
		// The WeChat thumbnail comes from the PictureDatabase cache if present, otherwise from a
		// download on a separate thread. Until that thread assigns the field, the WeChat handlers
		// fall back to applogo.
		if (picarray.length > 0 && picarray[0].length() > 0) {
			final String temppicurl = picarray[0];
			if (pdb.select(temppicurl)!=null) {
				wechatproductpic = pdb.select(temppicurl);
			} else {
				new Thread(new Runnable(){
					@Override
					public void run(){
						try {
					    	// Runs off the UI thread and writes straight into the field that the
					    	// WeChat click handlers read later; any exception leaves it null.
					    	wechatproductpic = ImageUtils.downloadimg(temppicurl, Utils.IMAGE_MAX_SIZE);
					    } catch (Exception e) {
					    	wechatproductpic = null;
					    	e.printStackTrace();
					    }
					}
				}).start();
			}			
		} else {
			// An empty big-picture URL is replaced by the logo URL, so ShareActivity and QQ still
			// receive an image.
			picarray[0]=Utils.logourl;
		}
		applogo = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.ic_launcher);
		WebSettings webSettings = myWebView.getSettings();
		// Pages get a mobile user agent and may run JavaScript and open windows from script.
		webSettings.setUserAgentString(Utils.mobileUAStr);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		urlbar = (EditText) findViewById(R.id.web_url_input);
		urlbar.setWidth((int) (width * urlbarwidth));
		urlbar.clearFocus();
		// Black text with lower alpha (0x70) while unfocused; the focus listener switches to a
		// more opaque 0xD0 and shows the cursor.
		urlbar.setTextColor(0x70000000);
		urlbar.setText(productitem.productlink);
		urlbar.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					urlbar.setCursorVisible(true);
					urlbar.setTextColor(0xD0000000);
				} else {
					urlbar.setCursorVisible(false);
					urlbar.setTextColor(0x70000000);
				}
			}
		});
		urlbar.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent e) {
				// Only an Enter key-down is consumed: it loads the typed text as given and hides
				// the soft keyboard. Every other key is passed on to the EditText.
				boolean ifconsume = false;
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						myWebView.loadUrl(urlbar.getText().toString());
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(urlbar.getWindowToken(), 0);
						ifconsume = true;
					}
				}
				return ifconsume;
			}
		});
		myWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps the URL bar in step with links followed inside the page; returning the
				// superclass result leaves the load itself to the WebView.
				urlbar.setText(url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				// JavaScript is switched on again at both the start and the end of every page
				// load.
				view.getSettings().setJavaScriptEnabled(true);
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				view.getSettings().setJavaScriptEnabled(true);
				super.onPageStarted(view, url, favicon);
			}
		});
		myWebView.loadUrl(productitem.productlink);

		// The initial icon shows whether the product is already stored in ProductDataBase.
		if (prodb.checkfollow(productitem) == true) {
			bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.yishoucang, 0, 0);
		} else {
			bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.shoucang, 0, 0);
		}
		bookmarkbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bookmark state is read from the database on every click, so the icon always
				// follows the stored state rather than a cached flag.
				if (prodb.checkfollow(productitem) == true) {
					prodb.delete(productitem);
					bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.shoucang, 0, 0);
				} else {
					prodb.insert(productitem);
					bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.yishoucang, 0, 0);
				}
			}
		});
		sharebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button only opens the panel; it is closed by touches outside it, by
				// onResume, by onActivityResult and by the QQ and Qzone handlers.
				if (sharebuttonpanel.getVisibility() != View.VISIBLE) {
					sharebuttonpanel.setVisibility(View.VISIBLE);
				}
			}
		});
		Button sharetotencentweibo = (Button) this
				.findViewById(R.id.sharetotencentweibo);
		sharetotencentweibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three ShareActivity handlers differ only in the SHARE_TO target and newstxt:
				// Renren gets renrencontent, the other two an empty string.
				if (sharebuttonclick != true) {
					sharebuttonclick = true;
					Bundle b = new Bundle();
					b.putString("newslink", productitem.productlink);
					b.putString("newstitle", prefexprod + productitem.title);
					b.putString(Utils.SHARE_TO, Utils.TENCENTWEIBO);
					b.putString("newstxt", "");
					b.putStringArray("pics", picarray);
					Intent intent = new Intent();
					intent.putExtras(b);
					intent.setClass(ProductWebView.this, ShareActivity.class);
					// The result arrives in onActivityResult, which hides the panel and clears
					// sharebuttonclick so another share can start.
					startActivityForResult(intent, Utils.REQUEST_SHARE);
					overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
				}
			}
		});
		Button sharetorenren = (Button) this.findViewById(R.id.sharetorenren);
		sharetorenren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sharebuttonclick != true) {
					sharebuttonclick = true;
					Bundle b = new Bundle();
					b.putString("newslink", productitem.productlink);
					b.putString("newstitle", prefexprod + productitem.title);
					b.putString(Utils.SHARE_TO, Utils.RENREN);
					b.putString("newstxt", renrencontent);
					b.putStringArray("pics", picarray);
					Intent intent = new Intent();
					intent.putExtras(b);
					intent.setClass(ProductWebView.this, ShareActivity.class);
					startActivityForResult(intent, Utils.REQUEST_SHARE);
					overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
				}
			}
		});
		Button sharetosina = (Button) this.findViewById(R.id.sharetosina);
		sharetosina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sharebuttonclick != true) {
					sharebuttonclick = true;
					Bundle b = new Bundle();
					b.putString("newslink", productitem.productlink);
					b.putString("newstitle", prefexprod + productitem.title);
					b.putString(Utils.SHARE_TO,
							Utils.SINAWEIBO);
					b.putString("newstxt", "");
					b.putStringArray("pics", picarray);
					Intent intent = new Intent();
					intent.putExtras(b);
					intent.setClass(ProductWebView.this, ShareActivity.class);
					startActivityForResult(intent, Utils.REQUEST_SHARE);
					overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
				}
			}
		});
		if (mTencent == null) {
			// The Tencent instance is built from the app key turned into a string.
			mTencent = Tencent.createInstance(String.valueOf(TencentWeiboAuth.openappkey),
					getApplicationContext());
		}
		// Shared by the QQ and Qzone shares: success and failure each show a custom toast, and a
		// cancel does nothing.
		qqlistener = new IUiListener() {
			@Override
			public void onCancel() {

			}

			@Override
			public void onComplete(Object arg0) {
				LayoutInflater inflater = getLayoutInflater();
				// Each message inflates the mytoast layout and sets it as the toast's view before
				// showing it.
				View layout = inflater.inflate(R.layout.mytoast,
						(ViewGroup) findViewById(R.id.mytoast));
				TextView textToShow = (TextView) layout
						.findViewById(R.id.textToShow);
				textToShow.setText(R.string.sendsucceed);
				toast.setView(layout);
				toast.show();
			}

			@Override
			public void onError(UiError arg0) {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,
						(ViewGroup) findViewById(R.id.mytoast));
				TextView textToShow = (TextView) layout
						.findViewById(R.id.textToShow);
				textToShow.setText(R.string.sendfail);
				toast.setView(layout);
				toast.show();
			}
		};
		Button sharetoqq = (Button) this.findViewById(R.id.sharetoqq);
		sharetoqq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("targetUrl",
						productitem.productlink);
				bundle.putString("title",
						"优娱乐");
				bundle.putString("imageUrl",
						picarray[0]);
				String tempsum=prefexprod + productitem.title;
				// The summary is cut to at most 50 characters. The prefix is 8 characters, so a
				// 60-character title gives 68 characters, cut to the first 50, while a
				// 10-character title gives 18, kept whole.
				tempsum=tempsum.substring(0,Math.min(tempsum.length(), 50));
				bundle.putString(
						"summary",
						tempsum);
				bundle.putString(
						"appName",
						"返回优娱乐");
				bundle.putString("site",
						"优娱乐");
				// These handlers do not set sharebuttonclick, so they close the panel themselves
				// before handing off to the SDK.
				sharebuttonpanel.setVisibility(View.GONE);
				mTencent.shareToQQ(ProductWebView.this, bundle, qqlistener);
			}
		});
		Button sharetoqzone = (Button) this.findViewById(R.id.sharetoqzone);
		sharetoqzone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the same bundle as the QQ share, with the extra cflag entry.
				Bundle bundle = new Bundle();
				bundle.putString("targetUrl",
						productitem.productlink);
				bundle.putString("title",
						"优娱乐");
				bundle.putString("imageUrl",
						picarray[0]);
				String tempsum=prefexprod + productitem.title;
				tempsum=tempsum.substring(0,Math.min(tempsum.length(), 50));
				bundle.putString(
						"summary",
						tempsum);
				bundle.putString(
						"appName",
						"返回优娱乐");
				bundle.putString("site",
						"优娱乐");
				// open the Qzone share dialog automatically
				bundle.putInt("cflag",
						1);
				
				sharebuttonpanel.setVisibility(View.GONE);
				mTencent.shareToQQ(ProductWebView.this, bundle, qqlistener);
			}
		});
		Button sharetosms = (Button) this.findViewById(R.id.sharetosms);
		sharetosms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message body is the product link followed by the title in full-width
				// brackets. The empty address leaves the recipient to the user, and the mms-sms
				// type sends the Intent to a messaging app.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent
						.putExtra(
								"sms_body",
								productitem.productlink + "［"
										+ productitem.title + "］（分享自@优娱乐）");
				smsIntent.putExtra("address", "");
				smsIntent.setType("vnd.android-dir/mms-sms");
				// Uses its own request code, but onActivityResult handles every code alike and
				// resets the panel.
				startActivityForResult(smsIntent, Utils.SHARETOSMS);
				overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
			}
		});
		// One WeChat API object serves both WeChat buttons; the result of registering the app is
		// only logged.
		final IWXAPI mApi = WXAPIFactory.createWXAPI(getApplicationContext(),
				WeChatAuth.appid, true);
		Log.e("wechat", "" + mApi.registerApp(WeChatAuth.appid));
		Button sharetowechat = (Button) this.findViewById(R.id.sharetowechat);
		sharetowechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A chat share uses a fixed title and puts the product text in the description;
				// the thumbnail is the product picture if it is ready, otherwise the launcher
				// icon.
				if (mApi.isWXAppInstalled()) {
					WXWebpageObject wxWebpage = new WXWebpageObject();
					wxWebpage.webpageUrl = productitem.productlink;
					WXMediaMessage wxMsg = new WXMediaMessage(wxWebpage);
					wxMsg.title = "优娱乐";
					wxMsg.description=prefexprod + productitem.title;
					if (wechatproductpic != null) {
						wxMsg.setThumbImage(wechatproductpic);
					} else {
						wxMsg.setThumbImage(applogo);
					}
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time in milliseconds serves as the request's transaction id.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = wxMsg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					mApi.sendReq(req);
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast,
							(ViewGroup) findViewById(R.id.mytoast));
					TextView textToShow = (TextView) layout
							.findViewById(R.id.textToShow);
					textToShow.setText(R.string.wechatnotinstalled);
					toast.setView(layout);
					toast.show();
				}
			}
		});
		Button sharetofriendcircle = (Button) this
				.findViewById(R.id.sharetofriendcircle);
		sharetofriendcircle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mApi.isWXAppInstalled()) {
					// Moments sharing needs an installed WeChat whose supported API level reaches
					// TIMELINE_SUPPORTED_SDK_INT. Otherwise a "version too low" toast is shown
					// instead; here the product text becomes the title.
					if (mApi.getWXAppSupportAPI() >= com.tencent.mm.sdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT) {
						WXWebpageObject wxWebpage = new WXWebpageObject();
						wxWebpage.webpageUrl = productitem.productlink;
						WXMediaMessage wxMsg = new WXMediaMessage(wxWebpage);
						wxMsg.title = prefexprod + productitem.title;
						if (wechatproductpic != null) {
							wxMsg.setThumbImage(wechatproductpic);
						} else {
							wxMsg.setThumbImage(applogo);
						}
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System
								.currentTimeMillis());
						req.message = wxMsg;
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						mApi.sendReq(req);
					} else {
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.mytoast,
								(ViewGroup) findViewById(R.id.mytoast));
						TextView textToShow = (TextView) layout
								.findViewById(R.id.textToShow);
						textToShow.setText(R.string.wechatversionlow);
						toast.setView(layout);
						toast.show();
					}
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.mytoast,
							(ViewGroup) findViewById(R.id.mytoast));
					TextView textToShow = (TextView) layout
							.findViewById(R.id.textToShow);
					textToShow.setText(R.string.wechatnotinstalled);
					toast.setView(layout);
					toast.show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Keeps the soft keyboard hidden when coming back from a share screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sharebuttonpanel.setVisibility(View.GONE);
		sharebuttonclick = false;
		if (mTencent != null) {
			// Passes every result to the Tencent SDK so its share callbacks can reach qqlistener.
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		// Resets the panel and the click guard before resuming, so coming back from SMS, WeChat or
		// QQ leaves the share buttons usable again.
		sharebuttonpanel.setVisibility(View.GONE);
		sharebuttonclick = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The downloaded thumbnail is recycled and cleared, and the product database is closed,
		// before the activity goes away.
		if (wechatproductpic!=null) {
			wechatproductpic.recycle();
			wechatproductpic=null;
		}
		if (prodb!=null) {
			prodb.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the share panel is open, touches outside it close it and are not passed on to any
		// view, so they return false. Touches inside it reach the panel's buttons. With the panel
		// closed, the swipe detector sees the event first.
		boolean result = false;

		if (sharebuttonpanel.getVisibility() == View.VISIBLE) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			// A touch to the left of the panel closes it only on ACTION_DOWN; touches beyond its
			// right, top or bottom edges close it for any action.
			if ((ev.getAction() == MotionEvent.ACTION_DOWN && x < sharebuttonpanel
					.getLeft())
					|| x >= sharebuttonpanel.getLeft()
							+ sharebuttonpanel.getWidth()
					|| y < sharebuttonpanel.getTop()
					|| y >= sharebuttonpanel.getTop()
							+ sharebuttonpanel.getHeight()) {
				sharebuttonpanel.setVisibility(View.GONE);
			} else if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
				sharebuttonpanel.setVisibility(View.GONE);
			} else {
				result = super.dispatchTouchEvent(ev);
			}
		} else {
			// A swipe consumed by the detector returns true without reaching the WebView; any
			// other event is dispatched normally, but false is still returned.
			if (gesturelistener.getGestureDetector().onTouchEvent(ev)) {
				result = true;
			} else {
				super.dispatchTouchEvent(ev);
			}
		}
		return result;
	}

	/**
	 * Called by MyWebChromeClient with the page's load progress, 0 to 100, matching the bar's
	 * maximum.
	 */
	public void setValue(int progress) {
		this.progress.setProgress(progress);
	}

	private class MyGestureListener extends GestureListener {

		public MyGestureListener(Context context) {
			super(context);
		}

		/**
		 * A left swipe goes forward in history. The list is copied before goForward, so its
		 * current index is still the old page and index + 1 is the page being opened, whose URL
		 * goes into the bar.
		 */
		public boolean left() {
			if (myWebView.canGoForward()) {
				WebBackForwardList historylst = myWebView
						.copyBackForwardList();
				myWebView.goForward();
				urlbar.setText(historylst.getItemAtIndex(
						historylst.getCurrentIndex() + 1).getUrl());
			}
			return super.left();
		}

		/**
		 * A right swipe goes back using the same snapshot trick with index − 1. With no history
		 * left, it closes the activity with the same animation as the back button.
		 */
		public boolean right() {
			if (myWebView.canGoBack()) {
				WebBackForwardList historylst = myWebView
						.copyBackForwardList();
				myWebView.goBack();
				urlbar.setText(historylst.getItemAtIndex(
						historylst.getCurrentIndex() - 1).getUrl());
			} else {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
			return super.right();
		}
	}

	/**
	 * A WebChromeClient used only to drive the progress bar.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		/**
		 * newProgress runs from 0 to 100, which fits the progress bar's maximum set in onCreate.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}
}
