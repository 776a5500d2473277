/*
 * Holds one comment as public fields that CommentAdapter reads and changes in place, such as the
 * like count and the liked flag. It is built either field by field or from a JSON object, and
 * fromJson turns a JSON array into a list in array order.
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentItem {
	public String hashkey;
	public String content;
	public String screenname;
	public String profilepic;
	public String commenttime;
	public int zan;
	public Boolean yizan;
	public String uid;
	public String loginmethod;
	public CommentItem(String hashkey,String content,String screenname,String profilepic,String commenttime,int zan,Boolean yizan,String uid,String loginmethod) {
             this.hashkey=hashkey;
             this.content = content;
             this.screenname = screenname;
             this.profilepic = profilepic;
             this.commenttime=commenttime;
             this.zan=zan;
             this.yizan=yizan;
             this.uid=uid;
             this.loginmethod=loginmethod;
	}
	
	// Build the comment information from json data
	public CommentItem(JSONObject object){
		try {
			this.hashkey=object.getString("hashkey");
			this.content=object.getString("content");
			this.screenname = object.getString("screenname");
            this.profilepic = object.getString("profilepic");
            this.commenttime = object.getString("commenttime");
            this.zan=object.getInt("zan");
            this.yizan=object.getBoolean("yizan");
            this.uid = object.getString("uid");
            this.loginmethod = object.getString("loginmethod");
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
	
	// Factory method to convert an array of JSON objects into a list of objects
	public static ArrayList<CommentItem> fromJson(JSONArray jsonObjects) {
		try{
			ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
			for (int i = 0; i < jsonObjects.length(); i++) {
				comments.add(new CommentItem(jsonObjects.getJSONObject(i)));
			}
			return comments;
		}catch (Exception e) {
			e.printStackTrace();
		}  
		return null;
	}
}
