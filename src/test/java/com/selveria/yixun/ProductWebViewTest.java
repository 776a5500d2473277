/*
 * Exercises the product page activity under Robolectric against the product list the server
 * returns. Each test looks up a product by item id through fetchproduct and starts the activity
 * with that product's fields as intent extras. It then clicks views and checks the web view's last
 * URL, the bookmark database, the share panel and the intents the share buttons start. setUp must
 * run first, so every JsonReader fetch goes to the host named by YIXUN_SERVER when that variable
 * is set. One test instead compares a list row's price text with the product page fetched over
 * HTTP.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The product page on data.json's p01 and p02. */
@RunWith(RobolectricTestRunner.class)
public class ProductWebViewTest {

	@Before
	public void setUp() {
		// Runs before any fetch; when the variable is unset, JsonReader keeps its default host.
		TestServer.use();
	}

	/** The product as fetchproduct lists it. */
	private static ProductItem product(String itemid) throws Exception {
		// Fetches the whole list on each call, so every test sees the server's current data, then
		// scans it in order; the first matching itemid wins.
		JSONArray all = JsonReader.fetchproduct();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("itemid").equals(itemid))
				return new ProductItem(all.getJSONObject(i));
		// An unknown id fails the test with the id as its message instead of returning null.
		throw new AssertionError(itemid);
	}

	/** Opened with the extras BookmarkActivity gives. */
	private static ProductWebView open(ProductItem p) {
		// Keys and types follow the product's fields: price and salenum go in as long, level and
		// type as int.
		Bundle b = new Bundle();
		b.putString("productlink", p.productlink);
		b.putString("smallpic", p.smallpic);
		b.putString("bigpic", p.bigpic);
		b.putString("title", p.title);
		b.putLong("price", p.price);
		b.putInt("level", p.level);
		b.putLong("salenum", p.salenum);
		b.putString("site", p.site);
		b.putString("itemid", p.itemid);
		b.putInt("type", p.type);
		b.putString("description", p.description);
		// setup() takes the activity through create, start and resume, so its views are wired and
		// the page load issued before it is returned.
		return Robolectric.buildActivity(ProductWebView.class, new Intent().putExtras(b)).setup().get();
	}

	@Test
	public void productPageShownAndBookmarked() throws Exception {
		ProductItem p = product("p01");
		ProductWebView a = open(p);
		WebView webview = (WebView) a.findViewById(R.id.webview);
		// The shadow records the last URL handed to the WebView, which lets the test confirm the
		// product link was the one loaded.
		assertEquals(p.productlink, shadowOf(webview).getLastLoadedUrl());
		ProductDataBase prodb = ProductDataBase.getInstance(a);
		// The bookmark state is read rather than assumed, because the database may already hold
		// p01; the test only checks that one click flips it and a second restores it.
		boolean before = prodb.checkfollow(p);
		a.findViewById(R.id.shoucang).performClick();
		assertEquals(!before, prodb.checkfollow(p));
		a.findViewById(R.id.shoucang).performClick();
		assertEquals(before, prodb.checkfollow(p));

		// Enter in the URL bar loads the typed address in the page itself.
		EditText urlbar = (EditText) a.findViewById(R.id.web_url_input);
		// The appended query makes this URL differ from the one already loaded, so the assertion
		// below can only pass if the typed address was loaded.
		urlbar.setText(p.productlink + "?typed");
		urlbar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(p.productlink + "?typed", shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void shareButtonsAct() throws Exception {
		ProductItem p = product("p02");
		ProductWebView a = open(p);
		// The forward button must make the share panel visible before any share button is checked.
		a.findViewById(R.id.zhuanfa).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sharebuttonlayout).getVisibility());
		a.findViewById(R.id.sharetoqq).performClick();
		// Tencent.shareToQQ calls onComplete straight away, so the success toast and the hidden
		// panel can be checked right after the click.
		assertEquals(a.getString(R.string.sendsucceed), NewsWebView2Test.toast());
		assertEquals(View.GONE, a.findViewById(R.id.sharebuttonlayout).getVisibility());
		// The collector is attached to both WeChat buttons before either is clicked, so sent holds
		// both requests in click order.
		List<SendMessageToWX.Req> sent = NewsWebView2Test.wechatSent(a.findViewById(R.id.sharetowechat),
				a.findViewById(R.id.sharetofriendcircle));
		a.findViewById(R.id.sharetowechat).performClick();
		a.findViewById(R.id.sharetofriendcircle).performClick();
		assertEquals(2, sent.size());
		// Scene 0 is WXSceneSession and 1 is WXSceneTimeline; the chat request carries the
		// prefixed title as its description, while the timeline request carries it as its title.
		assertEquals(Arrays.asList(0, p.productlink, "周边产品分享: " + p.title), Arrays.asList(sent.get(0).scene,
				sent.get(0).message.mediaObject.webpageUrl, sent.get(0).message.description));
		assertEquals(Arrays.asList(1, p.productlink, "周边产品分享: " + p.title), Arrays.asList(sent.get(1).scene,
				sent.get(1).message.mediaObject.webpageUrl, sent.get(1).message.title));

		a.findViewById(R.id.sharetosms).performClick();
		// The SMS intent is started for a result, so it is read from the for-result queue.
		IntentForResult sms = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, sms.intent.getAction());
		// The body is the link, then the title in full-width brackets, then a fixed attribution
		// suffix.
		assertEquals(p.productlink + "［" + p.title + "］（分享自@优娱乐）", sms.intent.getStringExtra("sms_body"));

		// The two arrays are parallel: clicking the i-th button must start ShareActivity aimed at
		// the i-th platform constant.
		int[] buttons = { R.id.sharetosina, R.id.sharetotencentweibo, R.id.sharetorenren };
		String[] to = { Utils.SINAWEIBO, Utils.TENCENTWEIBO, Utils.RENREN };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
			assertEquals(to[i], share.intent.getStringExtra(Utils.SHARE_TO));
			assertEquals("周边产品分享: " + p.title, share.intent.getStringExtra("newstitle"));
			assertArrayEquals(new String[] { p.bigpic }, share.intent.getStringArrayExtra("pics"));
			// Sends SHARE_FAIL back for each platform, so the activity's failed-share handling
			// runs before the next button is clicked.
			shadowOf(a).receiveResult(share.intent, Utils.SHARE_FAIL, null);
		}
	}

	@Test
	public void ticketRowAndPageShowTheSameYuan() throws Exception {
		ProductItem p = product("p03");
		// The adapter gets a one-item list and is asked for row 0 with no view to recycle, so the
		// row is inflated fresh.
		View row = new ProductAdapter(RuntimeEnvironment.getApplication(), new ArrayList<ProductItem>(Arrays.asList(p)))
				.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
		String price = ((TextView) row.findViewById(R.id.Price)).getText().toString();
		// The row shows the price followed by the unit suffix; for example, a price of 120 gives
		// "120元起".
		assertEquals(p.price + "元起", price);
		// Fetches the page with the app's shared HTTP client and decodes it as UTF-8, so the
		// suffix's characters compare correctly.
		String page = EntityUtils.toString(HttpClientHelper.getHttpClient().execute(new HttpGet(p.productlink))
				.getEntity(), "UTF-8");
		// The page text is passed as the failure message, so a mismatch shows what the page
		// actually contained.
		assertTrue(page, page.contains(price));
	}

	@Test
	public void productWithoutPictureSharesLogo() throws Exception {
		ProductItem p = product("p01");
		// Blanking bigpic before opening gives the activity a product with no picture; the share
		// must then send the logo URL instead.
		p.bigpic = "";
		ProductWebView a = open(p);
		a.findViewById(R.id.sharetosina).performClick();
		assertArrayEquals(new String[] { Utils.logourl },
				shadowOf(a).getNextStartedActivityForResult().intent.getStringArrayExtra("pics"));
	}
}
