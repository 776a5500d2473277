package com.selveria.yixun;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's server client. Each call posts one form field, named like the call, holding a JSON
 * object to severHost + "/" + name; the reply is a JSON object with the answer under that name.
 * Calls made on bare threads never throw (false or null); the list calls throw and their callers
 * report a server failure.
 */
public class JsonReader {

	public static String severHost = "http://localhost:8080";

	private static JSONObject post(String name, Object... fields) throws Exception {
		JSONObject request = new JSONObject();
		for (int i = 0; i < fields.length; i += 2)
			request.put((String) fields[i], fields[i + 1]);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair(name, request.toString()));
		HttpPost httpPost = new HttpPost(severHost + "/" + name);
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
		HttpResponse response = HttpClientHelper.getHttpClient().execute(httpPost);
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}

	private static boolean ask(String name, Object... fields) {
		try {
			return post(name, fields).getBoolean(name);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static JSONArray list(String name, Object... fields) throws Exception {
		return post(name, fields).getJSONArray(name);
	}

	private static String loginmethod(SharedPreferences settings) {
		return settings.getString(Utils.LOG_IN_MET, "null");
	}

	/** The uid stored under the key of the given login method, as the activities read it. */
	private static String uid(SharedPreferences settings, String loginmethod) {
		if (loginmethod.equals(Utils.SINAWEIBO))
			return settings.getString(Utils.SINA_UID, "null");
		else if (loginmethod.equals(Utils.TENCENTWEIBO))
			return settings.getString(Utils.TENCENTWEIBO_UID, "null");
		else if (loginmethod.equals(Utils.RENREN))
			return settings.getString(Utils.renren_UID, "null");
		return "null";
	}

	public static boolean followstar(String starname, String uid, String loginmethod, String imei, boolean islogin) {
		return ask("followstar", "starname", starname, "uid", uid, "loginmethod", loginmethod, "imei", imei,
				"islogin", islogin);
	}

	public static boolean unfollowstar(String starname, String uid, String loginmethod, String imei, boolean islogin) {
		return ask("unfollowstar", "starname", starname, "uid", uid, "loginmethod", loginmethod, "imei", imei,
				"islogin", islogin);
	}

	/** Makes the user follow the app's official account. */
	public static boolean followuyule(String loginmethod, SharedPreferences settings) {
		return ask("followuyule", "uid", uid(settings, loginmethod), "loginmethod", loginmethod);
	}

	/** Registers the device and the user's profile; a handler gets FETCH_SUCCEED or FETCH_FAIL. */
	public static boolean runonopen(SharedPreferences settings, Handler handler, String imei) {
		String loginmethod = loginmethod(settings);
		boolean res = ask("runonopen", "imei", imei, "islogin", settings.getBoolean(Utils.ISLOGIN, false),
				"uid", uid(settings, loginmethod), "loginmethod", loginmethod,
				"screenname", settings.getString(Utils.SCREEN_NAME, ""),
				"profilepic", settings.getString(Utils.PROFILE_PIC, ""),
				"status", settings.getString(Utils.STATUS, ""));
		if (handler != null)
			handler.sendEmptyMessage(res ? Utils.FETCH_SUCCEED : Utils.FETCH_FAIL);
		return res;
	}

	public static JSONArray queryfriend(String uid, String loginmethod, String query) throws Exception {
		return list("queryfriend", "uid", uid, "loginmethod", loginmethod, "query", query);
	}

	public static JSONArray fetchfollow(String uid, String loginmethod, SharedPreferences settings) throws Exception {
		String requestloginmethod = loginmethod(settings);
		return list("fetchfollow", "uid", uid, "loginmethod", loginmethod,
				"requestuid", uid(settings, requestloginmethod), "requestloginmethod", requestloginmethod);
	}

	public static JSONArray fetchfan(String uid, String loginmethod, SharedPreferences settings) throws Exception {
		String requestloginmethod = loginmethod(settings);
		return list("fetchfan", "uid", uid, "loginmethod", loginmethod,
				"requestuid", uid(settings, requestloginmethod), "requestloginmethod", requestloginmethod);
	}

	public static boolean followuser(String uid, String loginmethod, String requestuid, String requestloginmethod) {
		return ask("followuser", "uid", uid, "loginmethod", loginmethod, "requestuid", requestuid,
				"requestloginmethod", requestloginmethod);
	}

	public static boolean unfollowuser(String uid, String loginmethod, String requestuid, String requestloginmethod) {
		return ask("unfollowuser", "uid", uid, "loginmethod", loginmethod, "requestuid", requestuid,
				"requestloginmethod", requestloginmethod);
	}

	/** uid's profile, then uid's own comments (isown) or those of the users uid follows. */
	public static JSONArray friendact(String uid, String loginmethod, boolean isown, SharedPreferences settings,
			String imei) throws Exception {
		String requestloginmethod = loginmethod(settings);
		return list("friendact", "uid", uid, "loginmethod", loginmethod, "isown", isown,
				"requestuid", uid(settings, requestloginmethod), "requestloginmethod", requestloginmethod,
				"imei", imei);
	}

	/** The whole reply: "commentlst", and with withvote also dingnum, cainum, isding, iscai. */
	public static JSONObject fetchcomment(String newslink, String imei, int type, SharedPreferences settings,
			boolean withvote) {
		String loginmethod = loginmethod(settings);
		try {
			return post("fetchcomment", "newslink", newslink, "imei", imei, "type", type,
					"uid", uid(settings, loginmethod), "loginmethod", loginmethod, "withvote", withvote);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean dingcomment(String hashkey, String newslink, SharedPreferences settings, String imei) {
		String loginmethod = loginmethod(settings);
		return ask("dingcomment", "hashkey", hashkey, "newslink", newslink, "uid", uid(settings, loginmethod),
				"loginmethod", loginmethod, "imei", imei);
	}

	/** type is "ding" or "cai". */
	public static boolean dingcai(String newslink, String imei, String type) {
		return ask("dingcai", "newslink", newslink, "imei", imei, "type", type);
	}

	public static JSONArray getnotification(boolean islogin, String uid, String loginmethod, String imei,
			boolean markread) throws Exception {
		return list("getnotification", "islogin", islogin, "uid", uid, "loginmethod", loginmethod, "imei", imei,
				"markread", markread);
	}

	public static boolean comment(String newslink, String newstitle, String newstxt, String[] pics, String content,
			int actiontype, String target, SharedPreferences settings, String imei) {
		String loginmethod = loginmethod(settings);
		StringBuilder joined = new StringBuilder();
		for (int i = 0; pics != null && i < pics.length; i++)
			joined.append(i > 0 ? "##" : "").append(pics[i]);
		return ask("comment", "newslink", newslink, "newstitle", newstitle, "newstxt", newstxt,
				"pics", joined.toString(), "content", content, "actiontype", actiontype, "target", target,
				"uid", uid(settings, loginmethod), "loginmethod", loginmethod, "imei", imei);
	}

	public static JSONArray fetchnews(String imei) throws Exception {
		return list("fetchnews", "imei", imei);
	}

	public static JSONArray fetchstarnews(String starname, String imei) throws Exception {
		return list("fetchstarnews", "starname", starname, "imei", imei);
	}

	public static JSONArray fetchrank() throws Exception {
		return list("fetchrank");
	}

	public static JSONArray fetchstarlst() throws Exception {
		return list("fetchstarlst");
	}

	public static JSONArray fetchproduct() throws Exception {
		return list("fetchproduct");
	}
}
