/*
 * Holds one product's fields, filled either positionally (as ProductDataBase does when reading
 * rows) or from a JSON object whose keys match the field names. fromJson maps a JSON array to a
 * list of these, one item per element, in array order.
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItem {

	public String productlink;
	public String smallpic;
	public String bigpic;
	public String title;
	public String itemid;
	public Long price;
	public int level;
	public Long salenum;
	public String site;
	public int type; 
	public String description;

	/**
	 * itemid comes after site here, not after title as in the field order, so callers must pass
	 * arguments in this order.
	 */
	public ProductItem(String productlink, String smallpic, String bigpic,
			String title, Long price, int level, Long salenum, String site, String itemid, int type, String description) {
		this.productlink = productlink;
		this.smallpic = smallpic;
		this.bigpic = bigpic;
		this.title = title;

		this.price = price;
		this.level = level;
		this.salenum = salenum;
		this.site = site;
		this.itemid = itemid;
		this.type = type;
		this.description = description;
	}
	
	// Constructor to convert JSON object into a Java class instance
	public ProductItem(JSONObject object){
		// Fields are read in order, so a missing or mistyped key stops at that point. The later
		// fields keep their defaults: null for the String and Long fields, 0 for level and type.
		// The object is still created and only the stack trace is printed.
		try {
			this.productlink = object.getString("productlink");
			this.smallpic = object.getString("smallpic");
			this.bigpic = object.getString("bigpic");
			this.title = object.getString("title");
			this.price = object.getLong("price");
			this.level = object.getInt("level");
			this.salenum = object.getLong("salenum");
			this.site = object.getString("site");
			this.itemid = object.getString("itemid");
			this.type = object.getInt("type");
			this.description = object.getString("description");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Factory method to convert an array of JSON objects into a list of objects
	public static ArrayList<ProductItem> fromJson(JSONArray jsonObjects) {
		// Because the per-object constructor swallows its own errors, the list becomes null only
		// when fetching an element fails, for example when an element is not a JSON object.
		// Callers must therefore handle a null result.
		ArrayList<ProductItem> products = new ArrayList<ProductItem>();
		try {
			for (int i = 0; i < jsonObjects.length(); i++) {
				products.add(new ProductItem(jsonObjects.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			products = null;
		}
		return products;
	}

}
