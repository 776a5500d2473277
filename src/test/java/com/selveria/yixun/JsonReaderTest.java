package com.selveria.yixun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the screens rely on when the server cannot be reached (nothing listens on port 1). */
@RunWith(RobolectricTestRunner.class)
public class JsonReaderTest {
	private String host;

	@Before
	public void serverDown() {
		host = JsonReader.severHost;
		JsonReader.severHost = "http://127.0.0.1:1";
	}

	@After
	public void restore() {
		JsonReader.severHost = host;
	}

	@Test
	public void callsOnBareThreadsAnswerFalseOrNullAndRunonopenReportsFetchFail() {
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20001");
		assertFalse(JsonReader.followuser("20007", Utils.RENREN, "20001", Utils.RENREN));
		assertFalse(JsonReader.comment("http://x/news/a03", "t", "x", null, "c", Utils.ACTION_COMMENT, null,
				settings, "dev"));
		assertNull(JsonReader.fetchcomment("http://x/news/a03", "dev", Utils.NEW_COMMENT, settings, true));
		Handler handler = new Handler(Looper.getMainLooper());
		assertFalse(JsonReader.runonopen(settings, handler, "dev"));
		assertTrue(handler.hasMessages(Utils.FETCH_FAIL));
	}

	@Test(expected = Exception.class)
	public void listCallsThrow() throws Exception {
		JsonReader.fetchnews("dev");
	}
}
