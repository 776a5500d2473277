/*
 * Robolectric tests of NotificationActivity against the test server, using the seeded user 20005
 * and throwaway users that tests create. Most tests first log in through TestServer.login; the
 * activity then shows the notifications of whoever logged in last. start() builds the activity and
 * waits for its progress bar to go, row() renders the first row of a given type, and unread() asks
 * the server how many notifications are still unread. The tests check what each kind of row shows
 * and where its taps lead. They also check that the stored count and the server's unread flags are
 * cleared, how recycled row views behave, and what happens when the user is logged out or the
 * server is down.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Notifications; data.json reserves 20005 (follow from 20007, reply c05b to her c05a on a05). */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
	/**
	 * Both fields are set by start(), so every test must call it before using them.
	 */
	private Activity a;
	private AutoListView lstv;

	@Before
	public void setUp() {
		TestServer.use();
	}

	/** Opened as NewsAll opens it. */
	private void start() {
		a = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		lstv = (AutoListView) a.findViewById(R.id.lstv);
		// Loading ends either way, by success or by failure, and both hide the progress bar. That
		// makes it a safe point to start asserting.
		TestServer.waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	/** The view of the first row of this type. */
	private View row(int type) {
		ListAdapter ad = lstv.getAdapter();
		// Index 0 and the last index are the list's header and footer, so only the rows between
		// them are searched. For example, a count of 3 leaves only index 1.
		for (int i = 1; i < ad.getCount() - 1; i++)
			if (((NotificationItem) ad.getItem(i)).type == type)
				return ad.getView(i, null, lstv);
		throw new AssertionError("no row of type " + type);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int unread(String uid) throws Exception {
		// Counts the entries whose isread flag is false.
		JSONArray lst = JsonReader.getnotification(true, uid, Utils.RENREN, "dev", false);
		int n = 0;
		for (int i = 0; i < lst.length(); i++)
			n += lst.getJSONObject(i).getBoolean("isread") ? 0 : 1;
		return n;
	}

	@Test
	public void showsEachKindResetsCountMarksReadAndOpensWhatRowsLinkTo() throws Exception {
		String link = JsonReader.severHost + "/news/a05";
		// 20007 likes 20005's comment c05a from a device of its own.
		JsonReader.dingcomment("c05a", link, TestServer.login(RuntimeEnvironment.getApplication(), "20007"),
				UUID.randomUUID().toString());
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20005");
		// The stored count is set to a nonzero value so that seeing 0 afterwards proves the screen
		// reset it.
		settings.edit().putInt(Utils.NUM_NOTIFICATION, 3).commit();
		// Guards the precondition, so that the unread check after opening really proves the screen
		// marked something as read.
		if (unread("20005") == 0)
			throw new AssertionError("the like gave no unread notification");
		start();
		assertEquals(View.VISIBLE, lstv.getVisibility());
		assertEquals(0, settings.getInt(Utils.NUM_NOTIFICATION, -1));
		assertEquals(0, unread("20005"));

		View follow = row(Utils.NOTIFICATION_FOLLOW);
		assertEquals("周子墨", text(follow, R.id.ScreenName));
		// Follow rows have no content view at all, not merely an empty one.
		assertNull(follow.findViewById(R.id.Content));
		// Sent in GMT+8, shown in the device's zone; days old, so as a date.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(f.parse("2014-06-10 08:00")),
				text(follow, R.id.EventTime));
		View reply = row(Utils.NOTIFICATION_REPLY);
		assertEquals("周子墨", text(reply, R.id.ScreenName));
		assertEquals(a.getString(R.string.replyyourcomment), text(reply, R.id.FreeText));
		assertEquals("回复@孙丽丽:同感，台风很稳", text(reply, R.id.Content));
		assertEquals("刘子涵主持晚会获好评", text(reply, R.id.NewsTitle));
		View like = row(Utils.NOTIFICATION_ZAN);
		assertEquals(a.getString(R.string.zanyourcomment), text(like, R.id.FreeText));
		assertEquals("主持得很自然", text(like, R.id.Content));
		View system = row(Utils.NOTIFICATION_SYSTEM);
		assertEquals(a.getString(R.string.systemnotification), text(system, R.id.ScreenName));
		assertEquals("欢迎使用！关注明星，第一时间获取娱乐新闻。", text(system, R.id.Content));

		follow.findViewById(R.id.ScreenName).performClick();
		// The profile screen is started through the application context, so its intent is read
		// from the application's shadow rather than the activity's.
		Intent friend = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals("20007", friend.getStringExtra("uid"));
		assertEquals(Utils.RENREN, friend.getStringExtra("loginmethod"));
		assertEquals(true, friend.getBooleanExtra("isown", false));

		ShadowActivity sa = shadowOf(a);
		reply.findViewById(R.id.NewsLayout).performClick();
		Intent news = sa.getNextStartedActivity();
		assertEquals(NewsWebView2.class.getName(), news.getComponent().getClassName());
		assertEquals(link, news.getStringExtra("newslink"));
		assertEquals("新华网", news.getStringExtra("site"));
		// Replying opens CommentActivity for a result. Its target is the reply c05b, and it
		// carries the name of that reply's author.
		reply.findViewById(R.id.reply).performClick();
		ShadowActivity.IntentForResult answer = sa.getNextStartedActivityForResult();
		assertEquals(CommentActivity.class.getName(), answer.intent.getComponent().getClassName());
		assertEquals(Utils.REQUEST_REPLY, answer.requestCode);
		assertEquals("c05b", answer.intent.getStringExtra("target"));
		assertEquals("周子墨", answer.intent.getStringExtra("origscreenname"));
	}

	@Test
	public void likedCommentDrawnIntoAnotherRowLikesNothing() throws Exception {
		// 29905 comments twice on a05 and 20007 likes both: two like notifications.
		String link = JsonReader.severHost + "/news/a05";
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "29905");
		for (String content : new String[] { "第一条", "第二条" })
			JsonReader.comment(link, "t", "", new String[0], content, Utils.ACTION_COMMENT, "", settings, "x");
		// The full list is fetched to find the hash keys of this user's comments. Only those
		// comments are liked.
		JSONArray lst = JsonReader.fetchcomment(link, "x", Utils.FULL_COMMENT, settings, false).getJSONArray("commentlst");
		TestServer.login(RuntimeEnvironment.getApplication(), "20007");
		for (int i = 0; i < lst.length(); i++)
			if (lst.getJSONObject(i).getString("uid").equals("29905"))
				JsonReader.dingcomment(lst.getJSONObject(i).getString("hashkey"), link, settings, UUID.randomUUID().toString());
		// Logs back in as the commenter, so the screen shows her notifications.
		TestServer.login(RuntimeEnvironment.getApplication(), "29905");
		start();
		ListAdapter rows = lstv.getAdapter();
		((NotificationItem) rows.getItem(2)).commentitem.yizan = true;
		// Row 1's view is passed back as the recycled view for row 2. The test then checks that
		// the tap acts on row 2's item and not on the row 1 item the view was first bound to.
		rows.getView(2, rows.getView(1, null, lstv), lstv).findViewById(R.id.zan).performClick();
		assertFalse(((NotificationItem) rows.getItem(1)).commentitem.yizan);
	}

	@Test
	public void loggedOutSeesOnlySystemNotices() {
		start();
		// One system notice plus the header and footer rows.
		assertEquals(1 + 2, lstv.getCount());
		assertEquals("欢迎使用！关注明星，第一时间获取娱乐新闻。", text(row(Utils.NOTIFICATION_SYSTEM), R.id.Content));
	}

	@Test
	public void serverFailureToastsAndKeepsTheCount() {
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20005");
		settings.edit().putInt(Utils.NUM_NOTIFICATION, 2).commit();
		String host = JsonReader.severHost;
		// The host is put back in finally, right after start(), so later tests reach the server
		// even if start() throws.
		JsonReader.severHost = "http://127.0.0.1:1";
		try {
			start();
		} finally {
			JsonReader.severHost = host;
		}
		assertEquals(a.getString(R.string.serverfail),
				text(ShadowToast.getLatestToast().getView(), R.id.textToShow));
		// Kept in sight, with the header a pull tries again with.
		assertEquals(View.VISIBLE, lstv.getVisibility());
		// Nothing was fetched, so the stored count is left as it was.
		assertEquals(2, settings.getInt(Utils.NUM_NOTIFICATION, -1));
	}
}
