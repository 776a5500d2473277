/*
 * Completes a Renren login and shares content using an access token stored in SharedPreferences.
 * init must run before RenrenfetchProfileAsync or sendRenrenSclient, and both init and shareinit
 * before sendRenrenv2, because they supply the preferences, context and handlers. The fetch saves
 * the user id, name, large avatar and latest status into preferences and reports the outcome to
 * fetchhandler. On the first Renren link it also posts an account-binding feed entry. The two send
 * methods first check that the token is still fresh. sendRenrenv2 reports its outcome through
 * sendhandler, while sendRenrenSclient only logs.
 */
package com.selveria.yixun;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URLEncoder;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RenrenAuth {

	public static final String API_KEY = "YOUR_API_KEY";
	public static final String SECRET_KEY = "YOUR_SECRET_KEY";
	public static final String APP_ID = "YOUR_APP_ID";
	private SharedPreferences settings;
	public static final String[] permission = new String[] {
			"read_user_status", "publish_feed", "create_album",
			"photo_upload", "read_user_album", "status_update", "publish_share" };
	private Handler fetchhandler;
	private Handler sendhandler;
	private Context context;

	public void init(SharedPreferences settings, Handler fetchhandler,
			Context context) {
		this.settings = settings;
		this.fetchhandler = fetchhandler;
		this.context = context;
	}

	public void shareinit(Handler sendhandler) {
		this.sendhandler = sendhandler;
	}

	/**
	 * Makes blocking HTTP calls on the calling thread, so run it off the UI thread. Its only
	 * output is one message to fetchhandler, with obj set to RENREN and what set to FETCH_SUCCEED
	 * or FETCH_FAIL.
	 */
	public void RenrenfetchProfileAsync() {
		String TAG = "rerenfetch";
		// The message is obtained before any work so that finally can send exactly one result on
		// every path, including exceptions.
		Message msg = fetchhandler.obtainMessage();
		try {

			// Get user ID
			String url = "https://api.renren.com/v2/user/login/get?access_token="
					+ URLEncoder.encode(
							settings.getString(Utils.RENREN_TOKEN, null),
							"UTF-8");
			HttpClient httpclient = HttpClientHelper.getHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response;
			response = httpclient.execute(httpget);
			String resultStr = EntityUtils.toString(response.getEntity());
			Log.e(TAG, resultStr);
			JSONObject resultJson = new JSONObject(resultStr);

			// A body containing an "error" key counts as failure. A body that is not JSON throws
			// and also ends as FETCH_FAIL.
			if (!resultJson.has("error")) {
				Log.e(TAG, "succeed" + resultJson);
				String userid = resultJson.getJSONObject("response").getString(
						"id");
				String screen_name = resultJson.getJSONObject("response")
						.getString("name");
				JSONArray picarrayjson = resultJson.getJSONObject("response")
						.getJSONArray("avatar");
				String profile_pic = null;
				// If several avatars are LARGE, the last one wins. If none is LARGE, or its url is
				// empty, the default male picture is used.
				for (int i = 0; i < picarrayjson.length(); i++) {
					if (picarrayjson.getJSONObject(i).getString("size")
							.equals("LARGE")) {
						profile_pic = picarrayjson.getJSONObject(i).getString(
								"url");
					}
				}
				if (profile_pic == null || profile_pic.length() == 0) {
					profile_pic = Utils.def_pic_male;
				}

				// The user id is saved before the status request because that request's URL reads
				// it back from settings.
				settings.edit().putString(Utils.renren_UID, userid).commit();

				// Get status
				String statusurl = "https://api.renren.com/v2/status/list?access_token="
						+ URLEncoder.encode(
								settings.getString(Utils.RENREN_TOKEN, null),
								"UTF-8")
						+ "&ownerId="
						+ settings.getString(Utils.renren_UID, "")
						+ "&pageNumber=1";
				HttpGet httpget1 = new HttpGet(statusurl);
				HttpResponse response1;
				response1 = httpclient.execute(httpget1);
				String statusresultStr = EntityUtils.toString(response1
						.getEntity());
				Log.e(TAG, statusresultStr);
				JSONObject statusJson = new JSONObject(statusresultStr);
				String status = "这个人很懒，什么也没留下";
				// The default status text is kept when the status list is empty or its first entry
				// has empty content.
				if (statusJson.getJSONArray("response").length() > 0) {
					if (statusJson.getJSONArray("response").getJSONObject(0)
							.getString("content").length() > 0)
						status = statusJson.getJSONArray("response")
								.getJSONObject(0).getString("content");
				}

				// Save user profile in local storage
				boolean isLogin = settings.getBoolean(Utils.ISLOGIN, false);
				// On a first login, the profile is stored, the login method is recorded as Renren,
				// and follow and open reporting run. If the user is already logged in, the profile
				// is refreshed only when the recorded method is Renren, so a session from another
				// method keeps its own profile.
				if (!isLogin) {
					settings.edit().putString(Utils.SCREEN_NAME, screen_name)
							.commit();
					settings.edit().putString(Utils.PROFILE_PIC, profile_pic)
							.commit();
					settings.edit().putString(Utils.STATUS, status).commit();

					settings.edit()
							.putString(Utils.LOG_IN_MET, Utils.RENREN)
							.commit();
					settings.edit().putBoolean(Utils.ISLOGIN, true).commit();
					JsonReader.followuyule(Utils.RENREN, settings);
					JsonReader.runonopen(settings, null, Utils.getIMEI(context));
				} else {
					boolean renren = isLogin
							&& settings
									.getString(Utils.LOG_IN_MET, "")
									.equals(Utils.RENREN);
					if (renren) {
						settings.edit()
								.putString(Utils.SCREEN_NAME, screen_name)
								.commit();
						settings.edit()
								.putString(Utils.PROFILE_PIC, profile_pic)
								.commit();
						settings.edit().putString(Utils.STATUS, status)
								.commit();
					}

				}

				boolean renrenlogin = settings.getBoolean(
						Utils.RENRENLOGIN, false);
				// The binding feed is posted only when the Renren flag is unset. The flag is then
				// set whatever the post's result, so a failed post is not retried. If the post
				// throws, for example on non-numeric expiry settings, the flag stays unset and the
				// fetch reports FETCH_FAIL even though the profile was already saved.
				if (!renrenlogin) {
					String[] logopicarray = new String[1];
					logopicarray[0] = Utils.logourl;
					sendRenrenSclient(
							context.getString(R.string.accountbind1),
							logopicarray, Utils.appdownloadlink,
							context.getString(R.string.app_name),context.getString(R.string.accountbind2));
				}

				settings.edit().putBoolean(Utils.RENRENLOGIN, true)
						.commit();

				msg.what = Utils.FETCH_SUCCEED;

			} else {
				Log.e(TAG, "fail");
				msg.what = Utils.FETCH_FAIL;
			}

		} catch (Exception e) {
			msg.what = Utils.FETCH_FAIL;
			e.printStackTrace();
		} finally {
			msg.obj = Utils.RENREN;
			fetchhandler.sendMessage(msg);
		}
	}

	public void sendRenrenSclient(String message, String[] pics,
			String newslink, String newstitle, String newstxt) {

		long currenttime = System.currentTimeMillis() / 1000;
		// The token counts as valid until one hour before auth time plus lifetime, both in
		// seconds. For example, auth time 1000 and lifetime 7200 allow posts up to 1000+7200-3600
		// = 4600. Both settings must hold numeric strings, or parseLong throws to the caller. With
		// an expired token the method does nothing.
		if (currenttime <= Long.parseLong(settings.getString(
				Utils.RENREN_EXPIRETIME, ""))
				+ Long.parseLong(settings
						.getString(Utils.renren_authtime, "")) - 3600) {

			java.util.List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			String TAG = "sendtorenren";

			HttpClient httpClient = HttpClientHelper.getHttpClient();

			params.add(new BasicNameValuePair("access_token", settings
					.getString(Utils.RENREN_TOKEN, null)));
			params.add(new BasicNameValuePair("message", message));
			params.add(new BasicNameValuePair("targetUrl", newslink));
			// Titles are cut to 30 characters and descriptions to 200; for example, a 45-character
			// title sends only its first 30.
			if (newstitle.length() < 30) {
				params.add(new BasicNameValuePair("title", newstitle));
			} else {
				String s1 = newstitle;
				s1 = s1.substring(0, Math.min(s1.length(), 30));
				params.add(new BasicNameValuePair("title", s1));
			}
			if (newstxt.length() < 200) {
				params.add(new BasicNameValuePair("description", newstxt));
			} else {
				String s1 = newstxt;
				s1 = s1.substring(0, Math.min(s1.length(), 200));
				params.add(new BasicNameValuePair("description", s1));
			}
			// The logo is sent as the image when no pictures are given or the first one is empty.
			if (pics.length > 0 && pics[0].length() > 0) {
				params.add(new BasicNameValuePair("imageUrl", pics[0]));
			} else {
				params.add(new BasicNameValuePair("imageUrl", Utils.logourl));
			}

			HttpPost postMethod = new HttpPost(
					"https://api.renren.com/v2/feed/put");

			try {
				UrlEncodedFormEntity uefEntity;

				uefEntity = new UrlEncodedFormEntity(params, "utf-8");

				postMethod.setEntity(uefEntity);
				HttpResponse httpResponse = httpClient.execute(postMethod);
				String resultStr = EntityUtils.toString(httpResponse
						.getEntity());
				Log.e(TAG, resultStr);
				JSONObject resultJson = new JSONObject(resultStr);
				// The response is only logged; callers learn nothing about success.
				if (resultJson.has("error")) {
					Log.e(TAG, "fail");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendRenrenv2(String message, String[] pics, String newslink,
			String newstitle, String newstxt) {

		// obj is set before the expiry check, so every message, including SHARE_EXCEED, identifies
		// Renren.
		Message msg = sendhandler.obtainMessage();
		msg.obj = Utils.RENREN;
		long currenttime = System.currentTimeMillis() / 1000;
		if (currenttime > Long.parseLong(settings.getString(
				Utils.RENREN_EXPIRETIME, ""))
				+ Long.parseLong(settings
						.getString(Utils.renren_authtime, "")) - 3600) {
			// An expired token is reported without any network call.
			msg.what = Utils.SHARE_EXCEED;
			sendhandler.sendMessage(msg);

		} else {

			java.util.List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			String TAG = "sendtorenren";
			// The result starts as SHARE_FAIL, so an exception or an error body reports failure.
			// Only a response without "error" switches it to success, and finally sends exactly
			// one message.
			msg.what = Utils.SHARE_FAIL;

			HttpClient httpClient = HttpClientHelper.getHttpClient();

			params.add(new BasicNameValuePair("access_token", settings
					.getString(Utils.RENREN_TOKEN, null)));
			params.add(new BasicNameValuePair("comment", message));
			params.add(new BasicNameValuePair("url", newslink));

			HttpPost postMethod = new HttpPost(
					"https://api.renren.com/v2/share/url/put");

			try {
				UrlEncodedFormEntity uefEntity;

				uefEntity = new UrlEncodedFormEntity(params, "utf-8");

				postMethod.setEntity(uefEntity);
				HttpResponse httpResponse = httpClient.execute(postMethod);
				String resultStr = EntityUtils.toString(httpResponse
						.getEntity());
				Log.e(TAG, resultStr);
				JSONObject resultJson = new JSONObject(resultStr);
				if (resultJson.has("error")) {
					Log.e(TAG, "fail");
				} else {
					msg.what = Utils.SHARE_SUCCEED;
					Log.e(TAG, "succeed");

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sendhandler.sendMessage(msg);
			}
		}
	}
}
