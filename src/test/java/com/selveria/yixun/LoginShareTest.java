/*
 * Tests login through Renren's OAuth page and sharing to Renren or Sina Weibo. loginWith plays the
 * browser's part by handing the login WebView's client the redirect URL with a token, renrenToken
 * stores a token as a finished login would, share opens ShareActivity for one fixed article, and
 * renren calls the Renren API directly with the app's HTTP client to read back what the app sent.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity and ShareActivity against stubs/renren.py (Renren user 20001) and stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class LoginShareTest {
	/**
	 * Token the Renren stub accepts for user 20001; another token fails login, as the
	 * unknown-token test shows.
	 */
	private static final String TOKEN = "renren-token-20001";
	private static final String LINK = "http://localhost/news/a07";

	@Before
	public void setUp() {
		TestServer.use();
	}

	private static JSONObject renren(HttpUriRequest request) throws Exception {
		return new JSONObject(EntityUtils.toString(HttpClientHelper.getHttpClient().execute(request)
				.getEntity()));
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow))
				.getText().toString();
	}

	/**
	 * First checks the WebView opened the authorize URL with the app key and the encoded redirect,
	 * then passes the redirect with the token in its fragment as a completed authorization would;
	 * expires_in 2592000 is 30 days in seconds.
	 */
	private static LoginActivity loginWith(String token) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = a.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
				"https://graph.renren.com/oauth/authorize?client_id=" + RenrenAuth.API_KEY
						+ "&redirect_uri=http%3A%2F%2Fgraph.renren.com"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				LoginActivity.REDIRECT_URL + "#access_token=" + token + "&expires_in=2592000");
		return a;
	}

	private static ShareActivity share(String to, String title) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("newslink", LINK).putExtra("newstitle", title).putExtra("newstxt", "正文")
				.putExtra("pics", new String[] { "http://localhost/pic/a.png" })
				.putExtra(Utils.SHARE_TO, to);
		return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
	}

	/**
	 * Logs in 20001 and stores a token with a 2592000-second lifetime, authorised at authtime in
	 * epoch seconds.
	 */
	private static SharedPreferences renrenToken(long authtime) {
		SharedPreferences s = TestServer.login(RuntimeEnvironment.getApplication(), "20001");
		s.edit().putString(Utils.RENREN_TOKEN, TOKEN).putString(Utils.RENREN_EXPIRETIME, "2592000")
				.putString(Utils.renren_authtime, Long.toString(authtime)).commit();
		return s;
	}

	@Test
	public void renrenLoginStoresProfileAndRegistersUser() throws Exception {
		// The nanosecond suffix makes the status unique, so finding it later proves it came from
		// this run.
		String status = "登录测试 " + System.nanoTime();
		HttpPost post = new HttpPost("https://api.renren.com/v2/feed/put");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("access_token",
				TOKEN), new BasicNameValuePair("message", status)), "UTF-8"));
		// Posted as a feed entry so the login can read it back as the user's latest status.
		renren(post);

		LoginActivity a = loginWith(TOKEN);
		TestServer.waitFor(a::isFinishing);
		assertEquals(Utils.LOG_IN_SUCCEED, shadowOf(a).getResultCode());
		SharedPreferences s = a.getSharedPreferences(Utils.PREFS_NAME, 0);
		assertTrue(s.getBoolean(Utils.ISLOGIN, false));
		assertEquals(Utils.RENREN, s.getString(Utils.LOG_IN_MET, ""));
		assertEquals("20001", s.getString(Utils.renren_UID, ""));
		assertEquals("林晓雨", s.getString(Utils.SCREEN_NAME, ""));
		assertEquals(status, s.getString(Utils.STATUS, ""));
		assertEquals(TOKEN, s.getString(Utils.RENREN_TOKEN, ""));
		// Another user's search finds 林晓雨 with that status, so the login also registered the user
		// on the server.
		JSONArray found = JsonReader.queryfriend("20006", Utils.RENREN, "林晓雨");
		assertEquals(status, found.getJSONObject(0).getString("status"));
	}

	@Test
	public void unknownTokenFailsAndShareAsksForLoginAgain() {
		LoginActivity a = loginWith("no-such-token");
		TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.loginfail), toastText());
		assertFalse(a.isFinishing());
		// The failed login left no token behind.
		ShareActivity s = share(Utils.RENREN, "标题");
		s.findViewById(R.id.sendbutton).performClick();
		IntentForResult login = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(Utils.REQUEST_LOGIN, login.requestCode);
	}

	@Test
	public void renrenShareShowsInStatusList() throws Exception {
		renrenToken(System.currentTimeMillis() / 1000);
		String title = "分享测试 " + System.nanoTime();
		ShareActivity a = share(Utils.RENREN, title);
		assertEquals(title, ((EditText) a.findViewById(R.id.content)).getText().toString());
		// The counter shows characters left: SINAMaxLENGTH minus the length of the title, which is
		// the prefilled text.
		assertEquals(Integer.toString(Utils.SINAMaxLENGTH - title.length()),
				((TextView) a.findViewById(R.id.lengthcount)).getText().toString());
		a.findViewById(R.id.sendbutton).performClick();
		TestServer.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.sendsucceed), toastText());
		// The stub lists the newest status first, so item 0 must be this share.
		JSONArray list = renren(new HttpGet("https://api.renren.com/v2/status/list?access_token="
				+ TOKEN)).getJSONArray("response");
		assertEquals(title, list.getJSONObject(0).getString("content"));
	}

	@Test
	public void renrenShareWithExpiredTokenAsksForLogin() {
		// authorised 30 days and an hour ago with a 30-day token
		renrenToken(System.currentTimeMillis() / 1000 - 2592000 - 3601);
		// Auth time plus 2592000 lies 3601 seconds in the past.
		ShareActivity a = share(Utils.RENREN, "标题");
		a.findViewById(R.id.sendbutton).performClick();
		// The login screen is awaited rather than read at once, and the share screen must stay
		// open behind it.
		TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertFalse(a.isFinishing());
	}

	@Test
	public void sinaShareOpensWeiboSharePage() throws Exception {
		ShareActivity a = share(Utils.SINAWEIBO, "新浪分享");
		a.findViewById(R.id.sendbutton).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(OrigWebView.class.getName(), next.getComponent().getClassName());
		// Link, title and first picture each go URL-encoded as UTF-8 into the Weibo share URL,
		// opened in OrigWebView without any token.
		assertEquals("http://service.weibo.com/share/share.php?url=" + URLEncoder.encode(LINK, "UTF-8")
				+ "&title=" + URLEncoder.encode("新浪分享", "UTF-8") + "&pic="
				+ URLEncoder.encode("http://localhost/pic/a.png", "UTF-8"), next.getStringExtra("newslink"));
		assertTrue(a.isFinishing());
	}
}
