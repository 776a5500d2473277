/*
 * Gathers the app's shared constants: message, request and result codes, preference keys,
 * view-type numbers, user-agent strings and URLs built from the server host. It also holds a few
 * static helpers: a device id, a connectivity check, a timestamp, and number formatting for counts
 * and prices. The only stored state is the one preference entry that getIMEI may write.
 */
package com.selveria.yixun;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Constants and small helpers shared by every screen. Static only.
 */
public class Utils {

	// SDK levels
	public static final int FROYO = 8;
	public static final int GINGERBREAD = 9;
	public static final int JELLY_BEAN = 16;
	public static final int KitKat = 19;

	// Times (ms) and limits
	public static final int welcometime = 2000;
	// Image downloads are cancelled after 10 s.
	public static final int timeout = 10000;
	/**
	 * 60000 ms is one minute.
	 */
	public static final long UPDATE_GAP = 60000;
	public static final int CACHE_LIMIT = 50;
	public static final int LIST_TASK_LIMIT = 20;
	public static final int IMAGE_MAX_SIZE = 480;
	public static final int LARGE_IMAGE_MAX_SIZE = 1600;
	/**
	 * ShareActivity applies this cap to the share text for every target, not only Sina Weibo.
	 */
	public static final int SINAMaxLENGTH = 140;

	// View types; each group lies in 0..getViewTypeCount()-1 of its adapter.
	public static final int PROD = 0;
	public static final int PROD_TICKET = 1;
	public static final int NO_PIC_NEWS = 0;
	public static final int PIC_NEWS = 1;
	public static final int FREIND_PAGE_PROFILE = 0;
	public static final int FRIEND_PAGE_COMMENT_ITEM = 1;
	public static final int FRIEND_PAGE_COMMENT_ITEM_NOPIC = 2;
	// The server sends the first five as a notification's type.
	public static final int NOTIFICATION_FOLLOW = 0;
	public static final int NOTIFICATION_REPLY = 1;
	public static final int NOTIFICATION_ZAN = 2;
	public static final int NOTIFICATION_SYSTEM = 3;
	public static final int NOTIFICATION_PRODUCT = 4;
	public static final int NOTIFICATION_REPLY_NOPIC = 5;
	public static final int NOTIFICATION_ZAN_NOPIC = 6;

	// Message, request and result codes: all different, none 0, -1 or 1 (RESULT_CANCELED,
	// RESULT_OK, RESULT_FIRST_USER).
	public static final int FOLLOW_SUCCESS = 101;
	public static final int FOLLOW_FAIL = 102;
	public static final int FETCH_SUCCEED = 103;
	public static final int FETCH_FAIL = 104;
	/**
	 * ShareActivity's handler reacts to these three codes: SHARE_EXCEED starts login again, the
	 * other two show a toast, and success also closes the screen.
	 */
	public static final int SHARE_SUCCEED = 105;
	public static final int SHARE_FAIL = 106;
	public static final int SHARE_EXCEED = 107;
	public static final int PIC_DOWNLOAD_SUCCEED = 108;
	public static final int PIC_DOWNLOAD_FAIL = 109;
	public static final int COMMENT_SUCCEED = 110;
	public static final int COMMENT_FAIL = 111;
	public static final int COMMENT_CANCEL = 112;
	public static final int LOG_IN_SUCCEED = 113;
	/**
	 * Request code used by ShareActivity's login() when it starts LoginActivity.
	 */
	public static final int REQUEST_LOGIN = 114;
	public static final int REQUEST_COMMENT = 115;
	public static final int REQUEST_REPLY = 116;
	public static final int REQUEST_SHARE = 117;
	public static final int SHARETOSMS = 118;
	public static final int ACTION_COMMENT = 119;
	public static final int ACTION_REPLY = 120;
	public static final int NEW_COMMENT = 121;
	public static final int FULL_COMMENT = 122;

	// Preference and extra keys
	public static final String PREFS_NAME = "yixun_prefs";
	public static final String ISLOGIN = "islogin";
	public static final String LOG_IN_MET = "loginmethod";
	public static final String SINA_UID = "sina_uid";
	public static final String TENCENTWEIBO_UID = "tencentweibo_uid";
	public static final String renren_UID = "renren_uid";
	public static final String RENREN_TOKEN = "renren_token";
	public static final String RENREN_EXPIRETIME = "renren_expiretime";
	public static final String renren_authtime = "renren_authtime";
	public static final String RENRENLOGIN = "renrenlogin";
	public static final String SCREEN_NAME = "screen_name";
	public static final String PROFILE_PIC = "profile_pic";
	public static final String STATUS = "status";
	public static final String NUM_FRIEND_ACT = "num_friend_act";
	public static final String NUM_NOTIFICATION = "num_notification";
	public static final String SHARE_TO = "shareto";
	/**
	 * Private, so only getIMEI reads or writes this entry.
	 */
	private static final String DEVICE_ID = "deviceid";

	// Login methods
	public static final String SINAWEIBO = "sinaweibo";
	public static final String TENCENTWEIBO = "tencentweibo";
	/**
	 * These values are also what the SHARE_TO extra carries into ShareActivity.
	 */
	public static final String RENREN = "renren";

	public static final String UserAgentStr = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 "
			+ "(KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";
	public static final String mobileUAStr = "Mozilla/5.0 (Linux; U; Android 4.1.2; zh-cn; GT-I9300 "
			+ "Build/JZO54K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	// Read as plain fields by the callers, so they hold the server address Utils was loaded with.
	public static String logourl = JsonReader.severHost + "/pic/logo.png";
	public static String appdownloadlink = JsonReader.severHost + "/app";
	public static String def_pic_male = JsonReader.severHost + "/pic/def_male.png";

	/**
	 * The device's id: ANDROID_ID, or else a random id made once and kept in the preferences
	 * (the phone's IMEI needs READ_PHONE_STATE).
	 */
	public static String getIMEI(Context context) {
		// ANDROID_ID is used whenever it is present and not empty; only otherwise is the stored id
		// used.
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The lock on Utils.class makes read, create and write one step, so two threads that get
		// here together end up with the same stored id.
		synchronized (Utils.class) {
			id = settings.getString(DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit() writes at once and synchronously, so the id is saved before the lock is
				// released.
				settings.edit().putString(DEVICE_ID, id).commit();
			}
		}
		return id;
	}

	public static boolean checkconn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static String getCurrentTime() {
		// Locale.US keeps the digits ASCII in any device language; the device's default time zone
		// is used.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** 9999 stays "9999"; 12345 gives "1.2万". */
	public static String num2str(int num) {
		// Numbers under 10000, negatives included, come back unchanged. Above that there is one
		// decimal, so 99999 gives "10.0万".
		if (num < 10000)
			return Integer.toString(num);
		return String.format(Locale.US, "%.1f万", num / 10000.0);
	}

	/** 1234 fen gives "12.34元". */
	public static String fen2yuan(Long fen) {
		// valueOf(fen, 2) reads the long as hundredths, so the digits stay exact: 5 gives 0.05元
		// and -150 gives -1.50元. A null fen throws when it is unboxed.
		return BigDecimal.valueOf(fen, 2).toPlainString() + "元";
	}
}
