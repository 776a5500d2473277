/*
 * Robolectric tests that drive the article screen NewsWebView2 against the shared test server.
 * Each test builds the activity with the extras a bookmark list passes, usually waits until the
 * WebView receives extracted HTML, and then checks the page, the vote and comment counters,
 * bookmarking, sharing and where taps lead. The helpers fetch an article from the news list, turn
 * it into extras, read the latest toast and ask the server for this device's votes.
 * TestServer.use() runs before every test. Tests that aim the static JsonReader.severHost at an
 * unreachable port put it back in a finally block, because that field is shared by every later
 * test.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The article page on data.json's a01 (display), a02 (votes, comments), a03/a05/a07/a09 (sites), a11 (unknown site). */
@RunWith(RobolectricTestRunner.class)
public class NewsWebView2Test {
	/**
	 * The app's own preferences file under Utils.PREFS_NAME. It is handed to the JsonReader calls
	 * so that direct server requests carry the same stored state the activity reads.
	 */
	private SharedPreferences settings;

	@Before
	public void setUp() {
		// Readies the test server before the preferences are read or any request is made.
		TestServer.use();
		settings = RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, 0);
	}

	/** The article as fetchnews lists it. */
	static NewsItem news(String id) throws Exception {
		// The whole list is fetched, and the item is matched by the suffix of its link. For
		// example, "a01" matches a link ending in "/news/a01", and the loop stops at the first
		// match. An id that is absent fails the test with that id in the message.
		JSONArray all = JsonReader.fetchnews("x");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("newslink").endsWith("/news/" + id))
				return new NewsItem(all.getJSONObject(i));
		throw new AssertionError(id + " not listed");
	}

	/** The extras BookmarkActivity gives. */
	static Intent extras(NewsItem n) {
		// Copies the NewsItem fields one to one, including the pics array, so the activity gets
		// the same keys whichever screen opened it.
		Bundle b = new Bundle();
		b.putString("newslink", n.newslink);
		b.putString("newstitle", n.newstitle);
		b.putString("newstxt", n.newstxt);
		b.putString("newstime", n.newstime);
		b.putString("site", n.site);
		b.putStringArray("pics", n.pics);
		return new Intent().putExtras(b);
	}

	/**
	 * The shadow records the WebView's loadUrl and loadDataWithBaseURL calls, which the tests
	 * inspect.
	 */
	private static ShadowWebView web(NewsWebView2 a) {
		return shadowOf((WebView) a.findViewById(R.id.webview));
	}

	/**
	 * Reads the text view inside the toast's own layout rather than a plain toast message. Returns
	 * null when no toast has been shown since the last reset.
	 */
	static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).getText().toString();
	}

	/** Opened and shown as extracted content. */
	private static NewsWebView2 open(NewsItem n) {
		// Building with setup() runs the activity through to the resumed state. Extraction then
		// finishes asynchronously, so the helper waits for loadDataWithBaseURL. An article from an
		// unknown site never reaches that call, so such tests build the activity themselves.
		NewsWebView2 a = Robolectric.buildActivity(NewsWebView2.class, extras(n)).setup().get();
		TestServer.waitFor(() -> web(a).getLastLoadDataWithBaseURL() != null);
		return a;
	}

	private static String text(NewsWebView2 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The server's reply with this device's votes. */
	private JSONObject votes(String link) {
		// The reply holds dingnum, cainum and commentlst for this device's IMEI. Tests use it to
		// read the server's state directly instead of trusting the screen.
		return JsonReader.fetchcomment(link, Utils.getIMEI(RuntimeEnvironment.getApplication()), Utils.NEW_COMMENT,
				settings, true);
	}

	@Test
	public void articleOfEachSiteShownExtracted() throws Exception {
		// One article per supported site, so each extraction path is exercised.
		for (String id : new String[] { "a01", "a03", "a05", "a07", "a09" }) {
			NewsItem n = news(id);
			NewsWebView2 a = open(n);
			String page = web(a).getLastLoadDataWithBaseURL().data;
			// Using the article link as the base URL lets relative links and images in the
			// extracted body resolve against the original page.
			assertEquals(n.newslink, web(a).getLastLoadDataWithBaseURL().baseUrl);
			assertTrue(id, page.contains(n.newstitle) && page.contains("来源: " + n.site) && page.contains(n.newstime));
			assertTrue(id, page.contains(n.newstxt) && page.contains(n.pics[0]));
			// Only the article body: no page navigation or footer, no ads, no embedded frames.
			assertFalse(id, page.contains("版权所有") || page.contains("广告") || page.contains("iframe"));
		}
		// a01: 12345 dings and its two comments, listed and counted in the badge.
		NewsWebView2 a = open(news("a01"));
		// Counts of ten thousand or more are shown in units of 万 with one decimal: 12345 becomes
		// 1.2345万, which is shown as "顶1.2万".
		assertEquals("顶1.2万", text(a, R.id.ding));
		assertEquals("2", text(a, R.id.num_comment));
		assertEquals(View.VISIBLE, a.findViewById(R.id.num_comment).getVisibility());
		assertEquals(2, ((ListView) a.findViewById(R.id.commentlstview)).getAdapter().getCount());
		// The empty-comments placeholder hides once comments exist. It shows again when the list
		// is empty, as the server-down test checks.
		assertEquals(View.GONE, a.findViewById(R.id.shafa).getVisibility());
	}

	@Test
	public void unknownSiteShowsOriginalPageAndUnreachableLinkFails() throws Exception {
		NewsItem n = news("a11");
		NewsWebView2 a = Robolectric.buildActivity(NewsWebView2.class, extras(n)).setup().get();
		// For an unknown site the activity falls back to loading the original link. The wait is
		// for that loadUrl, not for extracted data.
		TestServer.waitFor(() -> n.newslink.equals(web(a).getLastLoadedUrl()));
		assertEquals(a.getString(R.string.failtooptimizenews), toast());
		assertNull(web(a).getLastLoadDataWithBaseURL());
		// Every navigation from the original page opens in OrigWebView.
		assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.webview), n.newslink + "#x"));
		assertEquals(n.newslink + "#x", shadowOf(a).getNextStartedActivity().getStringExtra("newslink"));

		// Port 1 on the loopback address refuses the connection at once. Because the link is
		// changed only after the first activity is built, only the second activity sees the
		// failure.
		n.newslink = "http://127.0.0.1:1/news/a01";
		NewsWebView2 b = Robolectric.buildActivity(NewsWebView2.class, extras(n)).setup().get();
		TestServer.waitFor(() -> b.getString(R.string.networkfail).equals(toast()));
		// After a network failure neither the original page nor extracted content is loaded.
		assertNull(web(b).getLastLoadedUrl());
		assertNull(web(b).getLastLoadDataWithBaseURL());
	}

	/** What the WeChat API held by these share buttons' listeners is sent from now on. */
	static List<SendMessageToWX.Req> wechatSent(View... buttons) throws Exception {
		// The returned list is filled by later clicks, so the caller keeps it and checks it after
		// tapping.
		List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();
		for (View b : buttons) {
			View.OnClickListener l = shadowOf(b).getOnClickListener();
			// Each listener is an anonymous class that keeps the WeChat API it captured in the
			// field val$mApi. That field is reached by reflection and replaced with a proxy.
			Field f = l.getClass().getDeclaredField("val$mApi");
			f.setAccessible(true);
			IWXAPI api = (IWXAPI) f.get(l);
			f.set(l, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
					(proxy, m, args) -> {
						// The proxy records every sendReq argument and then forwards every call to
						// the real API, so the button behaves as before.
						if (m.getName().equals("sendReq"))
							sent.add((SendMessageToWX.Req) args[0]);
						return m.invoke(api, args);
					}));
		}
		return sent;
	}

	@Test
	public void articleShownWithoutCommentsWhileServerDown() throws Exception {
		NewsItem n = news("a01");
		String host = JsonReader.severHost;
		// Only the comment server is unreachable. The article itself is still fetched from its own
		// link, so extraction still succeeds.
		JsonReader.severHost = "http://127.0.0.1:1";
		try {
			NewsWebView2 a = open(n);
			assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains(n.newstxt));
			// With no comment reply the list stays empty and the placeholder shows.
			assertEquals(0, ((ListView) a.findViewById(R.id.commentlstview)).getAdapter().getCount());
			assertEquals(View.VISIBLE, a.findViewById(R.id.shafa).getVisibility());
		} finally {
			JsonReader.severHost = host;
		}
	}

	@Test
	public void dingThenCaiCountsOnce() throws Exception {
		NewsItem n = news("a02");
		// The starting counts are read from the server rather than assumed, so the test holds
		// whatever votes earlier tests or runs left on a02.
		int ding = votes(n.newslink).getInt("dingnum");
		int cai = votes(n.newslink).getInt("cainum");
		NewsWebView2 a = open(n);
		assertEquals("顶" + ding, text(a, R.id.ding));
		a.findViewById(R.id.ding).performClick();
		assertEquals(a.getString(R.string.dingdehao), toast());
		// The on-screen count rises straight away; the next line then waits until the server has
		// recorded the vote.
		assertEquals("顶" + (ding + 1), text(a, R.id.ding));
		TestServer.waitFor(() -> votes(n.newslink).optInt("dingnum") == ding + 1);
		// After a ding, a cai on the same article is refused with the "already voted" toast, and
		// the cai count stays as it was.
		a.findViewById(R.id.cai).performClick();
		assertEquals(a.getString(R.string.yiding), toast());
		assertEquals("踩" + cai, text(a, R.id.cai));

		// Opened again on this device: the server knows the vote; a second ding is refused.
		NewsWebView2 again = open(n);
		assertEquals("顶" + (ding + 1), text(again, R.id.ding));
		again.findViewById(R.id.ding).performClick();
		assertEquals(a.getString(R.string.yiding), toast());
		// Gives any vote sent by mistake time to reach the server before the counts are checked as
		// unchanged.
		Thread.sleep(300);
		assertEquals(ding + 1, votes(n.newslink).getInt("dingnum"));
		assertEquals(cai, votes(n.newslink).getInt("cainum"));
	}

	@Test
	public void postedCommentRefreshesListAndBadge() throws Exception {
		NewsItem n = news("a02");
		NewsWebView2 a = open(n);
		// CommentActivity is only started here, never run. The comment is posted directly through
		// JsonReader, and the success result is then fed back to the article screen.
		a.findViewById(R.id.writecomments).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CommentActivity.class.getName(), started.intent.getComponent().getClassName());
		int count = votes(n.newslink).getJSONArray("commentlst").length();
		// Posting needs a logged-in user, so the test logs in as 29901 first.
		TestServer.login(a, "29901");
		// The nanoTime suffix makes the text unique, so a comment left by an earlier run cannot
		// pass for this one at the top of the list.
		String text = "t1-" + System.nanoTime();
		assertTrue(JsonReader.comment(n.newslink, n.newstitle, n.newstxt, n.pics, text, Utils.ACTION_COMMENT, "",
				settings, "x"));
		shadowOf(a).receiveResult(started.intent, Utils.COMMENT_SUCCEED, new Intent());
		// Delivering COMMENT_SUCCEED makes the screen refetch. The badge reaching count + 1 shows
		// that the refresh arrived.
		TestServer.waitFor(() -> String.valueOf(count + 1).equals(text(a, R.id.num_comment)));
		ListView list = (ListView) a.findViewById(R.id.commentlstview);
		// The newest comment comes first in the list.
		assertEquals(text, ((CommentItem) list.getAdapter().getItem(0)).content);
		assertEquals(View.GONE, a.findViewById(R.id.shafa).getVisibility());
	}

	@Test
	public void bookmarkButtonToggles() throws Exception {
		NewsItem n = news("a01");
		NewsWebView2 a = open(n);
		NewsDatabase ndb = NewsDatabase.getInstance(a);
		// The database may already hold this bookmark, so the test records the starting state. It
		// then checks that two taps flip it and flip it back.
		boolean before = ndb.indb(n, NewsDatabase.bookmark);
		a.findViewById(R.id.shoucang).performClick();
		assertEquals(!before, ndb.indb(n, NewsDatabase.bookmark));
		a.findViewById(R.id.shoucang).performClick();
		assertEquals(before, ndb.indb(n, NewsDatabase.bookmark));
	}

	@Test
	public void shareButtonsAct() throws Exception {
		NewsItem n = news("a01");
		NewsWebView2 a = open(n);
		View panel = a.findViewById(R.id.sharebuttonlayout);
		// The share panel is opened again for each button because every share closes it.
		for (int id : new int[] { R.id.sharetoqq, R.id.sharetoqzone }) {
			a.findViewById(R.id.zhuanfa).performClick();
			assertEquals(View.VISIBLE, panel.getVisibility());
			// Clearing earlier toasts ensures the toast checked comes from this tap.
			ShadowToast.reset();
			a.findViewById(id).performClick();
			assertEquals(a.getString(R.string.sendsucceed), toast());
			assertEquals(View.GONE, panel.getVisibility());
		}
		// WeChat (stand-in: installed, timeline supported): the link to a chat, then to the timeline.
		List<SendMessageToWX.Req> sent = wechatSent(a.findViewById(R.id.sharetowechat), a.findViewById(R.id.sharetofriendcircle));
		a.findViewById(R.id.sharetowechat).performClick();
		a.findViewById(R.id.sharetofriendcircle).performClick();
		assertEquals(2, sent.size());
		// Scene 0 is a chat and 1 is the timeline. The chat message carries the title as its
		// description, while the timeline message carries it as its title.
		assertEquals(Arrays.asList(0, n.newslink, n.newstitle), Arrays.asList(sent.get(0).scene,
				sent.get(0).message.mediaObject.webpageUrl, sent.get(0).message.description));
		assertEquals(Arrays.asList(1, n.newslink, n.newstitle), Arrays.asList(sent.get(1).scene,
				sent.get(1).message.mediaObject.webpageUrl, sent.get(1).message.title));

		a.findViewById(R.id.sharetosms).performClick();
		IntentForResult sms = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, sms.intent.getAction());
		assertEquals(Utils.SHARETOSMS, sms.requestCode);
		// The body is the link, then the title in full-width brackets, then the fixed attribution.
		assertEquals(n.newslink + "［" + n.newstitle + "］（分享自@优娱乐）", sms.intent.getStringExtra("sms_body"));

		// The buttons and the share targets they must pass to ShareActivity line up by index.
		int[] buttons = { R.id.sharetosina, R.id.sharetotencentweibo, R.id.sharetorenren };
		String[] to = { Utils.SINAWEIBO, Utils.TENCENTWEIBO, Utils.RENREN };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
			assertEquals(to[i], share.intent.getStringExtra(Utils.SHARE_TO));
			assertEquals(n.newslink, share.intent.getStringExtra("newslink"));
			// A second tap before the share screen returns starts nothing.
			a.findViewById(buttons[i]).performClick();
			assertNull(shadowOf(a).getNextStartedActivityForResult());
			// Delivering a SHARE_FAIL result ends the pending share, so the next button in the
			// loop can start its own.
			shadowOf(a).receiveResult(share.intent, Utils.SHARE_FAIL, null);
		}
	}

	@Test
	public void urlBarLinksAndImagesOpenScreens() throws Exception {
		NewsItem n = news("a01");
		NewsWebView2 a = open(n);
		EditText urlbar = (EditText) a.findViewById(R.id.web_url_input);
		assertEquals(n.newslink, urlbar.getText().toString());
		urlbar.setText("http://example.com/typed");
		// Pressing Enter in the URL bar is consumed, and it opens whatever was typed in
		// OrigWebView rather than in this screen.
		assertTrue(urlbar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		Intent orig = shadowOf(a).getNextStartedActivity();
		assertEquals(OrigWebView.class.getName(), orig.getComponent().getClassName());
		assertEquals("http://example.com/typed", orig.getStringExtra("newslink"));

		// In the extracted page a link opens OrigWebView; an image link is left to the tap handler.
		WebView webview = (WebView) a.findViewById(R.id.webview);
		// A picture URL is recognised even in upper case. It is reported as handled but starts
		// nothing, leaving the tap to the image handler.
		assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(webview, n.pics[0].toUpperCase()));
		assertNull(shadowOf(a).getNextStartedActivity());
		web(a).getWebViewClient().shouldOverrideUrlLoading(webview, "http://example.com/next");
		assertEquals("http://example.com/next", shadowOf(a).getNextStartedActivity().getStringExtra("newslink"));

		// The extracted page reaches the activity through the JavaScript object registered as
		// "imagelistner".
		NewsWebView2.JavascriptInterface images = (NewsWebView2.JavascriptInterface) web(a)
				.getJavascriptInterface("imagelistner");
		// A URL that is not one of the article's pictures opens nothing. A picture opens
		// ImageActivity with the picture and the title used to name a saved copy.
		images.openImage(n.newslink);
		assertNull(shadowOf(a).getNextStartedActivity());
		images.openImage(n.pics[0]);
		Intent image = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(n.pics[0], image.getStringExtra("image"));
		assertEquals(n.newstitle, image.getStringExtra("newstitle"));
	}
}
