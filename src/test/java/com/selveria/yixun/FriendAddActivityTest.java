/*
 * Tests FriendAddActivity's search: search types into the filter box and taps search,
 * searchAndWait also waits for the progress bar to go, and name and toast read the results. 20006
 * is logged in before each test; counts include the two extra rows the list adds, which is why
 * result 0 is read at adapter position 1.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Friend search; data.json reserves 20006 as the searcher and 20010 (Lucy李) as a match. */
@RunWith(RobolectricTestRunner.class)
public class FriendAddActivityTest {
	private Activity a;
	private AutoListView lstv;

	@Before
	public void setUp() {
		TestServer.use();
		TestServer.login(RuntimeEnvironment.getApplication(), "20006");
	}

	private void search(String query) {
		((TextView) a.findViewById(R.id.filter_edit)).setText(query);
		a.findViewById(R.id.search).performClick();
	}

	private void searchAndWait(String query) {
		search(query);
		TestServer.waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	private String name(int row) {
		View v = lstv.getAdapter().getView(row + 1, null, lstv);
		return ((TextView) v.findViewById(R.id.ScreenName)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.textToShow)).getText().toString();
	}

	@Test
	public void searchFromFriendPageFindsEachMatchIgnoringCase() {
		// The way there: the add button on the friends' activity page.
		Intent fi = new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class);
		fi.putExtra("uid", "20006").putExtra("loginmethod", Utils.RENREN).putExtra("isown", false);
		Activity friend = Robolectric.buildActivity(FriendActivity.class, fi).setup().get();
		friend.findViewById(R.id.friendadd).performClick();
		// The intent the add button started is used as is, so the search screen gets exactly the
		// extras FriendActivity passes.
		Intent intent = shadowOf(friend).getNextStartedActivity();
		a = Robolectric.buildActivity(FriendAddActivity.class, intent).setup().get();
		lstv = (AutoListView) a.findViewById(R.id.lstv);

		// Mixed case still finds Lucy李, so matching ignores case.
		searchAndWait("lUCY");
		assertEquals(View.VISIBLE, lstv.getVisibility());
		assertEquals(1 + 2, lstv.getCount());
		assertEquals("Lucy李", name(0));
		// 小 is in 易讯小编 and 王小花.
		searchAndWait("小");
		assertEquals(2 + 2, lstv.getCount());
		assertEquals("易讯小编 王小花", name(0) + " " + name(1));
	}

	@Test
	public void notFoundToastsAndEmptyQuerySendsNothing() throws Exception {
		a = Robolectric.buildActivity(FriendAddActivity.class).setup().get();
		lstv = (AutoListView) a.findViewById(R.id.lstv);
		searchAndWait("不存在的名字");
		assertEquals(a.getString(R.string.notfoundfriend), toast());
		// With no match the list is hidden rather than shown empty.
		assertEquals(View.INVISIBLE, lstv.getVisibility());

		// Clears the not-found toast so the null check below sees only what the empty search might
		// show.
		ShadowToast.reset();
		String host = JsonReader.severHost;
		JsonReader.severHost = "http://127.0.0.1:1";
		try {
			// A request would now end in the server-failure toast.
			search("");
			// Gives any background request half a second to fail and post its toast before the
			// looper runs.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(toast());
			assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
			// A real query now shows serverfail, so the empty one would have shown it too had it
			// been sent.
			searchAndWait("x");
			assertEquals(a.getString(R.string.serverfail), toast());
		} finally {
			JsonReader.severHost = host;
		}
	}
}
