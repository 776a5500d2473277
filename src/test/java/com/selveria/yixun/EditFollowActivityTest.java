/*
 * Robolectric tests for EditFollowActivity. setUp refills FollowDataBase with thirty stars built
 * the way the app builds them. Each test then starts the screen and reads its ListView. The tests
 * check pinyin order and letter headers, the SideBar jump, the search filter and its clear icon,
 * the followed-only toggle, and follow and unfollow taps whose result is read back from the
 * database.
 */
package com.selveria.yixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditFollowActivityTest {
	// Ten of the server's stars (stubs/data.json) plus local fillers, so the list is longer than the
	// screen.
	private static final String[] STARS = { "李思雨", "王俊熙", "陈可欣", "林一凡", "Vivian", "张晨曦",
			"刘子涵", "周若岚", "2moro组合", "何婉清" };
	private FollowDataBase fdb;

	/**
	 * Clears the database so the list holds exactly 30 entries: the 10 names plus Yoyo10 to
	 * Yoyo29.
	 */
	@Before
	public void setUp() {
		TestServer.use();
		fdb = FollowDataBase.getInstance(RuntimeEnvironment.getApplication());
		fdb.clear();
		List<SortModel> lst = new ArrayList<SortModel>();
		for (String name : STARS)
			lst.add(model(name));
		for (int i = 10; i < 30; i++)
			lst.add(model("Yoyo" + i));
		fdb.batchinsert(lst);
	}

	/** A star's row as the app makes it (FollowDataBase.togglestate): pinyin, A-Z or #. */
	private static SortModel model(String name) {
		SortModel m = new SortModel();
		m.setName(name);
		m.setSelling(CharacterParser.getInstance().getSelling(name));
		// The first pinyin letter, upper-cased; anything outside A-Z, such as a leading digit,
		// goes under #.
		String letter = m.getSelling().substring(0, 1).toUpperCase(Locale.US);
		m.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
		return m;
	}

	private EditFollowActivity start() {
		EditFollowActivity a = Robolectric.buildActivity(EditFollowActivity.class).setup().get();
		// Idling the main looper lets posted loading work finish before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Names in adapter order, which reflects any active filter.
	 */
	private static List<String> names(ListView lv) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			res.add(((SortModel) lv.getAdapter().getItem(i)).getName());
		return res;
	}

	@Test
	public void listsInPinyinOrderWithLetterHeadersAndSideBarJumps() {
		EditFollowActivity a = start();
		ListView lv = (ListView) a.findViewById(R.id.country_lvcountry);
		List<String> names = names(lv);
		// The C, H and L names come first, and the Yoyo names under Y follow the W name.
		assertEquals(Arrays.asList("陈可欣", "何婉清", "林一凡", "李思雨", "刘子涵", "Vivian", "王俊熙",
				"Yoyo10"), names.subList(0, 8));
		assertEquals(Arrays.asList("张晨曦", "周若岚", "2moro组合"), names.subList(27, 30));
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < names.size(); i++) {
			TextView catalog = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.catalog);
			if (catalog.getVisibility() == View.VISIBLE)
				headers.add(catalog.getText().toString());
		}
		// A header shows only on the first row of each letter, so each of the eight letters
		// appears once.
		assertEquals(Arrays.asList("C", "H", "L", "V", "W", "Y", "Z", "#"), headers);

		// W is the 23rd of the 27 letters.
		SideBar bar = (SideBar) a.findViewById(R.id.sidrbar);
		TextView dialog = (TextView) a.findViewById(R.id.dialog);
		// 22.5 rows down is the middle of row 22, so SideBar's truncation cannot land on a
		// neighbouring row.
		float y = bar.getHeight() * 22.5f / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("W", dialog.getText().toString());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// The W row is at position 6, after the C, H, three L and V rows.
		assertEquals(6, lv.getFirstVisiblePosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
		// Lifting the finger hides the dialog.
		assertFalse(dialog.getVisibility() == View.VISIBLE);
	}

	@Test
	public void latinNameSortsByItsLettersWhateverTheirCase() {
		// Both are M names, so they fall between the last L row and the V row, the pinyin one
		// first.
		fdb.batchinsert(Arrays.asList(model("Mike"), model("马可")));
		ListView lv = (ListView) start().findViewById(R.id.country_lvcountry);
		assertEquals(Arrays.asList("刘子涵", "马可", "Mike", "Vivian"), names(lv).subList(4, 8));
	}

	@Test
	public void filterMatchesNameOrPinyinStartAndClearIconResets() {
		EditFollowActivity a = start();
		ListView lv = (ListView) a.findViewById(R.id.country_lvcountry);
		ClearEditText edit = (ClearEditText) a.findViewById(R.id.filter_edit);
		// Matches the three names whose pinyin begins with li.
		edit.setText("li");
		assertEquals(Arrays.asList("林一凡", "李思雨", "刘子涵"), names(lv));
		// Chinese text matches within the name itself.
		edit.setText("可欣");
		assertEquals(Arrays.asList("陈可欣"), names(lv));
		// This string lies inside a pinyin but not at its start, so nothing matches.
		edit.setText("siyu");
		assertEquals(0, lv.getAdapter().getCount());

		// Taps just inside the right padding edge, which the test expects to hit the clear icon.
		// The field empties and all 30 rows return.
		float x = edit.getWidth() - edit.getPaddingRight() - 2;
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals("", edit.getText().toString());
		assertEquals(30, lv.getAdapter().getCount());
	}

	@Test
	public void followedOnlyButtonSwitchesLists() {
		// Two stars are marked followed before the screen starts; the followed-only list keeps
		// pinyin order.
		fdb.batchtogglestate(new HashSet<String>(Arrays.asList("周若岚", "陈可欣")), new HashSet<String>());
		EditFollowActivity a = start();
		ListView lv = (ListView) a.findViewById(R.id.country_lvcountry);
		Button filter = (Button) a.findViewById(R.id.filterbutton);
		filter.performClick();
		assertEquals(Arrays.asList("陈可欣", "周若岚"), names(lv));
		// While the list is filtered, the button label reads allfollowed.
		assertEquals(a.getString(R.string.allfollowed), filter.getText().toString());
		filter.performClick();
		assertEquals(30, lv.getAdapter().getCount());
	}

	@Test
	public void followAndUnfollowTapsReachTheServer() {
		EditFollowActivity a = start();
		ListView lv = (ListView) a.findViewById(R.id.country_lvcountry);
		// 李思雨 is the fourth row.
		View row = lv.getChildAt(3 - lv.getFirstVisiblePosition());
		final Button button = (Button) row.findViewById(R.id.followbutton);
		// The button's tag carries the star's name.
		assertEquals("李思雨", button.getTag());
		assertEquals(a.getString(R.string.follow), button.getText().toString());
		button.performClick();
		// Scrolled so the row shows 刘子涵 before the reply: the tap still follows 李思雨.
		lv.getAdapter().getView(4, row, lv);
		// Waits for the server reply to reach the database.
		TestServer.waitFor(() -> fdb.checkfollow("李思雨"));
		assertFalse(fdb.checkfollow("刘子涵"));
		// The reply does not relabel the recycled button, which now shows a row that is not
		// followed.
		assertEquals(a.getString(R.string.follow), button.getText().toString());
		// Rebinding position 3 reads the new state and shows cancelfollow.
		lv.getAdapter().getView(3, row, lv);
		assertEquals(a.getString(R.string.cancelfollow), button.getText().toString());
		button.performClick();
		TestServer.waitFor(() -> !fdb.checkfollow("李思雨"));
		assertEquals(a.getString(R.string.follow), button.getText().toString());
		// After the unfollow no star is followed.
		assertTrue(fdb.selectfollow().isEmpty());
	}
}
