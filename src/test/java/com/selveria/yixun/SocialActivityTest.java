/*
 * Drives the follow/fan list activity against the test server, with Renren logins written straight
 * into shared preferences. start() opens the activity and waits until its progress bar leaves
 * view; row() then finds rows by screen name. tapUntil() taps a row's follow button and polls
 * until its label changes, and follows() cross-checks what the server stored through fetchfollow.
 * The fields a and lstv hold the activity last started, so every helper acts on that one. Each
 * test that follows someone unfollows them again before it ends.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Follows and fans; data.json reserves 20003 (follows 20007, fan 20006) for them. */
@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {
	/**
	 * Reassigned by every start() call, which also resets lstv to that activity's list.
	 */
	private Activity a;
	private AutoListView lstv;

	@Before
	public void setUp() {
		TestServer.use();
	}

	private void start(Intent intent) {
		a = Robolectric.buildActivity(SocialActivity.class, intent).setup().get();
		lstv = (AutoListView) a.findViewById(R.id.lstv);
		// Loading finishes off the main thread; waitFor idles the main looper until the progress
		// bar is no longer visible and fails after 15 s.
		TestServer.waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	private void start(String uid, int tabnum) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class);
		// tabnum picks the opening tab: 0 opens follows (as the profile header sends) and 1 opens
		// fans.
		intent.putExtra("uid", uid).putExtra("loginmethod", Utils.RENREN).putExtra("tabnum", tabnum);
		start(intent);
	}

	private void tab(int id) {
		a.findViewById(id).performClick();
		// The list reappears once the newly chosen tab's data is shown, so waiting on it keeps row
		// reads from seeing the old tab.
		TestServer.waitFor(() -> lstv.getVisibility() == View.VISIBLE);
	}

	/** The row showing the user with this screen name. */
	private View row(String name) {
		// Positions 0 and count - 1 are skipped as the header and footer rows, which is also why
		// the counts below are asserted as users + 2.
		for (int i = 1; i < lstv.getCount() - 1; i++) {
			View row = lstv.getAdapter().getView(i, null, lstv);
			if (text(row, R.id.ScreenName).equals(name))
				return row;
		}
		// A missing name fails the test instead of returning null.
		throw new AssertionError(name + " not listed");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a row's button and waits until it shows the given text. */
	private void tapUntil(View row, int textid) {
		final TextView b = (TextView) row.findViewById(R.id.followbutton);
		b.performClick();
		// The label changes only after the request's reply is handled, so the test polls for the
		// new text rather than asserting right after the click.
		TestServer.waitFor(() -> b.getText().toString().equals(a.getString(textid)));
	}

	private static String follows(String uid, SharedPreferences settings) throws Exception {
		// Reads the server directly rather than through the activity, so assertions see what was
		// actually stored.
		JSONArray lst = JsonReader.fetchfollow(uid, Utils.RENREN, settings);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lst.length(); i++)
			s.append(lst.getJSONObject(i).getString("uid")).append(' ');
		// Uids are joined by single spaces in the server's order; for example, two follows give
		// "20006 20007", and none gives an empty string.
		return s.toString().trim();
	}

	@Test
	public void ownListsFromProfileHeaderFollowAndUnfollowAFan() throws Exception {
		SharedPreferences settings = TestServer.login(RuntimeEnvironment.getApplication(), "20003");
		// The way there: the follows count in the personal page's header.
		Intent fi = new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class);
		fi.putExtra("uid", "20003").putExtra("loginmethod", Utils.RENREN).putExtra("isown", true);
		Activity friend = Robolectric.buildActivity(FriendActivity.class, fi).setup().get();
		final AutoListView flstv = (AutoListView) friend.findViewById(R.id.lstv);
		TestServer.waitFor(() -> flstv.getVisibility() == View.VISIBLE);
		// Row 1 is the first row after the list header; tapping its follows area must start
		// SocialActivity.
		flstv.getAdapter().getView(1, null, flstv).findViewById(R.id.followlayout).performClick();
		// The started intent is passed to start() below, so the activity opens exactly as the
		// header opened it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SocialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("tabnum", -1));

		start(intent);
		assertEquals(a.getString(R.string.myfriend), text(a.getWindow().getDecorView(), R.id.title));
		assertEquals("1", text(a.getWindow().getDecorView(), R.id.follownum));
		assertEquals("1", text(a.getWindow().getDecorView(), R.id.fannum));
		// One follow plus the header and footer rows.
		assertEquals(1 + 2, lstv.getCount());
		assertEquals(a.getString(R.string.cancelfollow), text(row("周子墨"), R.id.followbutton));

		tab(R.id.fanlayout);
		assertEquals(1 + 2, lstv.getCount());
		View fan = row("吴天");
		assertEquals(a.getString(R.string.follow), text(fan, R.id.followbutton));
		// Following a fan turns the label into the mutual-follow text and raises the follows count
		// from 1 to 2.
		tapUntil(fan, R.string.bidirectfollow);
		assertEquals("2", text(a.getWindow().getDecorView(), R.id.follownum));
		assertEquals("20006 20007", follows("20003", settings));
		// A change makes the next tab refetch.
		tab(R.id.followlayout);
		assertEquals(2 + 2, lstv.getCount());
		// Unfollowing here brings the server list back to its starting value, leaving the account
		// as the test found it.
		tapUntil(row("吴天"), R.string.follow);
		assertEquals("1", text(a.getWindow().getDecorView(), R.id.follownum));
		assertEquals("20007", follows("20003", settings));
	}

	@Test
	public void othersListHidesOwnButtonAndKeepsCountsOnFollow() {
		TestServer.login(RuntimeEnvironment.getApplication(), "20003");
		// Logged in as 20003 but opening another user's fans tab, so the title uses the other-user
		// wording.
		start("20007", 1);
		assertEquals(a.getString(R.string.hisfriend), text(a.getWindow().getDecorView(), R.id.title));
		// This row's follow button must be gone altogether, not just relabelled.
		assertEquals(View.GONE, row("王小花").findViewById(R.id.followbutton).getVisibility());
		View other = row("赵一鸣");
		tapUntil(other, R.string.cancelfollow);
		assertEquals("2", text(a.getWindow().getDecorView(), R.id.follownum));
		// The second tap undoes the follow, so the server ends as it began.
		tapUntil(other, R.string.follow);
	}

	@Test
	public void followWhenLoggedOutAsksForLoginThenFollowsAsTheNewUser() {
		// No login is stored, so the follow tap below must be refused.
		start("20003", 0);
		row("周子墨").findViewById(R.id.followbutton).performClick();
		assertEquals(a.getString(R.string.followneedlogin),
				text(ShadowToast.getLatestToast().getView(), R.id.textToShow));
		// The login screen is started for a result with REQUEST_LOGIN, which is how the result
		// delivered below is routed back.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(Utils.REQUEST_LOGIN, login.requestCode);

		// The new login is stored before the result arrives, so the stored user is the new one
		// when the activity handles LOG_IN_SUCCEED.
		TestServer.login(RuntimeEnvironment.getApplication(), "29903");
		shadowOf(a).receiveResult(login.intent, Utils.LOG_IN_SUCCEED, null);
		// Waits for the list again, so the reload the result triggers has finished before rows are
		// read.
		TestServer.waitFor(() -> lstv.getVisibility() == View.VISIBLE);
		View row = row("周子墨");
		tapUntil(row, R.string.cancelfollow);
		tapUntil(row, R.string.follow);
	}

	@Test
	public void emptyTabAndUnreachableServerToast() throws Exception {
		// Account 20006 has no fans, so the fans tab shows a toast and leaves the list invisible.
		start("20006", 1);
		assertEquals(a.getString(R.string.nofans), text(ShadowToast.getLatestToast().getView(), R.id.textToShow));
		assertEquals(View.INVISIBLE, lstv.getVisibility());
		// The other tab's count still shows: 20006 follows 20003 at least.
		String follows = follows("20006", a.getSharedPreferences(Utils.PREFS_NAME, 0));
		// Counts the space-separated uids (for example, "20003" gives 1) and expects the header to
		// show that number even though the list is empty.
		assertEquals(String.valueOf(follows.split(" ").length), text(a.getWindow().getDecorView(), R.id.follownum));
		String host = JsonReader.severHost;
		// Port 1 on the loopback address normally has no listener, so every fetch fails; the
		// finally block restores the host for later tests.
		JsonReader.severHost = "http://127.0.0.1:1";
		try {
			start("20003", 0);
		} finally {
			JsonReader.severHost = host;
		}
		// The toast comes from the second activity, the one a now points to.
		assertEquals(a.getString(R.string.serverfail), text(ShadowToast.getLatestToast().getView(), R.id.textToShow));
		assertEquals(View.INVISIBLE, lstv.getVisibility());
	}
}
