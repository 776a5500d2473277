/*
 * Holds one entry of the friend page, either a user profile or a comment on a news item, chosen by
 * a type code. Only the fields of that kind are set, and the rest keep Java defaults (null or 0).
 * Items are built through the long constructor or from a JSON object, and fromJson turns a JSON
 * array into a list of them.
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendItem {
	public String content,commenttime,screenname,profilepic,status,uid,loginmethod,hashkey;
	public int zan,numfans,numfollows,type;
	public Boolean yizan,isfollow;
	public NewsItem newsitem;
	public FriendItem(String  inhashkey,String incontent, String inscreenname, String inprofilepic,String incommenttime, int inzan,Boolean inyizan,int innumfans,int innumfollows, NewsItem innewsitem,String instatus,String inuid,String inloginmethod,Boolean inisfollow,int intype){
		// The type argument picks which fields are copied; a value matching neither code leaves
		// every field at its default. Only the JSON constructor stores type.
		if(intype==Utils.FREIND_PAGE_PROFILE){
			screenname=inscreenname;
			profilepic=inprofilepic;
			numfans=innumfans;
			numfollows=innumfollows;
			status=instatus;
			uid=inuid;
			loginmethod=inloginmethod;
		}
		else if(intype==Utils.FRIEND_PAGE_COMMENT_ITEM){
			hashkey=inhashkey;
			content=incontent;
			commenttime=incommenttime;
			zan=inzan;
			yizan=inyizan;
			screenname=inscreenname;
			profilepic=inprofilepic;
			newsitem=innewsitem;
			uid=inuid;
			loginmethod=inloginmethod;
			isfollow=inisfollow;
		}	
	}
	public FriendItem(JSONObject jsonObject){	
		try {	
			// A missing key or wrong value type throws and is caught below, leaving the item with
			// only the fields read before the failure. isfollow is read only for profiles.
			type=jsonObject.getInt("type");	
			if(type==Utils.FRIEND_PAGE_COMMENT_ITEM){
				hashkey = jsonObject.getString("hashkey");
				content = jsonObject.getString("content");
				screenname = jsonObject.getString("screenname");
				profilepic = jsonObject.getString("profilepic");
				commenttime = jsonObject.getString("commenttime");
				zan=jsonObject.getInt("zan");
				yizan=jsonObject.getBoolean("yizan");
				newsitem=new NewsItem(jsonObject.getJSONObject("newsitem"));
				uid=jsonObject.getString("uid");
				loginmethod=jsonObject.getString("loginmethod");
			}
			else if(type==Utils.FREIND_PAGE_PROFILE){
				screenname = jsonObject.getString("screenname");
				profilepic = jsonObject.getString("profilepic");
				numfans=jsonObject.getInt("numfans");
				numfollows=jsonObject.getInt("numfollows");
				status=jsonObject.getString("status");
				uid=jsonObject.getString("uid");
				loginmethod=jsonObject.getString("loginmethod");
				isfollow=jsonObject.getBoolean("isfollow");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static ArrayList<FriendItem> fromJson(JSONArray jsonObjects) {
		ArrayList<FriendItem> frienditems = new ArrayList<FriendItem>();
		try {
			// Per-item errors are caught inside the constructor, so the list becomes null only
			// when an element is not a JSON object; an empty array gives an empty list.
			for (int i = 0; i < jsonObjects.length(); i++) {
				frienditems.add(new FriendItem(jsonObjects.getJSONObject(i)));
			}
		} catch (Exception e) {
				e.printStackTrace();
				frienditems=null;
		} 
		return frienditems;
	}
}
