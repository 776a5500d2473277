/*
 * Drives FeedbackActivity under Robolectric: each test builds a fresh activity after
 * TestServer.use, fills the content box and taps send through send, then reads the newest toast
 * through toastText or checks whether the screen is finishing. Results of a real send are awaited
 * with TestServer.waitFor, while a refused empty send is checked after running the main looper.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	private FeedbackActivity a;

	@Before
	public void setUp() {
		TestServer.use();
		a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
	}

	private void send(String text) {
		((EditText) a.findViewById(R.id.content)).setText(text);
		a.findViewById(R.id.sendbutton).performClick();
	}

	/**
	 * Reads the text of the latest toast from its custom layout; it throws when no toast has been
	 * shown, so call it only where one is expected.
	 */
	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow))
				.getText().toString();
	}

	@Test
	public void sentTextReachesServerAndCloses() {
		send("新闻更新很快，希望多一些电影资讯");
		TestServer.waitFor(() -> a.isFinishing());
		assertEquals(a.getString(R.string.sendsucceed), toastText());
	}

	@Test
	public void emptyTextIsNotSentAndServerDownKeepsScreen() throws Exception {
		send("");
		assertFalse(a.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);
		// Runs everything posted to the main looper, so a toast from the empty send would already
		// exist before the null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());

		int port;
		// Binding port 0 gets a free port from the system, and closing the socket at once leaves
		// nothing listening there, so the send below cannot reach a server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		JsonReader.severHost = "http://127.0.0.1:" + port;
		send("服务器关了");
		TestServer.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.serverfail), toastText());
		assertFalse(a.isFinishing());
		assertEquals("服务器关了", ((EditText) a.findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void rightFlingCloses() {
		long t = SystemClock.uptimeMillis();
		// A swipe to the right: down at x 20, moves to 100, 180 and 260 ten milliseconds apart, up
		// at 280 after 40 ms, 260 pixels in all along y 200.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
		for (int i = 1; i <= 3; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20 + 80 * i, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 280, 200, 0));
		assertTrue(a.isFinishing());
	}
}
