/*
 * Tests the comment list activity against the test server, reading its rows through the
 * header-wrapped list adapter. shown() returns -1 while the list is hidden or has no adapter, and
 * otherwise the number of comment rows. Tests therefore poll it with waitFor instead of asserting
 * right after start. comment() reads one comment's server record directly, so likes can be checked
 * on the server as well as on the button. The paging test posts twelve comments to a new link; the
 * others use fixed articles.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The comment list on a fresh article, a04 (c04c's 9999 likes) and a13 (no comments). */
@RunWith(RobolectricTestRunner.class)
public class ViewCommentActivityTest {
	private SharedPreferences settings;

	@Before
	public void setUp() {
		TestServer.use();
		// The same preferences file that TestServer.login writes; it is passed to every JsonReader
		// call, so requests carry whatever login is stored.
		settings = RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, 0);
	}

	private static ViewCommentActivity open(String link) {
		Bundle b = new Bundle();
		b.putString("newslink", link);
		b.putString("newstitle", "t");
		b.putString("newstxt", "");
		// Only the link varies between tests; title, text and pictures are fixed values.
		b.putStringArray("pics", new String[0]);
		return Robolectric.buildActivity(ViewCommentActivity.class, new Intent().putExtras(b)).setup().get();
	}

	private static AutoListView list(ViewCommentActivity a) {
		return (AutoListView) a.findViewById(R.id.lstv);
	}

	private static ListAdapter rows(ViewCommentActivity a) {
		// The list wraps its adapter to add header and footer views; unwrapping gives positions
		// that count comments only.
		return list(a).getAdapter() == null ? null : ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	private static int shown(ViewCommentActivity a) {
		// Returning -1 for nothing shown means a wait for a count cannot pass while the list is
		// hidden.
		return list(a).getVisibility() != View.VISIBLE || rows(a) == null ? -1 : rows(a).getCount();
	}

	private JSONObject comment(String link, String hashkey) {
		// Requests the full comment list for the link and scans it for the hashkey; an absent key
		// fails the test.
		JSONArray lst = JsonReader.fetchcomment(link, Utils.getIMEI(RuntimeEnvironment.getApplication()),
				Utils.FULL_COMMENT, settings, false).optJSONArray("commentlst");
		for (int i = 0; i < lst.length(); i++)
			if (lst.optJSONObject(i).optString("hashkey").equals(hashkey))
				return lst.optJSONObject(i);
		throw new AssertionError(hashkey);
	}

	@Test
	public void allCommentsListedPageByPage() throws Exception {
		// The nanoTime suffix gives each run a link of its own, so exactly the twelve comments
		// below exist under it.
		String link = JsonReader.severHost + "/t1/comments-" + System.nanoTime();
		TestServer.login(RuntimeEnvironment.getApplication(), "29901");
		// Twelve comments against a first page of ten (see the first wait) leave two for the
		// second page.
		for (int i = 0; i < 12; i++)
			assertTrue(JsonReader.comment(link, "t", "", new String[0], "第" + i + "条", Utils.ACTION_COMMENT, "",
					settings, "x"));
		ViewCommentActivity a = open(link);
		TestServer.waitFor(() -> shown(a) == 10);
		// Newest first: the last comment posted, number 11, heads the first page.
		assertEquals("第11条", ((CommentItem) rows(a).getItem(0)).content);
		// The footer loads the next page, the last one.
		HeaderViewListAdapter all = (HeaderViewListAdapter) list(a).getAdapter();
		// The footer sits at the last position of the wrapped adapter, and clicking it requests
		// the next page.
		TextView footer = (TextView) all.getView(all.getCount() - 1, null, list(a));
		footer.performClick();
		TestServer.waitFor(() -> shown(a) == 12);
		assertEquals("第0条", ((CommentItem) rows(a).getItem(11)).content);
		// With all twelve rows shown and none left, the footer switches to the all-loaded text.
		assertEquals("已全部加载", footer.getText().toString());
	}

	@Test
	public void likeCountsOnce() throws Exception {
		String link = JsonReader.severHost + "/news/a04";
		// The count is read from the server first, since c04c may already hold likes; the expected
		// label goes through num2str, the same as the button's.
		int zan = comment(link, "c04c").getInt("zan");
		ViewCommentActivity a = open(link);
		TestServer.waitFor(() -> shown(a) > 0);
		int row = 0;
		// Rows are scanned for c04c because its position depends on the server's order.
		while (!((CommentItem) rows(a).getItem(row)).hashkey.equals("c04c"))
			row++;
		Button like = (Button) rows(a).getView(row, null, list(a)).findViewById(R.id.zan);
		assertEquals(Utils.num2str(zan), like.getText().toString());
		like.performClick();
		// The button updates at once; the server count is then polled until it has also risen by
		// one.
		assertEquals(Utils.num2str(zan + 1), like.getText().toString());
		TestServer.waitFor(() -> comment(link, "c04c").optInt("zan") == zan + 1);
		like.performClick();
		// A second tap must change nothing; with no condition to wait on, a fixed pause gives any
		// request it sent time to land before both counts are checked.
		Thread.sleep(300);
		assertEquals(Utils.num2str(zan + 1), like.getText().toString());
		assertEquals(zan + 1, comment(link, "c04c").getInt("zan"));
		assertTrue(comment(link, "c04c").getBoolean("yizan"));

		// Drawn into the row of a comment not liked, the liked one's button likes nothing.
		int other = 0;
		// Picks the first row, other than c04c's, whose comment is not yet liked.
		while (other == row || ((CommentItem) rows(a).getItem(other)).yizan)
			other++;
		// Binds c04c's data into that row's recycled view and taps its button, checking that the
		// reused view does not like the other row's comment.
		rows(a).getView(row, rows(a).getView(other, null, list(a)), list(a)).findViewById(R.id.zan).performClick();
		assertFalse(((CommentItem) rows(a).getItem(other)).yizan);
	}

	@Test
	public void noCommentsShowsEmptyPictureAndNoNetworkToast() throws Exception {
		ViewCommentActivity a = open(JsonReader.severHost + "/news/a13");
		View shafa = a.findViewById(R.id.shafalayout);
		// An article with no comments shows the empty-state layout and keeps the list invisible.
		TestServer.waitFor(() -> shafa.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, list(a).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the activity opened next see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		ViewCommentActivity offline = open(JsonReader.severHost + "/news/a04");
		// The toast text is looked up through the first activity; both activities share the same
		// resources.
		TestServer.waitFor(() -> a.getString(R.string.networkfail).equals(NewsWebView2Test.toast()));
		// Kept in sight, with the header a pull tries again with.
		assertEquals(View.VISIBLE, list(offline).getVisibility());
	}
}
