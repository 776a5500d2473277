package com.selveria.yixun;

import java.util.Comparator;

/**
 * Orders the follow list by sort letter with "#" last, then by pinyin.
 */
public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		boolean other1 = o1.getSortLetters().equals("#");
		boolean other2 = o2.getSortLetters().equals("#");
		if (other1 != other2)
			return other1 ? 1 : -1;
		int res = o1.getSortLetters().compareTo(o2.getSortLetters());
		if (res != 0)
			return res;
		return o1.getSelling().compareToIgnoreCase(o2.getSelling());
	}
}
