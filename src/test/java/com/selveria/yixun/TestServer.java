package com.selveria.yixun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: points the app at the stubs/ server that stubs/with-servers.sh started
 * (YIXUN_SERVER), logs a data.json user in, and waits for the app's background threads.
 */
final class TestServer {
	private TestServer() {
	}

	static void use() {
		String s = System.getenv("YIXUN_SERVER");
		if (s != null)
			JsonReader.severHost = s;
	}

	/** Stores a Renren login the way RenrenAuth leaves it. */
	static SharedPreferences login(Context context, String uid) {
		SharedPreferences settings = context.getSharedPreferences(Utils.PREFS_NAME, 0);
		settings.edit().putBoolean(Utils.ISLOGIN, true).putString(Utils.LOG_IN_MET, Utils.RENREN)
				.putString(Utils.renren_UID, uid).commit();
		return settings;
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
