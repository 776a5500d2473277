package com.selveria.yixun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The product page on data.json's p01 and p02. */
@RunWith(RobolectricTestRunner.class)
public class ProductWebViewTest {

	@Before
	public void setUp() {
		TestServer.use();
	}

	/** The product as fetchproduct lists it. */
	private static ProductItem product(String itemid) throws Exception {
		JSONArray all = JsonReader.fetchproduct();
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("itemid").equals(itemid))
				return new ProductItem(all.getJSONObject(i));
		throw new AssertionError(itemid);
	}

	/** Opened with the extras BookmarkActivity gives. */
	private static ProductWebView open(ProductItem p) {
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
		return Robolectric.buildActivity(ProductWebView.class, new Intent().putExtras(b)).setup().get();
	}

	@Test
	public void productPageShownAndBookmarked() throws Exception {
		ProductItem p = product("p01");
		ProductWebView a = open(p);
		WebView webview = (WebView) a.findViewById(R.id.webview);
		assertEquals(p.productlink, shadowOf(webview).getLastLoadedUrl());
		ProductDataBase prodb = ProductDataBase.getInstance(a);
		boolean before = prodb.checkfollow(p);
		a.findViewById(R.id.shoucang).performClick();
		assertEquals(!before, prodb.checkfollow(p));
		a.findViewById(R.id.shoucang).performClick();
		assertEquals(before, prodb.checkfollow(p));

		// Enter in the URL bar loads the typed address in the page itself.
		EditText urlbar = (EditText) a.findViewById(R.id.web_url_input);
		urlbar.setText(p.productlink + "?typed");
		urlbar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(p.productlink + "?typed", shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void shareButtonsAct() throws Exception {
		ProductItem p = product("p02");
		ProductWebView a = open(p);
		a.findViewById(R.id.zhuanfa).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sharebuttonlayout).getVisibility());
		a.findViewById(R.id.sharetoqq).performClick();
		assertEquals(a.getString(R.string.sendsucceed), NewsWebView2Test.toast());
		assertEquals(View.GONE, a.findViewById(R.id.sharebuttonlayout).getVisibility());
		ShadowToast.reset();
		a.findViewById(R.id.sharetowechat).performClick();
		a.findViewById(R.id.sharetofriendcircle).performClick();
		assertEquals(0, ShadowToast.shownToastCount());

		a.findViewById(R.id.sharetosms).performClick();
		IntentForResult sms = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, sms.intent.getAction());
		assertEquals(p.productlink + "［" + p.title + "］（分享自@优娱乐）", sms.intent.getStringExtra("sms_body"));

		int[] buttons = { R.id.sharetosina, R.id.sharetotencentweibo, R.id.sharetorenren };
		String[] to = { Utils.SINAWEIBO, Utils.TENCENTWEIBO, Utils.RENREN };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
			assertEquals(to[i], share.intent.getStringExtra(Utils.SHARE_TO));
			assertEquals("周边产品分享: " + p.title, share.intent.getStringExtra("newstitle"));
			assertArrayEquals(new String[] { p.bigpic }, share.intent.getStringArrayExtra("pics"));
			shadowOf(a).receiveResult(share.intent, Utils.SHARE_FAIL, null);
		}
	}

	@Test
	public void productWithoutPictureSharesLogo() throws Exception {
		ProductItem p = product("p01");
		p.bigpic = "";
		ProductWebView a = open(p);
		a.findViewById(R.id.sharetosina).performClick();
		assertArrayEquals(new String[] { Utils.logourl },
				shadowOf(a).getNextStartedActivityForResult().intent.getStringArrayExtra("pics"));
	}
}
