/*
 * Robolectric tests for BookmarkActivity. Each test empties both bookmark stores, inserts rows
 * through the databases, starts the screen and checks what the lists show and which screen a tap
 * opens. They cover news paging ten at a time through the footer and pull-to-refresh, the picture
 * store across a network loss, the empty-news toast, and the product tab's price and link.
 * TestServer.waitFor is used wherever a result arrives asynchronously.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
	private NewsDatabase ndb;
	private ProductDataBase prodb;

	/**
	 * Deletes every stored news and product bookmark, so no test sees rows left by another.
	 */
	@Before
	public void setUp() {
		TestServer.use();
		Context app = RuntimeEnvironment.getApplication();
		ndb = NewsDatabase.getInstance(app);
		prodb = ProductDataBase.getInstance(app);
		for (NewsItem n : ndb.selectall(NewsDatabase.bookmark, ""))
			ndb.delete(n.newslink, NewsDatabase.bookmark);
		for (ProductItem p : prodb.selectbookmark())
			prodb.delete(p);
	}

	private BookmarkActivity start() {
		// setup() runs the activity through create, start and resume, so its views and lists are
		// live.
		return Robolectric.buildActivity(BookmarkActivity.class).setup().get();
	}

	/** Taps the list's footer ("load more"). */
	private static void tapFooter(AutoListView lstv) {
		// The footer is the last adapter position. performClick runs its listener, and idling the
		// main looper lets posted work finish.
		lstv.getAdapter().getView(lstv.getCount() - 1, null, lstv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newsTabPagesToTheEndAndOpensArticle() {
		// 23 bookmarks, kept as NewsWebView2 keeps them; the newest (minute 22) lists first.
		for (int i = 0; i < 23; i++)
			ndb.insert(new NewsItem(JsonReader.severHost + "/news/b" + i, "收藏" + i, "正文" + i,
					String.format("2014-06-12 10:%02d", i), "新浪娱乐", new String[] { "" }, 0, 0),
					NewsDatabase.bookmark, new String());
		BookmarkActivity a = start();
		final AutoListView lstv = (AutoListView) a.findViewById(R.id.lstv);
		// Waits until the asynchronous first load has made the list visible.
		TestServer.waitFor(() -> lstv.getVisibility() == View.VISIBLE);
		// Rows plus the header and the footer.
		assertEquals(10 + 2, lstv.getCount());
		// Each footer tap adds up to ten rows: 10, then 20, then the last 3.
		tapFooter(lstv);
		assertEquals(20 + 2, lstv.getCount());
		tapFooter(lstv);
		assertEquals(23 + 2, lstv.getCount());
		// A tap with all 23 rows shown finds nothing more and the count stays.
		tapFooter(lstv);
		assertEquals(23 + 2, lstv.getCount());
		// Pulled down past the header and let go: the list starts again from its first page.
		lstv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 600; y += 100)
			lstv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		lstv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
		// The reload is asynchronous; it ends with a single page of ten.
		TestServer.waitFor(() -> lstv.getCount() == 10 + 2);

		// Position 1 is the first row after the header: the newest bookmark, minute 22.
		lstv.performItemClick(null, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsWebView2.class.getName(), next.getComponent().getClassName());
		// Every field of the bookmark is passed on as an extra, and pics arrives unchanged.
		assertEquals(JsonReader.severHost + "/news/b22", next.getStringExtra("newslink"));
		assertEquals("收藏22", next.getStringExtra("newstitle"));
		assertEquals("正文22", next.getStringExtra("newstxt"));
		assertEquals("2014-06-12 10:22", next.getStringExtra("newstime"));
		assertEquals("新浪娱乐", next.getStringExtra("site"));
		assertArrayEquals(new String[] { "" }, next.getStringArrayExtra("pics"));
	}

	@Test
	public void pictureDownloadedOnceShownFromStoreWithNetworkOff() throws Exception {
		// Real PNG bytes are fetched from the test server so the local server below serves a valid
		// picture.
		byte[] png = new URL(JsonReader.severHost + "/pic/bookmark.png").openStream().readAllBytes();
		AtomicInteger requests = new AtomicInteger();
		// Port 0 picks a free port, and the counter records each picture request.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		// nanoTime in the path gives a URL that no earlier run can have stored in PictureDatabase.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + ".png";
		// A loopback address where no server is expected, so this picture never downloads.
		String[] down = { "http://127.0.0.1:1/x.png" };
		ndb.insert(new NewsItem("http://h/1", "有图", "", "2014-06-12 10:01", "新浪娱乐", new String[] { url }, 0, 0),
				NewsDatabase.bookmark, "");
		ndb.insert(new NewsItem("http://h/2", "无图", "", "2014-06-12 10:00", "新浪娱乐", down, 0, 0), NewsDatabase.bookmark, "");
		start();
		PictureDatabase pdb = PictureDatabase.getInstance(RuntimeEnvironment.getApplication());
		// Waits until the first screen has downloaded and stored the reachable picture.
		TestServer.waitFor(() -> pdb.select(url) != null);

		// There is no active network from here on, so Utils.checkconn returns false for the second
		// screen.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		AutoListView lstv = (AutoListView) start().findViewById(R.id.lstv);
		TestServer.waitFor(() -> lstv.getVisibility() == View.VISIBLE);
		// Drawn from the store, where the unreachable one shows the loading picture; no second request.
		ImageView[] pics = { lstv.getAdapter().getView(1, null, lstv).findViewById(R.id.NewsPics),
				lstv.getAdapter().getView(2, null, lstv).findViewById(R.id.NewsPics) };
		// Rows 1 and 2 follow the header: the newer bookmark with its stored picture, then the one
		// that never loaded. Different bitmaps show that the stored one is drawn.
		assertNotSame(((BitmapDrawable) pics[1].getDrawable()).getBitmap(), ((BitmapDrawable) pics[0].getDrawable()).getBitmap());
		// One request across both screens: the second screen drew from the store.
		assertEquals(1, requests.get());
		server.stop(0);
	}

	@Test
	public void emptyNewsTabToastsAndProductTabShowsYuanAndOpensProduct() {
		String pic = JsonReader.severHost + "/pic/prod_p01_";
		// The price 1234 is what Utils.fen2yuan turns into 12.34元 further down.
		prodb.insert(new ProductItem(JsonReader.severHost + "/product/p01", pic + "small.png", pic + "big.png", "同款发簪", 1234L, 4,
				1203L, "淘宝", "p01", Utils.PROD, "手工制作"));
		BookmarkActivity a = start();
		// With no news bookmarks, the news tab is expected to show the empty-list toast.
		TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.nobookmark), ((TextView) ShadowToast.getLatestToast()
				.getView().findViewById(R.id.textToShow)).getText().toString());

		// Switches to the product tab.
		a.findViewById(R.id.commercelayout).performClick();
		final AutoListView plstv = (AutoListView) a.findViewById(R.id.productlstv);
		TestServer.waitFor(() -> plstv.getVisibility() == View.VISIBLE);
		// Position 1 skips the list's header.
		View row = plstv.getAdapter().getView(1, null, plstv);
		assertEquals("12.34元", ((TextView) row.findViewById(R.id.Price)).getText().toString());

		plstv.performItemClick(row, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductWebView.class.getName(), next.getComponent().getClassName());
		assertEquals(JsonReader.severHost + "/product/p01", next.getStringExtra("productlink"));
		// The price is passed on as the raw long, not as the formatted text.
		assertEquals(1234L, next.getLongExtra("price", 0));
		assertEquals("p01", next.getStringExtra("itemid"));
	}
}
