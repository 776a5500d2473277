/*
 * Holds one user of a follow/fan list and builds lists of them from JSON arrays; SocialAdapter
 * reads these fields and flips isfollow after a follow request succeeds.
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialItem {
	     public String uid;
	     public String loginmethod; //which weibo platform this follow/fan belongs to
	     public Boolean isfollow;
	     public Boolean isfan;
	     public String screenname;
	     public String profilepic;
	     public String status;
	 
	     public SocialItem(String uid, String loginmethod, Boolean isfollow, String screenname, String profilepic, String status, Boolean isfan) {
	         this.uid = uid;
	         this.loginmethod = loginmethod;
	         this.isfollow = isfollow;
	         this.screenname = screenname;
	         this.profilepic = profilepic;
	         this.status = status;
	         this.isfan = isfan;
	     }
	     
	     /**
	      * Reads the fields in order. On a missing or mistyped key the exception is printed, and
	      * the fields not yet read stay null: a missing "isfan" leaves isfan, screenname,
	      * profilepic and status null.
	      */
	     public SocialItem(JSONObject object){
	         try {
	             this.uid = object.getString("uid");
	             this.loginmethod = object.getString("loginmethod");
	             this.isfollow = object.getBoolean("isfollow");
	             this.isfan = object.getBoolean("isfan");
	             this.screenname = object.getString("screenname");
	             this.profilepic = object.getString("profilepic");
	             this.status = object.getString("status");
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
	     }
	  
	     /**
	      * Builds one item per array element. If an element is not a JSON object, or the array is
	      * null, the whole result becomes null rather than a partial list, so callers must check
	      * for null.
	      */
	     public static ArrayList<SocialItem> fromJson(JSONArray jsonObjects) {
	         ArrayList<SocialItem> socialitems = new ArrayList<SocialItem>();
	         try {
	             for (int i = 0; i < jsonObjects.length(); i++)
	        	 {
	                 socialitems.add(new SocialItem(jsonObjects.getJSONObject(i)));
	        	 }
	         } catch (Exception e) {
	             e.printStackTrace();
	             socialitems = null;
	         }
	         return socialitems;
	     }
}
