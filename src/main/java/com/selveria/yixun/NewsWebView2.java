/*
 * Shows one news article. A worker thread fetches the page with Jsoup, picks the article body by
 * rules keyed on the site string and filters it through Jsoup.clean. For an extracted body it also
 * fetches the comments and vote counts, then posts a Message with a result code to LoadHandler on
 * the main thread. The codes are 0 (body extracted), 1 (page fetched, no body found), 2 (no
 * document) and 3 (IOException). For 0 the handler renders the body with a header, vote buttons
 * and a comment list; for 1 it loads the original URL; both also wire the share, comment and
 * bookmark buttons. After a comment or reply succeeds, onActivityResult refetches the comments and
 * listupdatehandler refreshes the list. dispatchTouchEvent hides the share panel or feeds swipes
 * to the gesture listener.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * Many fields are filled in late: progress, commentlstv, commentadapter, mTencent and qqlistener
 * are assigned only inside LoadHandler.handleMessage, after the worker thread's message arrives,
 * not in onCreate.
 */
@SuppressLint("HandlerLeak")
public class NewsWebView2 extends Activity {
	/**
	 * Passes WebView load progress, 0 to 100, to the progress bar through setValue. It is
	 * installed in handleMessage only after progress has been looked up and its max set to 100.
	 */
	private  class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);

		}
	}
	/**
	 * Looked up in handleMessage, not onCreate; setValue writes to it.
	 */
	private ProgressBar progress;
	private WebView myWebView;
	private NewsDatabase ndb;
	private PictureDatabase pdb;
	private MyGestureListener gesturelistener;
	private SharedPreferences settings;
	private ImageView home;
	/**
	 * Server-reported vote state for this device, read from the message in the code 0 branch.
	 * isding is checked first, so when both are true the icons show only the ding vote. Once
	 * either is true, both vote buttons only show a toast.
	 */
	private Boolean iscai;
	private Boolean isding;
	/**
	 * Click guards for the child activities. A button sets its flag before launching; onResume and
	 * onActivityResult set them all back to false. While a flag is true, repeated taps launch
	 * nothing.
	 */
	private Boolean commentbuttonclick;
	private Boolean sharebuttonclick;
	private Boolean viewcommentbuttonclick;
	private EditText urlbar;
	/**
	 * Vote counts from the server, raised by one locally when this device votes.
	 */
	private int numding;
	private int numcai;
	/**
	 * Total comment count. Worker threads write it before posting their message, and the handlers
	 * read it for the badge.
	 */
	private int numcomment;
	/**
	 * Guard for the bookmark button. It is set and cleared within one click, so the toggle runs to
	 * completion before the next tap is handled.
	 */
	private Boolean shoucangbuttonclick;
	/**
	 * Backing list given to the CommentAdapter constructor. It holds at most the first 50 entries
	 * of arraycomment and is refilled in place with clear and add rather than replaced.
	 */
	private ArrayList<CommentItem> subarraycomment = new ArrayList<CommentItem>();
	/**
	 * Every comment parsed from the last JSON array. It is reassigned on each refresh.
	 */
	private ArrayList<CommentItem> arraycomment = new ArrayList<CommentItem>();
	/**
	 * Created in onCreate before the worker thread starts, so the thread never sees it null. The
	 * no-argument constructor binds it to the main thread's Looper.
	 */
	private LoadHandler myHandler;
	private LinearLayout relLay;
	private RelativeLayout sharebuttonpanel;
	private ScrollView sview;
	private ImageView back;
	private TextView comment_notify;
	/**
	 * Screen width in pixels. It sets the avatar size, the swipe distance, the injected img width
	 * and, for code 1, the WebView width.
	 */
	private int width;
	protected Tencent mTencent;
	private String imei;
    /**
     * Default avatar scaled once here and handed to the CommentAdapter.
     */
    private Bitmap smalldefhead;
	/**
	 * Jsoup connect timeout in seconds; 20 becomes 20000 ms at the call.
	 */
	private static int timeoutsec = 20;
	/**
	 * Both stay null until a code 0 message builds them; onActivityResult refreshes the list only
	 * when commentlstv is set.
	 */
	private CommentLV commentlstv = null;
	private CommentAdapter commentadapter = null;
	/**
	 * The what code listupdatehandler acts on; messages with any other what are ignored.
	 */
	private int LIST_UPDATE = 0;
	/**
	 * One Toast reused for every notice. Each caller inflates the mytoast layout, sets its text
	 * and installs it with setView before show.
	 */
	private Toast toast;
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The toast is centred and short; its view is supplied at each use.
		toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,0,0);
		toast.setDuration(Toast.LENGTH_SHORT);

		pdb = PictureDatabase.getInstance(getApplicationContext());
		// App icon bitmap, used as the shared-message thumbnail when no article picture is ready.
		applogo = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);
		setContentView(R.layout.news_webview);
		sview = (ScrollView) findViewById(R.id.scrollview);
		ndb = NewsDatabase.getInstance(getApplicationContext());
		settings = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
		});
		// Device id sent with comment fetches and votes.
		imei = Utils.getIMEI(getApplicationContext());
		home = (ImageView) findViewById(R.id.home);
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		Bitmap defhead = BitmapFactory.decodeResource(getResources(),R.drawable.def_head);
        // Square avatar whose side is width times FriendAdapter.widthcoff, truncated to int. It is
        // unfiltered because the last argument is false.
        smalldefhead = Bitmap.createScaledBitmap(defhead, (int)(FriendAdapter.widthcoff*width), (int)(FriendAdapter.widthcoff*width), false);

		gesturelistener = new MyGestureListener(getApplicationContext());
		// A swipe must travel a fifth of the screen width, e.g. 1080 px gives 216 px.
		gesturelistener.setDistance(width/5);
		Intent intent = getIntent();
		relLay = (LinearLayout) findViewById(R.id.main_relLay);
		sharebuttonpanel = (RelativeLayout) findViewById(R.id.sharebuttonlayout);
		LayoutInflater v_i = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// rowwebview is added first. The code 0 branch later appends rowbutton and
		// rowcommentlstview to the same layout, so the vote row and comment list sit below it.
		View v_child = v_i.inflate(R.layout.rowwebview, null);
		relLay.addView(v_child);
		myWebView = (WebView) findViewById(R.id.webview);
		comment_notify = (TextView) findViewById(R.id.num_comment);
		// Making relLay clickable lets it receive the touch stream that gesturelistener reads for
		// swipes.
		relLay.setLongClickable(true);
		relLay.setClickable(true);
		relLay.setOnTouchListener(gesturelistener);
		// The launching Intent must carry these extras. Without them b is null and onCreate throws
		// at the next line.
		Bundle b = intent.getExtras();
		newslink = b.getString("newslink");
		String newstitle = b.getString("newstitle");
		String newstxt = b.getString("newstxt");
		String newstime = b.getString("newstime");
		String site = b.getString("site");
		String[] pics = b.getStringArray("pics");
		// Snapshot of the article used by the share buttons, bookmarks and the image viewer. The
		// two trailing zeros are fixed here.
		newsitem = new NewsItem(newslink, newstitle, newstxt, newstime, site, pics, 0, 0);

		urlbar = (EditText)findViewById(R.id.web_url_input);
		urlbar.clearFocus();
		// 0x70000000 is the same dim color used for the unfocused URL bar below.
		urlbar.setTextColor(0x70000000);
		// The URL bar shows the article link dimmed until it takes focus.
		urlbar.setText(newslink);
		myHandler = new LoadHandler();
		// Network fetch and comment request run off the main thread. Every outcome reaches the UI
		// only as a message to myHandler.
		new Thread() {
			public void run() {
				try {
					// Starts as code 2. It becomes 1 when no body node is found, 0 after
					// extraction and 3 in the IOException handler.
					Integer success = 2;
					String content = null;
					// ignoreHttpErrors makes error status pages parse instead of throwing.
					// Timeouts and other I/O failures still throw IOException and produce code 3.
					Document doc = Jsoup.connect(newslink).timeout(timeoutsec * 1000).userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.120 Safari/535.2").ignoreHttpErrors(true)
							.get();
					// Code 2 path: content stays null and the handler only shows a load-failure
					// toast.
					if (doc == null) {
						Message m = new Message();
						Bundle b = new Bundle();
						b.putString("content", content);
						b.putString("newstitle", newstitle);
						b.putString("newstime", newstime);
						b.putString("newssite",site);
						b.putStringArray("pics", pics);
						b.putInt("success", success);
						m.setData(b);
						myHandler.sendMessage(m);
					} else {
						if (doc != null) {
							Element nodes = null;
							Element picnode = null;
							Element zxwpicnode = null;						
							// Each site branch picks a body element and strips unwanted children.
							// A site matching no branch leaves nodes null, which yields code 1.
							if (site.equals("新华网")) {
								nodes = doc.getElementById("content");
								// Falls back to the first "zw" class element when there is no
								// "content" id or its trimmed text is under 5 characters. For
								// example, text "abc" has length 3 and triggers the fallback.
								if(nodes==null||nodes.text().trim().length() < 5){
									Elements classnodes = doc.getElementsByClass("zw");
									if ((classnodes == null) || (classnodes.size() == 0)) {
										nodes = null;
									} else {
										if ((classnodes != null) && (classnodes.size() > 0)) {
											nodes = classnodes.get(0);
										}
									}
								}							
							} else if (site.equals("南都网")) {
								// The [class=...] selector needs the whole class attribute to
								// equal this text, so the same classes in another order do not
								// match.
								Elements classnodes = doc.select("div[class=content BSHARE_POP]");
								if ((classnodes == null) || (classnodes.size() == 0)) {
									nodes = null;
								} else {
									if ((classnodes != null) && (classnodes.size() > 0)) {
										nodes = classnodes.get(0);
									}
								}
							} else if (site.equals("新浪娱乐")) {
								nodes = doc.getElementById("artibody");
								if (nodes != null) {
									// remove() detaches each element from the document but leaves
									// it in the Elements list, so index-based iteration is not
									// disrupted.
									Elements videonodes = nodes.getElementsByClass("artical-player-wrap");
									if ((videonodes != null) && (videonodes.size() > 0)) {
										for (int i = 0; i < videonodes.size(); i++) {
											videonodes.get(i).remove();
										}
									}
									// Strips divs whose id starts with "ad" or contains either
									// casing of "dafen" from the body before it is serialised.
									nodes.select("div[id^=ad]").remove();
									nodes.select("div[id*=DAFEN]").remove();
									nodes.select("div[id*=dafen]").remove();
								}
							} else if (site.equals("搜狐娱乐")) {
								nodes = doc.getElementById("contentText");
								if (nodes != null) {
									Elements videonodes = nodes.getElementsByClass("video");
									if ((videonodes != null) && (videonodes.size() > 0)) {
										for (int i = 0; i < videonodes.size(); i++) {
											videonodes.get(i).remove();
										}
									}

									// Picture tables are filtered by the host of their first
									// image, per the comment below.
									Elements tabimgnodes = nodes.getElementsByClass("tableImg");
									if ((tabimgnodes != null) && (tabimgnodes.size() > 0)) {
										for (int i = 0; i < tabimgnodes.size(); i++) {
											// A tableImg block is kept only when its first img's
											// absolute src contains "photocdn.sohu". Every other
											// tableImg block, one without an img too, is removed.
											if(!tabimgnodes.get(i).select("img").eq(0).attr("abs:src").toLowerCase(Locale.US).contains("photocdn.sohu")){
												tabimgnodes.get(i).remove();
											}
										}
									}
									// Every iframe under the body is removed.
									if (nodes.select("iframe") != null) {
										nodes.select("iframe").remove();
									}

								}
							} else if (site.equals("中新网")) {
								// Keeps the first "left_ph" element. For this site it is later
								// prepended to the body.
								Elements picclassnodes = doc.getElementsByClass("left_ph");
								if ((picclassnodes == null) || (picclassnodes.size() == 0)) {
									picnode = null;
								} else {
									if ((picclassnodes != null) && (picclassnodes.size() > 0)) {
										picnode = picclassnodes.get(0);
									}
								}
								
								// Keeps the first div with align=center inside the first
								// "hd_photo" element; it stays null if either is absent.
								picclassnodes = doc.getElementsByClass("hd_photo");
								if ((picclassnodes == null) || (picclassnodes.size() == 0)) {
									zxwpicnode = null;
								} else {
									if ((picclassnodes != null) && (picclassnodes.size() > 0)) {
										Elements temppics = picclassnodes.get(0).select("div[align=center]");
										if ((temppics != null) && (temppics.size() > 0)) {
											zxwpicnode = temppics.get(0);
										}
									}
								}								
								
								Elements classnodes = doc.getElementsByClass("left_zw");
								if ((classnodes == null) || (classnodes.size() == 0)) {
									nodes = null;
								} else {
									if ((classnodes != null) && (classnodes.size() > 0)) {
										nodes = classnodes.get(0);
										// The element with id "adhzh" inside the body is removed
										// before serialising.
										Element ad = nodes.getElementById("adhzh");
										if (ad != null) {
											ad.remove();
										}
									}
								}
							}

							// Code 1 path: the page was fetched but no body was found. The handler
							// then loads the original URL instead.
							if ((nodes == null) || (nodes.outerHtml() == null)) {
								System.out.println(doc);
								Message m = new Message();
								Bundle b = new Bundle();
								success = 1;
								b.putString("content", content);
								b.putString("newstitle", newstitle);
								b.putString("newstime", newstime);
								b.putString("newssite",site);
								b.putStringArray("pics", pics);
								b.putInt("success", success);
								m.setData(b);
								myHandler.sendMessage(m);
							} else {
								if ((nodes != null) && (nodes.outerHtml() != null)) {
									content = nodes.outerHtml();								
									if ((picnode != null)&&(picnode.outerHtml() != null)) {									
										if(site.equals("中新网")){
											// Prepending picnode first and zxwpicnode second gives
											// the order zxwpicnode, picnode, body. With both
											// found, content becomes [hd_photo
											// div][left_ph][left_zw].
											content = picnode.outerHtml()+content;
										}
										
									}
									if ((zxwpicnode != null)&&(zxwpicnode.outerHtml() != null)) {									
										if(site.equals("中新网")){
											content = zxwpicnode.outerHtml()+content;
										}
										
									}
									// newslink is the base URI, so relative links and image
									// sources in the body are resolved against the article
									// address.
									content = Jsoup.clean(content, newslink, Whitelist.relaxed());
									success = 0;
									Message m = new Message();
									Bundle b = new Bundle();
									b.putString("content", content);
									b.putString("newstitle", newstitle);
									b.putString("newstime", newstime);
									b.putString("newssite",site);
									b.putStringArray("pics", pics);
									b.putInt("success", success);
									// Comments are fetched on this same thread, so one message
									// carries both the article and its comments.
									JSONObject resjson=JsonReader.fetchcomment(newslink, imei, Utils.NEW_COMMENT,settings,true);
									int tmpding=0;
									int tmpcai=0;
									Boolean tmpisding=false;
									Boolean tmpiscai=false;
									JSONArray jArray=new JSONArray();
									// If the reply is null or lacks a key, the exception is caught
									// and the remaining defaults stand: 0 votes, false flags and
									// an empty array. The handler can then still render.
									try {
										jArray = resjson.getJSONArray("commentlst");
										tmpding=resjson.getInt("dingnum");
										tmpcai=resjson.getInt("cainum");
										tmpisding=resjson.getBoolean("isding");
										tmpiscai=resjson.getBoolean("iscai");
									} catch (Exception e) {
										e.printStackTrace();
									}
									b.putInt("ding", tmpding);
									b.putInt("cai", tmpcai);
									b.putBoolean("isding", tmpisding);
									b.putBoolean("iscai", tmpiscai);
									// The handler casts msg.obj back to JSONArray to build the
									// comment list.
									m.obj =jArray;
									// numcomment is written here, before sendMessage, because the
									// handler reads it to fill the comment badge. With no reply,
									// the array is empty and the count is 0.
									numcomment=jArray.length();
									m.setData(b);
									myHandler.sendMessage(m);
								}
							}
						}
					}
				} catch (IOException e) {
					Message m = new Message();
					Bundle b = new Bundle();
					Integer success=3;
					String content="";
					b.putString("content", content);
					b.putString("newstitle", newstitle);
					b.putString("newstime", newstime);
					b.putString("newssite",site);
					b.putStringArray("pics", pics);
					b.putInt("success", success);
					m.setData(b);
					myHandler.sendMessage(m);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private NewsItem newsitem;
	private String newslink;
	private int flagsuccess=-1;
	private Bitmap applogo;
	private Bitmap wechatnewspic = null;
	public IUiListener qqlistener;
	/**
	 * Called from MyWebChromeClient on each progress change.
	 */
	public void setValue(int progress) {
		this.progress.setProgress(progress);
	}
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sharebuttonpanel.setVisibility(View.GONE);
		sharebuttonclick=false;
		viewcommentbuttonclick=false;
		commentbuttonclick=false;
		CommentAdapter.commentbuttonclick=false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sharebuttonpanel.setVisibility(View.GONE);
		sharebuttonclick=false;
		viewcommentbuttonclick=false;
		commentbuttonclick=false;
		CommentAdapter.commentbuttonclick=false;
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		// Refetches only after a comment or reply activity reports COMMENT_SUCCEED, and only when
		// the page rendered as code 0 so the list exists.
		if((requestCode==Utils.REQUEST_COMMENT||requestCode==Utils.REQUEST_REPLY)&&resultCode==Utils.COMMENT_SUCCEED){
			try{
				if (flagsuccess == 0&&commentlstv!=null){
					new Thread(new Runnable() {
						public void run() {
							JSONObject resjson=JsonReader.fetchcomment(newslink, imei, Utils.NEW_COMMENT,settings, false);
							JSONArray jArray=new JSONArray();
					        try  {
					        	jArray = resjson.getJSONArray("commentlst");
					        }
					        catch (Exception e) {		         
					            e.printStackTrace();
					        }
					        // On a failed fetch jArray stays empty, so numcomment becomes 0 and
					        // the handler shows the empty placeholder.
					        numcomment=jArray.length();
							Message msg = listupdatehandler.obtainMessage();
							msg.obj = jArray;
							msg.what = LIST_UPDATE;
							listupdatehandler.sendMessage(msg);
						}
					}).start();
				}
			}catch (Exception e) {		         
				e.printStackTrace();
			}
		}
	}
	/**
	 * Injects JavaScript that sets each img to the screen width in px and makes a click call
	 * openImage on the object registered as "imagelistner". For example, width 1080 gives style
	 * width '1080px'.
	 */
	private void addImageClickListner() {
	    myWebView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++) " +
	    		" {objs[i].style.width='"+width+"px';" +
	    		"    objs[i].onclick=function()      {          " +
	    		"window.imagelistner.openImage(this.src);      }  }})()");
	}
	/**
	 * Built during activity construction, so it runs on the main thread. It refreshes the comment
	 * list after a successful post.
	 */
	private Handler listupdatehandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			final JSONArray jArray=(JSONArray) msg.obj;						
			if(msg.what==LIST_UPDATE){
				// A non-empty array rebuilds the visible list from its first 50 entries. The badge
				// shows the full count, so 73 comments display 50 rows and the number 73.
				if(jArray.length()>0){
					try{
						arraycomment = CommentItem.fromJson(jArray);
						// The list is cleared in place because the adapter was built around this
						// same object.
						subarraycomment.clear();
						for (int i = 0; i < Math.min(50, arraycomment.size()); i++) {
							subarraycomment.add(arraycomment.get(i));
						}
						commentadapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(commentlstv);
						TextView shafa = (TextView) findViewById(R.id.shafa);
						shafa.setVisibility(View.GONE);
						comment_notify.setVisibility(View.VISIBLE);
						comment_notify.setText(String.valueOf(numcomment));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else{
					TextView shafa = (TextView) findViewById(R.id.shafa);
					shafa.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	/**
	 * Gives a ListView inside a ScrollView the height of all its rows, since it cannot scroll on
	 * its own there. Both callers call it only when the comment array is non-empty.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    int totalHeight = 0;
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // Each row is built through the adapter, passing the previous row as the reusable
	        // view.
	        view = listAdapter.getView(i, view, listView);
	        if (i == 0){
	            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));        
	        }
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    // The last measured row's height is added once more. Then one divider per row is added:
	    // rows of 100, 120 and 80 with divider 2 give 300 + 80 + 6 = 386.
	    totalHeight+= view.getMeasuredHeight();
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
	/**
	 * Object exposed to page JavaScript under the name "imagelistner", reached by the injected
	 * click handlers.
	 */
	public class JavascriptInterface {        
	    private Context context;            
	    public JavascriptInterface(Context context) {            
	        this.context = context;        
	    }
	    public void openImage(String imgurl) {
	    	String tmpurl=imgurl.toLowerCase(Locale.US);
	    	System.out.println("!!!!!tmpurl"+tmpurl);
	    	// Only URLs ending in an image extension open ImageActivity, compared after
	    	// lowercasing. "a.JPG" passes, while "a.jpg?w=100" does not and is ignored.
	    	if(tmpurl.endsWith(".png")||tmpurl.endsWith(".jpg")||tmpurl.endsWith(".jpeg")||tmpurl.endsWith(".gif")){
	    	    Intent intent = new Intent();
	    	    intent.putExtra("image", imgurl);
	    	    intent.putExtra("newstitle",newsitem.newstitle);
	    	    intent.setClass(context, ImageActivity.class);        
	    	    context.startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.stay);
	    	}
	    }    
	}
	/**
	 * Wraps a body fragment in a full page whose CSS limits images to the container width.
	 */
	private String getHtmlData(String bodyHTML) {
		String head = "<head><style>img{max-width: 100%; width:auto; height: auto;}</style></head>";
	    return "<html>" + head + "<body>" + bodyHTML + "</body></html>";
	}

	/**
	 * Runs on the main thread and turns the worker's result code into UI.
	 */
	@SuppressLint({ "SetJavaScriptEnabled","InflateParams" })
	class LoadHandler extends Handler {
		public LoadHandler() {
			super();
		}
		public LoadHandler(Looper looper) {
			super(looper);
		}
		@SuppressLint("ClickableViewAccessibility")
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void handleMessage(Message msg) {
			try{
				Bundle b = msg.getData();
				final String title = b.getString("newstitle");
				final String[] sharepics = b
						.getStringArray("pics");
				Integer success = b.getInt("success");
				// Stored so onActivityResult can tell whether the comment list was built.
				flagsuccess=success;
				WebSettings webSettings = myWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setLoadsImagesAutomatically(true);
				webSettings.setUserAgentString(Utils.UserAgentStr);
				// Android 4.4 and newer use text autosizing; older versions fall back to
				// single-column layout.
				if (Build.VERSION.SDK_INT >= Utils.KitKat)	{
					webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
				}
				else{
					webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				}
				
				progress = (ProgressBar) findViewById(R.id.progressBar);
				progress.setMax(100);
				progress.setProgress(0);
				myWebView.setWebChromeClient(new MyWebChromeClient());
				// Focused text is 0xd0000000, a more opaque black than the unfocused 0x70000000.
				urlbar.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							urlbar.setCursorVisible(true);
							urlbar.setTextColor(0xd0000000);
						}
						else{
							urlbar.setCursorVisible(false);
							urlbar.setTextColor(0x70000000);
						}
					}
				});
				urlbar.setOnKeyListener(new View.OnKeyListener(){
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean hideKB=false;
						// Enter on key down hides the keyboard and opens the typed address in
						// OrigWebView. The method returns true only then, so other keys still
						// reach the EditText.
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
							InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(urlbar.getWindowToken(), 0); 
							hideKB=true;
							Bundle b=new Bundle();
							b.putString("newslink", urlbar.getText().toString());
							Intent intent = new Intent(NewsWebView2.this, OrigWebView.class);
							intent.putExtras(b);
							NewsWebView2.this.startActivity(intent);
							overridePendingTransition(R.anim.in_from_right, R.anim.stay);
						}
						return hideKB;
					}
				});
				// Share, comment, view-comment and bookmark buttons are wired whenever a page was
				// fetched, whether or not a body was extracted.
				if (success == 1||success==0) {
					Button sharebutton = (Button) findViewById(R.id.zhuanfa);			
					sharebuttonclick=false;
					// Prepares the thumbnail for mApi shares, from the picture cache or from a
					// download on a new thread. Until the download ends wechatnewspic stays null
					// and shares use applogo.
					if(newsitem.pics.length>0&&newsitem.pics[0].length()>0){
						final String temppicurl=newsitem.pics[0];
						if(pdb.select(temppicurl)!=null){
							wechatnewspic=pdb.select(temppicurl);
						}
						else{
							new Thread(new Runnable() {
								@Override
								public void run() {
									try{
										wechatnewspic = ImageUtils.downloadimg(temppicurl,Utils.IMAGE_MAX_SIZE);
									}catch(Exception e){
										wechatnewspic = null;
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
					Button sharetotencentweibo = (Button) findViewById(R.id.sharetotencentweibo);
					sharetotencentweibo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The guard stays true until onResume or onActivityResult clears it,
							// so a double tap opens ShareActivity once.
							if(!sharebuttonclick){
								sharebuttonclick=true;
								Bundle b=new Bundle();
								b.putString("newslink", newslink);
								b.putString("newstitle", title);
								b.putString(Utils.SHARE_TO, Utils.TENCENTWEIBO);
								b.putString("newstxt", newsitem.newstxt);
								b.putStringArray("pics", sharepics);
								Intent intent = new Intent();
								intent.putExtras(b);
								intent.setClass(NewsWebView2.this, ShareActivity.class);        
								NewsWebView2.this.startActivityForResult(intent, Utils.REQUEST_SHARE);
								overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
							}
						}
					});
					// Same flow as the button above; only the SHARE_TO target differs.
					Button sharetorenren = (Button) findViewById(R.id.sharetorenren);
					sharetorenren.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!sharebuttonclick){
								sharebuttonclick=true;
								Bundle b=new Bundle();
								b.putString("newslink", newslink);
								b.putString("newstitle", title);
								b.putString(Utils.SHARE_TO, Utils.RENREN);
								b.putString("newstxt", newsitem.newstxt);
								b.putStringArray("pics", sharepics);
								Intent intent = new Intent();
								intent.putExtras(b);
								intent.setClass(NewsWebView2.this, ShareActivity.class);        
								NewsWebView2.this.startActivityForResult(intent, Utils.REQUEST_SHARE);
								overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
							}
						}
					});

					// Same flow again with a third SHARE_TO target.
					Button sharetosina = (Button) findViewById(R.id.sharetosina);
					sharetosina.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!sharebuttonclick){
								sharebuttonclick=true;
								Bundle b=new Bundle();
								b.putString("newslink", newslink);
								b.putString("newstitle", title);
								b.putString(Utils.SHARE_TO, Utils.SINAWEIBO);
								b.putString("newstxt", newsitem.newstxt);
								b.putStringArray("pics", sharepics);
								Intent intent = new Intent();
								intent.putExtras(b);
								intent.setClass(NewsWebView2.this, ShareActivity.class);        
								NewsWebView2.this.startActivityForResult(intent, Utils.REQUEST_SHARE);
								overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
							}
						}
					});

					Button sharetosms = (Button) findViewById(R.id.sharetosms);
					sharetosms.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens a messaging app with the link and title prefilled and no
							// recipient. This button does not use the sharebuttonclick guard.
							Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							smsIntent.putExtra("sms_body", newsitem.newslink+"［"+newsitem.newstitle+"］（分享自@优娱乐）");
							smsIntent.putExtra("address", "");
							smsIntent.setType("vnd.android-dir/mms-sms");
							startActivityForResult(smsIntent, Utils.SHARETOSMS);
							overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
						}
					});
					// Created once and reused by later messages. It also receives results through
					// onActivityResult.
					if (mTencent == null) {
						mTencent = Tencent.createInstance(String.valueOf(TencentWeiboAuth.openappkey), getApplicationContext());
					}
					// Reports a completed or failed QQ share with a toast; cancel shows nothing.
					qqlistener = new IUiListener(){
						@Override
						public void onCancel() {
							
						}
						@Override
						public void onComplete(Object arg0) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.sendsucceed);
							toast.setView(layout);
							toast.show();
						}
						@Override
						public void onError(UiError arg0) {
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.sendfail);
							toast.setView(layout);
							toast.show();
						}
					};
					Button sharetoqq = (Button) findViewById(R.id.sharetoqq);
					sharetoqq.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The summary is the title cut to 50 characters, so an 80-character
							// title sends its first 50. The image is the first article picture or
							// Utils.logourl.
							Bundle bundle = new Bundle();  
							bundle.putString("targetUrl", newslink);  
							bundle.putString("title", "优娱乐");  
							if(newsitem.pics.length>0&&newsitem.pics[0].length()>0)
								bundle.putString("imageUrl", newsitem.pics[0]);  
							else
								bundle.putString("imageUrl", Utils.logourl);  
							String tempsum=newsitem.newstitle;
							tempsum=tempsum.substring(0,Math.min(tempsum.length(),50));
							bundle.putString("summary", tempsum);  
							bundle.putString("appName", "返回优娱乐");  
							bundle.putString("site","优娱乐");
							sharebuttonpanel.setVisibility(View.GONE);	
							mTencent.shareToQQ(NewsWebView2.this, bundle ,qqlistener);		
						}
					});
					Button sharetoqzone = (Button) findViewById(R.id.sharetoqzone);
					sharetoqzone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same bundle as the QQ button plus cflag 1.
							Bundle bundle = new Bundle();  
							bundle.putString("targetUrl", newslink);  
							bundle.putString("title", "优娱乐");  
							if(newsitem.pics.length>0&&newsitem.pics[0].length()>0)
								bundle.putString("imageUrl", newsitem.pics[0]);  
							else
								bundle.putString("imageUrl", Utils.logourl);  
							String tempsum=newsitem.newstitle;
							tempsum=tempsum.substring(0,Math.min(tempsum.length(),50));
							bundle.putString("summary", tempsum);  
							bundle.putString("appName", "返回优娱乐");
							bundle.putString("site","优娱乐");
							bundle.putInt("cflag",1);
							sharebuttonpanel.setVisibility(View.GONE);	
							mTencent.shareToQQ(NewsWebView2.this, bundle ,qqlistener);		
						}
					});
					// The API object is created and registered on each handled message; the
					// registration result is only logged.
					final IWXAPI mApi = WXAPIFactory.createWXAPI(getApplicationContext(), WeChatAuth.appid, true);
					Log.e("wechat",""+mApi.registerApp(WeChatAuth.appid));
					Button sharetowechat = (Button) findViewById(R.id.sharetowechat);
					sharetowechat.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Session share: the fixed app title, the news title as description
							// and the thumbnail rule used above.
							if (mApi.isWXAppInstalled()) {
				                WXWebpageObject wxWebpage = new WXWebpageObject();
				                wxWebpage.webpageUrl = newsitem.newslink;
				                WXMediaMessage wxMsg = new WXMediaMessage(wxWebpage);
				                wxMsg.title = "优娱乐";
				                wxMsg.description = newsitem.newstitle;
				                if(newsitem.pics.length>0&&newsitem.pics[0].length()>0&&wechatnewspic!=null)
				                	wxMsg.setThumbImage(wechatnewspic);
				                else
				                	wxMsg.setThumbImage(applogo);
				                SendMessageToWX.Req req = new SendMessageToWX.Req();
				                req.transaction = String.valueOf(System.currentTimeMillis());
				                req.message = wxMsg;
				                req.scene = SendMessageToWX.Req.WXSceneSession;
				                mApi.sendReq(req);        
							}
							else {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
								TextView text = (TextView) layout.findViewById(R.id.textToShow);
								text.setText(R.string.wechatnotinstalled);
								toast.setView(layout);
								toast.show();
							}	
							
						}
					});
					Button sharetofriendcircle = (Button) findViewById(R.id.sharetofriendcircle);
					sharetofriendcircle.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mApi.isWXAppInstalled()) {
								// Timeline share also requires the installed app's supported API
								// level to be at least the timeline minimum; otherwise a version
								// toast appears.
								if (mApi.getWXAppSupportAPI() >= com.tencent.mm.sdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT) {
					                WXWebpageObject wxWebpage = new WXWebpageObject();
					                wxWebpage.webpageUrl = newsitem.newslink;
					                WXMediaMessage wxMsg = new WXMediaMessage(wxWebpage);
					                wxMsg.title = newsitem.newstitle;
					                if(newsitem.pics.length>0&&newsitem.pics[0].length()>0&&wechatnewspic!=null)
					                	wxMsg.setThumbImage(wechatnewspic);
					                else
					                	wxMsg.setThumbImage(applogo);
					                SendMessageToWX.Req req = new SendMessageToWX.Req();
					                req.transaction = String.valueOf(System.currentTimeMillis());
					                req.message = wxMsg;
					                req.scene = SendMessageToWX.Req.WXSceneTimeline;
					                mApi.sendReq(req);
								}
								else {
									LayoutInflater inflater = getLayoutInflater();
									View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
									TextView text = (TextView) layout.findViewById(R.id.textToShow);
									text.setText(R.string.wechatversionlow);
									toast.setView(layout);
									toast.show();
								}
							}
							else {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
								TextView text = (TextView) layout.findViewById(R.id.textToShow);
								text.setText(R.string.wechatnotinstalled);
								toast.setView(layout);
								toast.show();
							}	
							
						}
					});
					// This only shows the panel. It is hidden by dispatchTouchEvent, onResume,
					// onActivityResult and the two QQ buttons.
					sharebutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(sharebuttonpanel.getVisibility()!=View.VISIBLE){
								sharebuttonpanel.setVisibility(View.VISIBLE);
							}
						}
					});
					commentbuttonclick=false;									
					Button commentbutton = (Button) findViewById(R.id.writecomments);
					// Uses REQUEST_COMMENT, whose COMMENT_SUCCEED result makes onActivityResult
					// refetch the comments.
					commentbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!commentbuttonclick){
								commentbuttonclick=true;
								Bundle b = new Bundle();
								b.putString("newslink", newslink);
								b.putString("newstitle", title);
								b.putString("newstxt", newsitem.newstxt);
								b.putStringArray("pics", sharepics);
								b.putInt("actiontype",Utils.ACTION_COMMENT);
								Intent intent = new Intent();
								intent.putExtras(b);
								intent.setClass(NewsWebView2.this, CommentActivity.class);
								NewsWebView2.this.startActivityForResult(intent,Utils.REQUEST_COMMENT);
								overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
							}
						}
					});
					// numcomment was set by the worker before posting. For code 1 no comments were
					// fetched, so it stays 0 and the badge stays hidden.
					if(numcomment>0){
						comment_notify.setVisibility(View.VISIBLE);
						comment_notify.setText(String.valueOf(numcomment));					
					}
						RelativeLayout viewcomment = (RelativeLayout) findViewById(R.id.repinglayout);
						viewcommentbuttonclick=false;
						// Also uses REQUEST_COMMENT, so a successful post from the comment viewer
						// refreshes this list too.
						viewcomment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!viewcommentbuttonclick){
									viewcommentbuttonclick=true;
									Bundle b = new Bundle();
									b.putString("newslink", newslink);
									b.putString("newstitle", title);
									b.putString("newstxt", newsitem.newstxt);
									b.putStringArray("pics", sharepics);
									Intent intent = new Intent();
									intent.putExtras(b);
									intent.setClass(NewsWebView2.this, ViewCommentActivity.class);
									NewsWebView2.this.startActivityForResult(intent,Utils.REQUEST_COMMENT);
									overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
								}
							}
						});		
					final Button bookmarkbutton = (Button) findViewById(R.id.shoucang);
					// The icon reflects whether the article is already bookmarked, and each tap
					// flips both the database entry and the icon.
					if (ndb.indb(newsitem, NewsDatabase.bookmark)) {
						bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.yishoucang, 0,0);
					} else {
						bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.shoucang, 0,0);
					}
					shoucangbuttonclick=false;
					bookmarkbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!shoucangbuttonclick){
								shoucangbuttonclick=true;
								if (ndb.indb(newsitem, NewsDatabase.bookmark)) {
									ndb.delete(newsitem.newslink, NewsDatabase.bookmark);
									bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.shoucang, 0, 0);
								} else {
									ndb.insert(newsitem, NewsDatabase.bookmark,new String());
									bookmarkbutton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.yishoucang,0,0);
								}
								shoucangbuttonclick=false;
							}
						}
					});

				} // success == 1 || success == 0
				// Code 1: the original page is loaded as-is. From Android 4.4 on, the WebView gets
				// the screen width and zoom controls.
				if (success == 1) {
					if (Build.VERSION.SDK_INT >= Utils.KitKat){
						myWebView.setLayoutParams(new RelativeLayout.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT));
						myWebView.getSettings().setBuiltInZoomControls(true);
					}
					// Every link tap opens OrigWebView, and returning true keeps this WebView on
					// the article.
					myWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						System.out.println("gotourl: " + url);
						Bundle b = new Bundle();
						b.putString("newslink", url);
						Intent intent = new Intent(NewsWebView2.this, OrigWebView.class);
						intent.putExtras(b);
						NewsWebView2.this.startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.stay);
						return true;
					}
				});
				try {
					myWebView.loadUrl(newslink);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(newslink+"!!!!");
				// Tells the user the page is shown unprocessed.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.failtooptimizenews);
				toast.setView(layout);
				toast.show();
			}// success == 1
			else if (success == 0) {	
				// The bridge is skipped on SDK level Utils.GINGERBREAD, and image injection is
				// skipped with it.
				if (Build.VERSION.SDK_INT != Utils.GINGERBREAD) {
		            myWebView.addJavascriptInterface(new JavascriptInterface(NewsWebView2.this), "imagelistner"); 																
				}
				myWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						String tmpurl=url.toLowerCase(Locale.US);
						// Non-image links open OrigWebView. Image links are also consumed with
						// true, so the injected click handler opens them instead.
						if(!(tmpurl.endsWith(".png")||tmpurl.endsWith(".jpg")||tmpurl.endsWith(".jpeg")||tmpurl.endsWith(".gif"))){
							System.out.println("gotourl: " + url);
							Bundle b = new Bundle();
							b.putString("newslink", url);
							Intent intent = new Intent(NewsWebView2.this, OrigWebView.class);
							intent.putExtras(b);
							NewsWebView2.this.startActivity(intent);
							overridePendingTransition(R.anim.in_from_right, R.anim.stay);
						}
						return true;
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						view.getSettings().setJavaScriptEnabled(true);
						myWebView.loadUrl("javascript:(document.body.style.fontSize ='14pt');");
						if (Build.VERSION.SDK_INT != Utils.GINGERBREAD) {						
							addImageClickListner();
						}
						super.onPageFinished(view, url);
						sview.setVisibility(View.VISIBLE);
					}
					@Override
					public void onPageStarted(WebView view, String url,Bitmap favicon){
						view.getSettings().setJavaScriptEnabled(true);	
						if (Build.VERSION.SDK_INT != Utils.GINGERBREAD) {
							addImageClickListner();
						}
						super.onPageStarted(view, url, favicon);
					}
				});
				String htmlcontent = b.getString("content");
				String newssite = b.getString("newssite");
				String time = b.getString("newstime");
				numding=b.getInt("ding");
				numcai=b.getInt("cai");
				isding=b.getBoolean("isding");
				iscai=b.getBoolean("iscai");
				// Vote row and comment list are appended below the WebView row; this happens for
				// each code 0 message handled.
				LayoutInflater v_i = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v_child = v_i.inflate(R.layout.rowbutton, null);
				relLay.addView(v_child);
				final JSONArray commentsjson=(JSONArray) msg.obj;
				LayoutInflater v_i2 = (LayoutInflater)getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v_child2 = v_i2.inflate(R.layout.rowcommentlstview, null);
				relLay.addView(v_child2);
				commentlstv = (CommentLV) findViewById(R.id.commentlstview);
				commentlstv.setLongClickable(true);
				commentlstv.setOnTouchListener(gesturelistener);
				// Up to 50 parsed comments are copied into the adapter's list, which starts empty
				// for the first message.
				arraycomment = CommentItem.fromJson(commentsjson);
				for (int i = 0; i < Math.min(50,arraycomment.size()); i++) {
					subarraycomment.add(arraycomment.get(i));
				}
				// The adapter gets this activity as well as the application context, plus the
				// article fields for reply screens.
				commentadapter = new CommentAdapter(getApplicationContext(),subarraycomment,newslink,title,newsitem.newstxt,sharepics,NewsWebView2.this,smalldefhead);
				commentlstv.setAdapter(commentadapter);
				// Lays the list out at full height when there are comments; otherwise the
				// placeholder is shown.
				if(commentsjson.length()>0){
					commentadapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(commentlstv);
					TextView shafa = (TextView) findViewById(R.id.shafa);
					shafa.setVisibility(View.GONE);
				}
				else{
					TextView shafa = (TextView) findViewById(R.id.shafa);
					shafa.setVisibility(View.VISIBLE);
				}
				home.setVisibility(View.VISIBLE);
				home.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("newslink", newslink);
						Intent mIntent = new Intent(NewsWebView2.this,OrigWebView.class);
						// Opens the original page in OrigWebView, with FLAG_ACTIVITY_NEW_TASK set.
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mIntent.putExtras(bundle);
						startActivity(mIntent);
						overridePendingTransition(R.anim.in_from_right, R.anim.stay);
					}
				});	
				// Header above the body: title as h3, site on the left, time on the right, each
				// HTML-escaped. A title of "A&B" becomes "A&amp;B", and a null value becomes the
				// text "null".
				String appendnews="<h3>"+TextUtils.htmlEncode(String.valueOf(title))+"</h3><div id=\"newsheader\"> <div class=\"site\" style=\"float:left\">来源: "+TextUtils.htmlEncode(String.valueOf(newssite))+"</div><div class=\"time\" style=\"float:right\">"+TextUtils.htmlEncode(String.valueOf(time))+"</div></div><br>";
				htmlcontent=getHtmlData(appendnews+htmlcontent);
				// Hidden until onPageFinished makes it visible again.
				sview.setVisibility(View.GONE);

				final Drawable dingimg=getResources().getDrawable(R.drawable.ding);
				final Drawable caiimg=getResources().getDrawable(R.drawable.cai);
				final Drawable yidingimg=getResources().getDrawable(R.drawable.yiding);
				final Drawable yicaiimg=getResources().getDrawable(R.drawable.yicai);
				final TextView dingbutton = (TextView) findViewById(R.id.ding);
				final TextView caibutton = (TextView) findViewById(R.id.cai);
				// Icons are set from the server state: a ding vote shows the ding icon as voted, a
				// cai vote the cai icon, otherwise both plain.
				if(isding){
					dingbutton.setCompoundDrawablesWithIntrinsicBounds(null, yidingimg, null, null);
					caibutton.setCompoundDrawablesWithIntrinsicBounds(null, caiimg, null, null);
				}
				else if(iscai){
					dingbutton.setCompoundDrawablesWithIntrinsicBounds(null, dingimg, null, null);
					caibutton.setCompoundDrawablesWithIntrinsicBounds(null, yicaiimg, null, null);				
				}
				else{
					dingbutton.setCompoundDrawablesWithIntrinsicBounds(null, dingimg, null, null);
					caibutton.setCompoundDrawablesWithIntrinsicBounds(null, caiimg, null, null);				
				}
				dingbutton.setText(getResources().getString(R.string.ding)+Utils.num2str(numding));
				caibutton.setText(getResources().getString(R.string.cai)+Utils.num2str(numcai));
				dingbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A vote either way blocks another vote; the user only sees which vote was
						// already cast.
						if(isding){
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.yiding);
							toast.setView(layout);
							toast.show();
						}
						else if(iscai){
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.yicai);
							toast.setView(layout);
							toast.show();
						}
						else{
							// The vote is sent on a new thread and its result is only printed. The
							// UI updates right away: with numding 9 the label shows the text plus
							// num2str(10).
							new Thread(new Runnable() {
								public void run() {
									Boolean res=JsonReader.dingcai(newslink, imei, "ding");
									System.out.println(res);								
								}
							}).start();
							isding=true;
							((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, yidingimg, null, null);
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.dingdehao);
							toast.setView(layout);
							toast.show();
							numding=numding+1;
							((TextView) v).setText(getResources().getString(R.string.ding)+Utils.num2str(numding));
						}
					}
				});
				caibutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isding){
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.yiding);
							toast.setView(layout);
							toast.show();
						}
						else if(iscai){
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.yicai);
							toast.setView(layout);
							toast.show();
						}
						else{
							// Mirror of the ding handler for the cai vote and its count.
							new Thread(new Runnable() {
								public void run() {
									Boolean res=JsonReader.dingcai(newslink, imei, "cai");
									System.out.println(res);								
								}
							}).start();
							iscai=true;
							((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, yicaiimg, null, null);
							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
							TextView text = (TextView) layout.findViewById(R.id.textToShow);
							text.setText(R.string.caidehao);
							toast.setView(layout);
							toast.show();
							numcai=numcai+1;
							((TextView) v).setText(getResources().getString(R.string.cai)+Utils.num2str(numcai));
						}
					}
				});									
				try {
					System.out.println("open url " + newslink);
					// newslink as base URL lets relative links in the sanitised body resolve
					// against the article.
					myWebView.loadDataWithBaseURL(newslink,htmlcontent, "text/html", "utf-8", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}// success == 0
			else if (success == 2) {
				// Code 2: no document was returned.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.failtoloadnews);
				toast.setView(layout);
				toast.show();
			}// success==2
			else if (success == 3) {
				// Code 3: the fetch threw an IOException.
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.mytoast,(ViewGroup) findViewById(R.id.mytoast));
				TextView text = (TextView) layout.findViewById(R.id.textToShow);
				text.setText(R.string.networkfail);
				toast.setView(layout);
				toast.show();
			}// success==3
		}catch(Exception e) {			 
			e.printStackTrace();
		}
		}// handlemessage
	}// loadhandler
	/**
	 * Releases the share thumbnail bitmap and closes the news database.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(wechatnewspic != null){
			wechatnewspic.recycle();
			wechatnewspic = null;
		}
		if(ndb!=null){
			ndb.close();
		}
	}

	/**
	 * A right swipe closes the screen with a slide-out animation; left() adds nothing to the base
	 * behaviour.
	 */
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
			finish();
			overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			return super.right();
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		// While the share panel is visible, touches are not passed to the page. A touch left of
		// the panel hides it only on ACTION_DOWN. A touch beyond the right, top or bottom edge
		// hides it on any action. Touches inside the panel
		// are dispatched normally.
		if (sharebuttonpanel.getVisibility() == View.VISIBLE) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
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
			// With the panel hidden, each event goes to the gesture detector first. An event the
			// detector consumes is not dispatched to the views, so a swipe does not also reach the
			// page.
			if (gesturelistener.getGestureDetector().onTouchEvent(ev)) {
				result = true;
			} else {
				super.dispatchTouchEvent(ev);
			}
		}
		return result;
	}
}
