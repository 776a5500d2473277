/*
 * Tests NewsAll, the main screen with its news, ranking, shopping and followed-star tabs, along
 * with the splash before it and its buttons. Expected lists are read straight from JsonReader and
 * compared with what shown reads from the screen's AutoListViews through rows, which strips the
 * header wrapper. severHost is static, so tests that point it at a down host rely on tearDown to
 * restore it; the database helpers are singletons, so setUp clears the followed-star list. Most
 * checks poll with TestServer.waitFor because lists fill after the activity starts.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsAllTest {
	/**
	 * severHost as TestServer.use left it, put back after each test.
	 */
	private String host;

	@Before
	public void setUp() {
		TestServer.use();
		host = JsonReader.severHost;
		// The database helpers are singletons that outlive a test: start with no star list.
		FollowDataBase.getInstance(RuntimeEnvironment.getApplication()).clear();
	}

	@After
	public void tearDown() {
		JsonReader.severHost = host;
	}

	private static ListAdapter rows(AutoListView lv) {
		// Unwraps HeaderViewListAdapter so item i is data item i with no header offset; null
		// before the list has an adapter.
		return lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** What a list shows: news titles, star names or product titles; empty while hidden. */
	private static List<String> shown(AutoListView lv) {
		List<String> res = new ArrayList<String>();
		// A hidden list counts as empty, so a tab that hides its list reads as showing nothing.
		if (lv.getVisibility() != View.VISIBLE || rows(lv) == null)
			return res;
		for (int i = 0; i < rows(lv).getCount(); i++) {
			Object o = rows(lv).getItem(i);
			// NewsItem and StarRank are named; any other item is cast to ProductItem.
			res.add(o instanceof NewsItem ? ((NewsItem) o).newstitle
					: o instanceof StarRank ? ((StarRank) o).starname : ((ProductItem) o).title);
		}
		return res;
	}

	/** The first page of what the server sends, by the same key. */
	private static List<String> firstpage(JSONArray a, String key) throws Exception {
		List<String> res = new ArrayList<String>();
		// Ten entries, the first page a list shows before its footer loads more, as the ranking
		// test relies on; a shorter reply is taken whole.
		for (int i = 0; i < Math.min(a.length(), 10); i++)
			res.add(a.getJSONObject(i).getString(key));
		return res;
	}

	private static AutoListView list(Activity a, int id) {
		return (AutoListView) a.findViewById(id);
	}

	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow)).getText().toString();
	}

	private static NewsAll start() {
		return Robolectric.buildActivity(NewsAll.class).setup().get();
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void startShowsRollingNews() throws Exception {
		StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Polls in real time for up to ten seconds for the splash to finish, then runs the main
		// looper so its start of NewsAll is recorded.
		long end = System.currentTimeMillis() + 10000;
		while (!splash.isFinishing() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NewsAll.class.getName(), next.getComponent().getClassName());

		// Built from the splash's own intent, so the screen it opened is the one checked.
		NewsAll newsall = Robolectric.buildActivity(NewsAll.class, next).setup().get();
		AutoListView lstv = list(newsall, R.id.lstv);
		List<String> expected = firstpage(JsonReader.fetchnews(Utils.getIMEI(newsall)), "newstitle");
		TestServer.waitFor(() -> shown(lstv).equals(expected));
		System.out.println("滚动新闻 (rolling news):");
		for (String title : shown(lstv))
			System.out.println("  " + title);
	}

	@Test
	public void eachTabShowsItsList() throws Exception {
		NewsAll a = start();
		AutoListView lstv = list(a, R.id.lstv);
		// a01 has 12345 dings; its row shows them as 1.2万.
		TestServer.waitFor(() -> shown(lstv).contains("李思雨新剧开播 收视夺冠")
				&& ((NewsItem) rows(lstv).getItem(shown(lstv).indexOf("李思雨新剧开播 收视夺冠"))).zannum > 0);
		// The wait above also needs zannum above zero, since the title can show before the count;
		// 12345 / 10000 = 1.2345, shown to one decimal as 1.2万.
		View row = rows(lstv).getView(shown(lstv).indexOf("李思雨新剧开播 收视夺冠"), null, lstv);
		assertEquals("1.2万", ((TextView) row.findViewById(R.id.zannum)).getText().toString());

		tap(a, R.id.ranklayout);
		List<String> ranks = firstpage(JsonReader.fetchrank(), "name");
		TestServer.waitFor(() -> shown(list(a, R.id.ranklstv)).equals(ranks));
		// Switching to the ranking tab hides the news list entirely.
		assertEquals(View.GONE, lstv.getVisibility());

		tap(a, R.id.commercelayout);
		List<String> products = firstpage(JsonReader.fetchproduct(), "title");
		TestServer.waitFor(() -> shown(list(a, R.id.productlstv)).equals(products));

		// Nothing followed yet: a toast, the list hidden.
		tap(a, R.id.followlayout);
		TestServer.waitFor(() -> a.getString(R.string.nofollowstar).equals(toast()));
		assertNotEquals(View.VISIBLE, lstv.getVisibility());
	}

	@Test
	public void tapsOpenArticleAndProduct() throws Exception {
		NewsAll a = start();
		AutoListView lstv = list(a, R.id.lstv);
		List<String> expected = firstpage(JsonReader.fetchnews(Utils.getIMEI(a)), "newstitle");
		TestServer.waitFor(() -> shown(lstv).equals(expected));
		NewsItem news = (NewsItem) rows(lstv).getItem(0);
		// List position 1 is data item 0, as position 0 is the list's header row.
		lstv.performItemClick(null, 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsWebView2.class.getName(), intent.getComponent().getClassName());
		Bundle b = intent.getExtras();
		assertEquals(news.newslink, b.getString("newslink"));
		assertEquals(news.newstitle, b.getString("newstitle"));
		assertEquals(news.newstxt, b.getString("newstxt"));
		assertEquals(news.newstime, b.getString("newstime"));
		assertEquals(news.site, b.getString("site"));
		assertArrayEquals(news.pics, b.getStringArray("pics"));

		tap(a, R.id.commercelayout);
		AutoListView productlstv = list(a, R.id.productlstv);
		TestServer.waitFor(() -> !shown(productlstv).isEmpty());
		ProductItem p = (ProductItem) rows(productlstv).getItem(0);
		productlstv.performItemClick(null, 1, 0);
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductWebView.class.getName(), intent.getComponent().getClassName());
		b = intent.getExtras();
		assertEquals(p.productlink, b.getString("productlink"));
		assertEquals(p.smallpic, b.getString("smallpic"));
		assertEquals(p.bigpic, b.getString("bigpic"));
		assertEquals(p.title, b.getString("title"));
		// price and salenum are compared as longs, the type the extras carry.
		assertEquals((long) p.price, b.getLong("price"));
		assertEquals(p.level, b.getInt("level"));
		assertEquals((long) p.salenum, b.getLong("salenum"));
		assertEquals(p.site, b.getString("site"));
		assertEquals(p.itemid, b.getString("itemid"));
		assertEquals(p.type, b.getInt("type"));
		assertEquals(p.description, b.getString("description"));
	}

	@Test
	public void cachesShownWithoutServerOrNetwork() throws Exception {
		NewsAll a = start();
		List<String> expected = firstpage(JsonReader.fetchnews(Utils.getIMEI(a)), "newstitle");
		TestServer.waitFor(() -> shown(list(a, R.id.lstv)).equals(expected));
		tap(a, R.id.ranklayout);
		List<String> ranks = firstpage(JsonReader.fetchrank(), "name");
		TestServer.waitFor(() -> shown(list(a, R.id.ranklstv)).equals(ranks));

		// Restored by tearDown.
		JsonReader.severHost = "http://127.0.0.1:1";
		NewsAll down = start();
		// A new screen with the server down toasts serverfail yet shows the news the first screen
		// loaded.
		TestServer.waitFor(() -> a.getString(R.string.serverfail).equals(toast()));
		assertEquals(expected, shown(list(down, R.id.lstv)));

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the ranking tab toasts networkfail instead, and still shows the
		// ranking loaded before.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(down, R.id.ranklayout);
		TestServer.waitFor(() -> a.getString(R.string.networkfail).equals(toast()));
		assertEquals(ranks, shown(list(down, R.id.ranklstv)));
	}

	@Test
	public void badgeAndButtons() throws Exception {
		TestServer.login(RuntimeEnvironment.getApplication(), "20008");
		NewsAll a = start();
		TextView badge = (TextView) a.findViewById(R.id.notificationnum);
		// data.json: 20008 has one unread follow notice plus the system notice.
		TestServer.waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

		// Buttons and the screens they open are paired by index.
		int[] buttons = { R.id.notificationbutton, R.id.bookmarkbutton, R.id.editfollowbutton, R.id.feedbackbutton };
		Class<?>[] screens = { NotificationActivity.class, BookmarkActivity.class, EditFollowActivity.class,
				FeedbackActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			tap(a, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		tap(a, R.id.friendbutton);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("20008", intent.getStringExtra("uid"));
		assertEquals(Utils.RENREN, intent.getStringExtra("loginmethod"));
		assertFalse(intent.getBooleanExtra("isown", true));

		// Clearing the login flag in preferences is enough for the friend button to ask for login
		// instead.
		a.getSharedPreferences(Utils.PREFS_NAME, 0).edit().putBoolean(Utils.ISLOGIN, false).commit();
		tap(a, R.id.friendbutton);
		ShadowActivity.IntentForResult forResult = shadowOf(a)
				.getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), forResult.intent.getComponent().getClassName());
		assertEquals(Utils.REQUEST_LOGIN, forResult.requestCode);
		// The login done, the friends' activity opens without another tap.
		TestServer.login(a, "20008");
		shadowOf(a).receiveResult(forResult.intent, Utils.LOG_IN_SUCCEED, null);
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("20008", intent.getStringExtra("uid"));
	}

	@Test
	public void rankingPagesToItsEndAndFollowedStarNewsInFollowTab() throws Exception {
		NewsAll a = start();
		FollowDataBase fdb = FollowDataBase.getInstance(a);
		// The start-up thread fills the star list.
		TestServer.waitFor(() -> fdb.count() > 0);
		tap(a, R.id.ranklayout);
		AutoListView ranklstv = list(a, R.id.ranklstv);
		JSONArray rank = JsonReader.fetchrank();
		// First page of ten; the footer is the last row the list adds.
		TestServer.waitFor(() -> shown(ranklstv).size() == 10);
		TextView footer = (TextView) ranklstv.getAdapter().getView(ranklstv.getCount() - 1, null, ranklstv);
		// After one tap and a run of the looper the list holds every ranked star and the footer
		// text changes.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rank.length(), shown(ranklstv).size());
		assertEquals("已全部加载", footer.getText().toString());
		// Each row drawn into the view of the one after it, as a scrolled list reuses them.
		View row = null;
		// Going from last to first leaves row bound to item 0 after passing through every other
		// item, like a long scroll.
		for (int i = rank.length() - 1; i >= 0; i--)
			row = rows(ranklstv).getView(i, row, ranklstv);
		String star = shown(ranklstv).get(0);
		assertFalse(fdb.checkfollow(star));
		Button follow = (Button) row.findViewById(R.id.followbutton);
		follow.performClick();
		// Scrolled so the row shows the next star before the reply: the tap still follows the first.
		rows(ranklstv).getView(1, row, ranklstv);
		// The follow lands on star 0, not on item 1 now in the row, whose button reads follow
		// until item 0 is bound into it again.
		TestServer.waitFor(() -> fdb.checkfollow(star));
		assertFalse(fdb.checkfollow(shown(ranklstv).get(1)));
		assertEquals(a.getString(R.string.follow), follow.getText().toString());
		rows(ranklstv).getView(0, row, ranklstv);
		assertEquals(a.getString(R.string.followed), follow.getText().toString());

		tap(a, R.id.followlayout);
		// The followed tab must show the first page of that star's news, and there must be some
		// for the check to mean anything.
		List<String> expected = firstpage(JsonReader.fetchstarnews(star, Utils.getIMEI(a)), "newstitle");
		assertFalse(expected.isEmpty());
		TestServer.waitFor(() -> shown(list(a, R.id.lstv)).equals(expected));
	}

	@Test
	public void recreatedShowsOnlyTheListItsTabShowed() throws Exception {
		ActivityController<NewsAll> c = Robolectric.buildActivity(NewsAll.class).setup();
		List<String> expected = firstpage(JsonReader.fetchnews(Utils.getIMEI(c.get())), "newstitle");
		TestServer.waitFor(() -> shown(list(c.get(), R.id.lstv)).equals(expected));
		// Server down and the rolling table empty: only the saved list can show these.
		JsonReader.severHost = "http://127.0.0.1:1";
		// Emptying the rolling table leaves no stored copy to fall back on.
		NewsDatabase ndb = NewsDatabase.getInstance(c.get());
		for (NewsItem n : ndb.selectall(NewsDatabase.rolling, ""))
			ndb.delete(n.newslink, NewsDatabase.rolling);
		// What the system would refuse to keep: a state that claims file descriptors.
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		assertFalse(state.hasFileDescriptors());
		// With no server and no rolling rows, the list after recreate must still equal the first
		// page from before.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected, shown(list(c.get(), R.id.lstv)));

		// The followed tab with nothing followed keeps nothing.
		tap(c.get(), R.id.followlayout);
		TestServer.waitFor(() -> c.get().getString(R.string.nofollowstar).equals(toast()));
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreating, the main list shows nothing, as the followed tab had nothing to show.
		assertEquals(new ArrayList<String>(), shown(list(c.get(), R.id.lstv)));
	}
}
