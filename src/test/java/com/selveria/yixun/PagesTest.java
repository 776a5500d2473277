/*
 * Robolectric tests of the two plain screens, run against the test server. OrigWebView loads the
 * link it is given, keeps its URL bar in step with the links it follows, and closes on back.
 * ImageActivity downloads a picture, scales it to the screen width, reveals a save button, and
 * saves the picture to the media store under the news title. It closes with a toast if the
 * download fails.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** OrigWebView and ImageActivity. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Before
	public void setUp() {
		TestServer.use();
	}

	private static ImageActivity image(String url) {
		// The title given here is what the saved image's display name must start with.
		Intent intent = new Intent().putExtra("image", url).putExtra("newstitle", "李思雨新剧开播");
		return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
	}

	/**
	 * Assumes the image view holds a BitmapDrawable once loading has finished.
	 */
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
		// The save button appears only after the picture has loaded, so the test waits for it
		// before reading the bitmap.
		TestServer.waitFor(() -> save.getVisibility() == View.VISIBLE);
		// The 160 x 120 picture fills the screen width at its own shape.
		int width = a.getResources().getDisplayMetrics().widthPixels;
		Bitmap pic = shown((ImageView) a.findViewById(R.id.imageview));
		assertEquals(width, pic.getWidth());
		assertEquals(width * 3 / 4, pic.getHeight());
		save.performClick();
		assertEquals(a.getString(R.string.picdownloadsucceed), NewsWebView2Test.toast());
		// The saved picture is looked up in external images by display name.
		try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DISPLAY_NAME }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertTrue(c.getString(0).startsWith("李思雨新剧开播"));
		}
	}

	@Test
	@Config(qualifiers = "w160dp-h400dp-mdpi")
	public void imageAsWideAsTheScreenShownAtItsOwnSize() {
		ImageActivity a = image(JsonReader.severHost + "/pic/x.png");
		TestServer.waitFor(() -> a.findViewById(R.id.downloadbutton).getVisibility() == View.VISIBLE);
		Bitmap pic = shown((ImageView) a.findViewById(R.id.imageview));
		assertEquals(160, pic.getWidth());
		assertFalse(pic.isRecycled());
	}

	@Test
	public void failedImageDownloadCloses() {
		ImageActivity a = image(JsonReader.severHost + "/pic/missing.jpg");
		// A missing picture makes the screen finish on its own with a failure toast. The save
		// button never becomes visible.
		TestServer.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.picdownloadfail), NewsWebView2Test.toast());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.downloadbutton).getVisibility());
	}
}
