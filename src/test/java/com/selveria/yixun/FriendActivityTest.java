/*
 * Tests FriendActivity, both the friends' feed and a user's own page, against the test server.
 * start builds the screen from an intent and waits for the progress bar to go, row and text read
 * rows of its AutoListView, and profile and c06c read the same data straight from JsonReader so
 * screen and server can be compared. Tests that need a user call TestServer.login first; the
 * Utils.NUM_FRIEND_ACT count in the returned preferences carries state from one visit to the next.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Friends' activity and personal pages; data.json reserves 20004 (and its comment c06c) for them. */
@RunWith(RobolectricTestRunner.class)
public class FriendActivityTest {
	/**
	 * Set by start; each call replaces both this and lstv.
	 */
	private Activity a;
	private AutoListView lstv;

	@Before
	public void setUp() {
		TestServer.use();
	}

	/** Starts the screen with the extras NewsAll and the adapters give it and waits for its list. */
	private void start(String uid, boolean isown) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("loginmethod", Utils.RENREN);
		intent.putExtra("isown", isown);
		a = Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
		lstv = (AutoListView) a.findViewById(R.id.lstv);
		// No row is read until the progress bar is no longer visible.
		TestServer.waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	/** The view of list row i (0 is the profile header). */
	private View row(int i) {
		// Adapter position 0 is a row the list adds before the data, so the profile header sits at
		// 1 and item i at i + 1; this and a row after the data are why counts below are written as
		// items + 2.
		return lstv.getAdapter().getView(i + 1, null, lstv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// Null when no toast has been shown, so tests can assert that none was.
		return ShadowToast.getLatestToast() == null ? null
				: text(ShadowToast.getLatestToast().getView(), R.id.textToShow);
	}

	private static JSONObject profile(String uid, SharedPreferences settings) throws Exception {
		// First element of the friendact reply: the profile of uid as the user logged in through
		// settings sees it, including numfans and isfollow.
		return JsonReader.friendact(uid, Utils.RENREN, true, settings, "dev").getJSONObject(0);
	}

	@Test
	public void ownFriendFeedShowsProfileAndFollowedUsersCommentsAndAnnouncesNewOnes() {
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20004");
		start("20004", false);
		assertEquals(View.VISIBLE, lstv.getVisibility());
		assertEquals(a.getString(R.string.friendact), text(a.getWindow().getDecorView(), R.id.title));
		View header = row(0);
		assertEquals("赵一鸣", text(header, R.id.HostScreenName));
		assertEquals("2", text(header, R.id.follownum));
		assertEquals("0", text(header, R.id.fannum));
		// On one's own feed the header hides the follow button.
		assertEquals(View.GONE, header.findViewById(R.id.followbutton).getVisibility());
		// 20004 follows 20007 and 20009, who wrote 8 comments; newest first.
		assertEquals(1 + 8 + 2, lstv.getCount());
		assertEquals("黄敏", text(row(1), R.id.ScreenName));
		assertEquals("打戏真的很精彩", text(row(1), R.id.Content));
		assertEquals("李思雨新剧开播 收视夺冠", text(row(1), R.id.NewsTitle));
		for (int i = 1; i <= 8; i++)
			assertTrue(text(row(i), R.id.ScreenName).matches("周子墨|黄敏"));
		// A first visit counts one item as seen.
		assertEquals("新加载8条动态", toast());
		// Nothing was stored before, so the stored 9 is the 8 announced plus the one counted as
		// seen.
		assertEquals(9, settings.getInt(Utils.NUM_FRIEND_ACT, 0));

		// A liked comment drawn into the row of one not liked: its like button likes nothing.
		ListAdapter rows = lstv.getAdapter();
		// Adapter position 2 is the first comment; p moves on to the first one not liked.
		int p = 2;
		while (((FriendItem) rows.getItem(p)).yizan)
			p++;
		// q must share p's view type, since a list only hands a row view to another row of the
		// same type.
		int q = p + 1;
		while (rows.getItemViewType(q) != rows.getItemViewType(p))
			q++;
		((FriendItem) rows.getItem(q)).yizan = true;
		// Binds q's data into the view made for p, as scrolling would, then taps like; p, the row
		// the view was first made for, must stay unliked.
		rows.getView(q, rows.getView(p, null, lstv), lstv).findViewById(R.id.zan).performClick();
		assertFalse(((FriendItem) rows.getItem(p)).yizan);
	}

	@Test
	public void newActivityToastOnlyForOwnFeedWithMoreThanLastTime() {
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20004");
		// 9 is what the first visit stores, so this visit finds no more than last time.
		settings.edit().putInt(Utils.NUM_FRIEND_ACT, 9).commit();
		start("20004", false);
		assertNull(toast());
		// Another user's feed neither announces nor stores a count.
		TestServer.login(RuntimeEnvironment.getApplication(), "20006").edit().remove(Utils.NUM_FRIEND_ACT).commit();
		start("20004", false);
		assertEquals(1 + 8 + 2, lstv.getCount());
		assertNull(toast());
		assertFalse(settings.contains(Utils.NUM_FRIEND_ACT));
	}

	@Test
	public void personalPageLikesOnceAndRepliesThroughCommentActivity() throws Exception {
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20004");
		final String link = JsonReader.severHost + "/news/a06";
		// Like count of comment c06c on the server before the test, so the later check holds
		// whatever earlier runs left.
		final int before = c06c(link, settings).getInt("zan");
		start("20004", true);
		assertEquals(a.getString(R.string.personalact), text(a.getWindow().getDecorView(), R.id.title));
		assertEquals(1 + 1 + 2, lstv.getCount());
		View row = row(1);
		assertEquals("上海站去看了，非常精彩", text(row, R.id.Content));
		assertEquals(String.valueOf(before), text(row, R.id.zan));
		// Two taps raise the count by one: a tap on a row already liked adds nothing.
		row.findViewById(R.id.zan).performClick();
		row.findViewById(R.id.zan).performClick();
		assertEquals(String.valueOf(before + 1), text(row, R.id.zan));
		// The server may record the like after the row updates, so poll until it reports the
		// comment liked.
		TestServer.waitFor(() -> {
			try {
				return c06c(link, settings).getBoolean("yizan");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(before + 1, c06c(link, settings).getInt("zan"));

		ShadowActivity sa = shadowOf(a);
		row.findViewById(R.id.reply).performClick();
		// The null check below shows the second tap queued no second CommentActivity.
		row.findViewById(R.id.reply).performClick();
		ShadowActivity.IntentForResult reply = sa.getNextStartedActivityForResult();
		assertNull(sa.getNextStartedActivityForResult());
		assertEquals(Utils.REQUEST_REPLY, reply.requestCode);
		Intent i = reply.intent;
		assertEquals(CommentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Utils.ACTION_REPLY, i.getIntExtra("actiontype", 0));
		assertEquals(link, i.getStringExtra("newslink"));
		assertEquals("张晨曦话剧巡演收官", i.getStringExtra("newstitle"));
		assertEquals("c06c", i.getStringExtra("target"));
		assertEquals("上海站去看了，非常精彩", i.getStringExtra("origcontent"));
		assertEquals("赵一鸣", i.getStringExtra("origscreenname"));
	}

	/**
	 * Finds comment c06c in the server's new-comment list for link as the user in settings sees
	 * it, failing the test when it is absent.
	 */
	private static JSONObject c06c(String link, SharedPreferences settings) throws Exception {
		JSONArray lst = JsonReader.fetchcomment(link, Utils.getIMEI(RuntimeEnvironment.getApplication()),
				Utils.NEW_COMMENT, settings, false).getJSONArray("commentlst");
		for (int i = 0; i < lst.length(); i++)
			if (lst.getJSONObject(i).getString("hashkey").equals("c06c"))
				return lst.getJSONObject(i);
		throw new AssertionError("c06c missing");
	}

	@Test
	public void followAfterLoginFromHeaderRaisesFansOnServer() throws Exception {
		// Logged out, the follow button asks for login.
		start("20010", true);
		// No TestServer.login precedes this start, so the tap toasts followneedlogin and starts
		// LoginActivity for a result.
		row(0).findViewById(R.id.followbutton).performClick();
		assertEquals(a.getString(R.string.followneedlogin), toast());
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(Utils.REQUEST_LOGIN, login.requestCode);

		// 20006 logs in and follows 20010 (no one else's test relies on that pair).
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20006");
		// Fan count read before following, so the later check holds whatever earlier runs left.
		int fans = profile("20010", settings).getInt("numfans");
		// Handing back LOG_IN_SUCCEED makes the screen load again; the wait is for the list to
		// show.
		shadowOf(a).receiveResult(login.intent, Utils.LOG_IN_SUCCEED, null);
		TestServer.waitFor(() -> lstv.getVisibility() == View.VISIBLE);
		View header = row(0);
		TextView follow = (TextView) header.findViewById(R.id.followbutton);
		assertEquals(a.getString(R.string.follow), follow.getText().toString());
		// With the server down the follow fails and may be tried again.
		String host = JsonReader.severHost;
		// The address the tests use for a server that is down.
		JsonReader.severHost = "http://127.0.0.1:1";
		follow.performClick();
		TestServer.waitFor(() -> a.getString(R.string.serverfail).equals(toast()));
		JsonReader.severHost = host;
		assertEquals(a.getString(R.string.follow), follow.getText().toString());
		follow.performClick();
		TestServer.waitFor(() -> follow.getText().toString().equals(a.getString(R.string.followed)));
		// Drawn again, the header keeps the follow.
		lstv.getAdapter().getView(1, header, lstv);
		assertEquals(a.getString(R.string.followed), follow.getText().toString());
		assertEquals(String.valueOf(fans + 1), text(header, R.id.fannum));
		JSONObject p = profile("20010", settings);
		assertEquals(fans + 1, p.getInt("numfans"));
		assertTrue(p.getBoolean("isfollow"));
	}

	@Test
	public void pageWithoutCommentsSaysNoActivityAndFailedLoadIsPulledAgain() {
		// 20006 has written no comments, so its own page toasts noact yet still shows the list.
		start("20006", true);
		assertEquals(a.getString(R.string.noact), toast());
		assertEquals(View.VISIBLE, lstv.getVisibility());
		String host = JsonReader.severHost;
		JsonReader.severHost = "http://127.0.0.1:1";
		try {
			// Restored in finally so a failing start cannot leave later tests on the down host.
			start("20004", true);
		} finally {
			JsonReader.severHost = host;
		}
		assertEquals(a.getString(R.string.serverfail), toast());
		// The list stays with its header: pulled down and let go, it loads.
		assertEquals(View.VISIBLE, lstv.getVisibility());
		// A pull down: press at y 10, move in 100 pixel steps to 600 and let go there, a 590 pixel
		// drag, after which the list loads.
		lstv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 600; y += 100)
			lstv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
		lstv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
		// The header, the one comment on 20004's page, and the list's two extra rows.
		TestServer.waitFor(() -> lstv.getCount() == 1 + 1 + 2);
		assertEquals("上海站去看了，非常精彩", text(row(1), R.id.Content));
	}
}
