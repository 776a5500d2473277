/*
 * Holds one ranked star's name, keywords and picture entries parsed from JSON, where pics arrives
 * as one string joined by "##".
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarRank {
	public String starname;
	public String keywords;
	public String[] pics;

	public StarRank(String starname, String keywords, String[] pics) {
		this.starname = starname;
		this.keywords = keywords;
		this.pics = pics;
	}

	public StarRank(JSONObject object) {
		try {
			this.starname = object.getString("name");
			this.keywords = object.getString("keywords");
			// E.g. "a##b" gives {"a","b"}; a missing key stops parsing and leaves the later fields
			// null.
			this.pics = object.getString("pics").split("##");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<StarRank> fromJson(JSONArray jsonObjects) {
		ArrayList<StarRank> starslst = new ArrayList<StarRank>();
		try {			
			System.out.println(jsonObjects.length());
			for (int i = 0; i < jsonObjects.length(); i++) {
				starslst.add(new StarRank(jsonObjects.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null instead of a partial list if reading any array element fails, while bad
			// fields inside an element only leave that item incomplete.
			return null;
		}
		return starslst;

	}
}
