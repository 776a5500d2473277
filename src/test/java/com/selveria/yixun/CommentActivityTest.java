/*
 * Robolectric tests for CommentActivity. TestServer.login stores a logged-in user before each
 * test. Each test sets the text and clicks send, waits for the screen to finish, then reads the
 * server back through JsonReader: the first comment, the article's comment count, or the replied
 * user's notification. The last test covers the cases that keep the screen open: empty text, an
 * unreachable server and a logged-out user.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

/** Comments and replies with data.json's user 20002 on article a03 (reply target c03a by 20009). */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
	private Context context;
	private SharedPreferences settings;
	/**
	 * Article a03's link on the current server; every comment and count checked below belongs to
	 * it.
	 */
	private String link;

	@Before
	public void setUp() {
		TestServer.use();
		context = RuntimeEnvironment.getApplication();
		// Holds the login state, which the last test later switches off.
		settings = TestServer.login(context, "20002");
		link = JsonReader.severHost + "/news/a03";
	}

	/**
	 * Extras the comment screens read for an article; pics is an empty array, not null.
	 */
	private Bundle article() {
		Bundle b = new Bundle();
		b.putString("newslink", link);
		b.putString("newstitle", "a03");
		b.putString("newstxt", "");
		b.putStringArray("pics", new String[0]);
		return b;
	}

	private CommentActivity open(Intent intent) {
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	private static void send(CommentActivity a, String text) {
		((EditText) a.findViewById(R.id.content)).setText(text);
		a.findViewById(R.id.sendbutton).performClick();
	}

	/**
	 * First entry of a03's comment list fetched in NEW_COMMENT mode; tests compare it before and
	 * after sending.
	 */
	private JSONObject firstComment() {
		return JsonReader.fetchcomment(link, "x", Utils.NEW_COMMENT, settings, false)
				.optJSONArray("commentlst").optJSONObject(0);
	}

	/**
	 * Scans the news feed for a03 and reads its commentnum; throws if the article is not listed.
	 */
	private int commentnum() throws Exception {
		JSONArray news = JsonReader.fetchnews("x");
		for (int i = 0; i < news.length(); i++)
			if (news.getJSONObject(i).getString("newslink").equals(link))
				return news.getJSONObject(i).getInt("commentnum");
		throw new AssertionError("a03 not listed");
	}

	@Test
	public void commentFromViewCommentScreen() throws Exception {
		int before = commentnum();
		ViewCommentActivity list = Robolectric
				.buildActivity(ViewCommentActivity.class, new Intent().putExtras(article())).setup().get();
		// The comment button starts a screen for a result coded REQUEST_COMMENT. That same intent
		// builds the CommentActivity below, so its extras are tested too.
		list.findViewById(R.id.commentbutton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Utils.REQUEST_COMMENT, started.requestCode);

		CommentActivity a = open(started.intent);
		assertEquals(context.getString(R.string.lbl_comment),
				((TextView) a.findViewById(R.id.title)).getText().toString());
		// nanoTime makes the text unique, so the match with firstComment cannot hit an older
		// comment.
		send(a, "好看" + System.nanoTime());
		TestServer.waitFor(a::isFinishing);
		assertEquals(Utils.COMMENT_SUCCEED, shadowOf(a).getResultCode());
		String text = ((EditText) a.findViewById(R.id.content)).getText().toString();
		assertEquals(text, firstComment().getString("content"));
		// The count grows by exactly one.
		assertEquals(before + 1, commentnum());
	}

	@Test
	public void replyNotifiesTheRepliedUser() throws Exception {
		Bundle b = article();
		b.putString("origcontent", "支持陈可欣，演技派");
		b.putString("origscreenname", "黄敏");
		b.putString("target", "c03a");
		// ACTION_REPLY with a target comment id puts the screen in reply mode: the title names the
		// replied user and the original text is shown.
		b.putInt("actiontype", Utils.ACTION_REPLY);
		CommentActivity a = open(new Intent().putExtras(b));
		assertEquals("回复 黄敏", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.origcontent).getVisibility());
		String text = "同意" + System.nanoTime();
		send(a, text);
		TestServer.waitFor(a::isFinishing);
		assertEquals(Utils.COMMENT_SUCCEED, shadowOf(a).getResultCode());

		// The replied user's first notification should be this reply, from user 20002, with the
		// content prefixed by the reply marker and the name.
		JSONObject n = JsonReader.getnotification(true, "20009", Utils.RENREN, "x", false).getJSONObject(0);
		assertEquals(Utils.NOTIFICATION_REPLY, n.getInt("type"));
		assertEquals("20002", n.getString("fromuid"));
		assertEquals("回复@黄敏:" + text, n.getJSONObject("commentitem").getString("content"));
	}

	@Test
	public void emptyTextServerDownAndLoggedOutKeepTheScreen() throws Exception {
		Bundle b = article();
		b.putInt("actiontype", Utils.ACTION_COMMENT);
		CommentActivity a = open(new Intent().putExtras(b));
		// Snapshot of the newest comment, compared at the end.
		String before = firstComment().toString();
		// A send shows the progress bar on the tap itself; empty text shows nothing.
		send(a, "");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_bar).getVisibility());

		String host = JsonReader.severHost;
		// No server is expected on port 1, so the send fails. That must show the failure toast and
		// hide the progress bar without closing the screen.
		JsonReader.severHost = "http://127.0.0.1:1";
		send(a, "服务器不在");
		TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
		// Restored once the toast appears, so the later calls in this test reach the real server.
		JsonReader.severHost = host;
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
		assertEquals(context.getString(R.string.sendfail), toast.getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
		assertFalse(a.isFinishing());

		// Logged out: a send shows the login prompt toast and starts LoginActivity for
		// REQUEST_LOGIN, with COMMENT_CANCEL set as the result while the screen stays open.
		settings.edit().putBoolean(Utils.ISLOGIN, false).commit();
		send(a, "没登录");
		toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
		assertEquals(context.getString(R.string.commentneedlogin), toast.getText().toString());
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(login);
		assertEquals(Utils.REQUEST_LOGIN, login.requestCode);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertFalse(a.isFinishing());
		assertEquals(Utils.COMMENT_CANCEL, shadowOf(a).getResultCode());
		// The first comment is unchanged, so none of the three sends posted anything.
		assertEquals(before, firstComment().toString());
	}
}
