package com.selveria.yixun;

/**
 * A star in the follow list: the name, its sort letter (A-Z or #) and its pinyin.
 */
public class SortModel {

	private String name;
	private String sortLetters;
	private String selling;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getSelling() {
		return selling;
	}

	public void setSelling(String selling) {
		this.selling = selling;
	}
}
