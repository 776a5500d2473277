package com.selveria.yixun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** OrigWebView, ImageActivity, the picture cache behind the news list, and the news list kept in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Before
	public void setUp() {
		TestServer.use();
	}

	private static ImageActivity image(String url) {
		Intent intent = new Intent().putExtra("image", url).putExtra("newstitle", "李思雨新剧开播");
		return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
	}

	private static Bitmap shown(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void originalPageLoadsLinkAndBackCloses() {
		String link = JsonReader.severHost + "/news/a11";
		OrigWebView a = Robolectric
				.buildActivity(OrigWebView.class, new Intent().putExtra("newslink", link)).setup().get();
		WebView webview = (WebView) a.findViewById(R.id.webview);
		EditText urlbar = (EditText) a.findViewById(R.id.web_url_input);
		assertEquals(link, shadowOf(webview).getLastLoadedUrl());
		assertEquals(link, urlbar.getText().toString());
		// A followed link shows in the URL bar.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, link + "#more");
		assertEquals(link + "#more", urlbar.getText().toString());
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void imageShownAndSavedToGallery() {
		ImageActivity a = image(JsonReader.severHost + "/pic/x.png");
		View save = a.findViewById(R.id.downloadbutton);
		TestServer.waitFor(() -> save.getVisibility() == View.VISIBLE);
		// The 160 x 120 picture fills the screen width at its own shape.
		int width = a.getResources().getDisplayMetrics().widthPixels;
		Bitmap pic = shown((ImageView) a.findViewById(R.id.imageview));
		assertEquals(width, pic.getWidth());
		assertEquals(width * 3 / 4, pic.getHeight());
		save.performClick();
		assertEquals(a.getString(R.string.picdownloadsucceed), NewsWebView2Test.toast());
		ShadowContentResolver resolver = shadowOf(a.getContentResolver());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME)
				.startsWith("李思雨新剧开播"));
	}

	@Test
	public void failedImageDownloadCloses() {
		ImageActivity a = image(JsonReader.severHost + "/pic/missing.jpg");
		TestServer.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.picdownloadfail), NewsWebView2Test.toast());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.downloadbutton).getVisibility());
	}

	@Test
	public void storedPictureServedWithoutNetwork() {
		Context c = RuntimeEnvironment.getApplication();
		String url = JsonReader.severHost + "/pic/t1-" + System.nanoTime() + ".png";
		NewsItem stored = new NewsItem("l1", "t", "x", "2014-07-01 10:00", "新浪娱乐", new String[] { url }, 0, 0);
		NewsItem down = new NewsItem("l2", "t", "x", "2014-07-01 10:00", "新浪娱乐",
				new String[] { "http://127.0.0.1:1/pic/none.png" }, 0, 0);
		ListView parent = new ListView(c);
		new NewsAdapter(c, new ArrayList<NewsItem>(Arrays.asList(stored))).getView(0, null, parent);
		PictureDatabase pdb = PictureDatabase.getInstance(c);
		TestServer.waitFor(() -> pdb.select(url) != null);

		// A new list (empty memory cache) shows the stored picture at once, where an
		// unreachable one keeps the loading picture.
		NewsAdapter again = new NewsAdapter(c, new ArrayList<NewsItem>(Arrays.asList(stored, down)));
		Bitmap fromdb = shown((ImageView) again.getView(0, null, parent).findViewById(R.id.NewsPics));
		Bitmap loading = shown((ImageView) again.getView(1, null, parent).findViewById(R.id.NewsPics));
		assertNotNull(fromdb);
		assertNotSame(loading, fromdb);
	}

	@Test
	public void newsListKeptThroughParcel() {
		ArrayList<NewsItem> news = new ArrayList<NewsItem>(Arrays.asList(
				new NewsItem("http://h/news/a01", "标题", "正文", "2014-07-01 10:00", "新浪娱乐",
						new String[] { "http://h/pic/1.png", "http://h/pic/2.png" }, 12345, 2),
				new NewsItem("http://h/news/a02", "标题2", "", "2014-07-02 11:00", "搜狐娱乐", new String[] { "" }, 0, 7)));
		Bundle out = new Bundle();
		out.putParcelableArrayList("newslst", NewsParceable.getparcelarraylist(news));
		Parcel p = Parcel.obtain();
		out.writeToParcel(p, 0);
		p.setDataPosition(0);
		Bundle in = Bundle.CREATOR.createFromParcel(p);
		in.setClassLoader(NewsParceable.class.getClassLoader());
		ArrayList<NewsItem> back = NewsItem.fromparcelarraylist(in.<NewsParceable>getParcelableArrayList("newslst"));
		p.recycle();
		assertEquals(2, back.size());
		for (int i = 0; i < 2; i++) {
			NewsItem a = news.get(i), b = back.get(i);
			assertEquals(Arrays.asList(a.newslink, a.newstitle, a.newstxt, a.newstime, a.site, a.zannum, a.commentnum),
					Arrays.asList(b.newslink, b.newstitle, b.newstxt, b.newstime, b.site, b.zannum, b.commentnum));
			assertArrayEquals(a.pics, b.pics);
		}
	}
}
