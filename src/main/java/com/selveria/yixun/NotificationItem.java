/*
 * Models one notification whose type decides which fields are filled. Follow notifications carry
 * the sender's login method, uid, screen name and picture; reply and zan notifications add the
 * related NewsItem and CommentItem; system notifications carry only content. An item is built
 * either from explicit values or from one server JSON object, and getnumofnewnotification counts
 * the unread entries in a list.
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationItem{

	 public int type;
	 
	 public String notificationtime;
	 
	 public Boolean isread;
	 
	 public String hostscreenname;
	 
	 public String hostpic;
	 
	 public String fromuid;
	 
	 public String fromloginmethod;
	 
	 public NewsItem newsitem;
	 
	 public CommentItem commentitem;
	 
	 public String content;

	  
	 
	 
	 

	 public NotificationItem(int type,String notificationtime,Boolean isread,String hostscreenname,String hostpic,String fromuid,String fromloginmethod,NewsItem newsitem,CommentItem commentitem,String content) {
		 
		 this.type = type;
		 this.notificationtime=notificationtime;
		 this.isread=isread;
		 // Arguments that do not belong to the given type are ignored and their fields stay null.
		 // The product type and any unknown type set only type, time and isread.
		 if(type==Utils.NOTIFICATION_FOLLOW)
		 {

			 
			 this.fromloginmethod= fromloginmethod;
			 this.fromuid= fromuid;
			 this.hostscreenname= hostscreenname;
			 this.hostpic= hostpic;
			 
		 }
		 else if(type==Utils.NOTIFICATION_REPLY)
		 {

			 this.newsitem=newsitem;
			 this.commentitem=commentitem;
			 
			 this.fromloginmethod= fromloginmethod;
			 this.fromuid= fromuid;
			 this.hostscreenname= hostscreenname;
			 this.hostpic= hostpic;
			 
		 }
		 else if(type==Utils.NOTIFICATION_ZAN)
		 {
			
			 
			 this.newsitem=newsitem;
			 this.commentitem=commentitem;
			 
			 this.fromloginmethod= fromloginmethod;
			 this.fromuid= fromuid;
			 this.hostscreenname= hostscreenname;
			 this.hostpic= hostpic;
		 }
		 else if(type==Utils.NOTIFICATION_SYSTEM)
		 {

			 this.content=content;
		 }
		 else if(type==Utils.NOTIFICATION_PRODUCT)
		 {
			 
			 //not implemented yet.
		 }
		 

		}
	 
	 public static int getnumofnewnotification(ArrayList<NotificationItem> lst)
	 {
		 
		 int res=0;
		 for(int i=0;i<lst.size();i++)
		 {
			 // Compares the unboxed Boolean, so an item whose isread is null throws a
			 // NullPointerException instead of being counted.
			 if(lst.get(i).isread==false) res+=1;
		 }
		 
		 return res;
	 }
	 
	 
	 public NotificationItem(JSONObject object){
		  try {
			  // type is read first because it selects which keys are required. The first missing
			  // key prints the exception and leaves the remaining fields null.
			  this.type = object.getInt("type");
			  this.notificationtime=object.getString("notificationtime");
			  this.isread=object.getBoolean("isread");

			  if(type==Utils.NOTIFICATION_FOLLOW)
			  {

				  this.fromloginmethod= object.getString("fromloginmethod");
				  this.fromuid= object.getString("fromuid");
				  this.hostscreenname= object.getString("hostscreenname");
				  this.hostpic= object.getString("hostpic");
				  
				  
			  }
			  else if(type==Utils.NOTIFICATION_REPLY)
			  {
				 
				  // NewsItem swallows its own parse errors, so a missing key inside newsitem still
				  // lets the fields below be read; a missing newsitem key itself stops parsing
				  // here.
				  this.newsitem= new NewsItem(object.getJSONObject("newsitem"));
				  this.commentitem=new CommentItem(object.getJSONObject("commentitem"));
				  
				  this.fromloginmethod= object.getString("fromloginmethod");
				  this.fromuid= object.getString("fromuid");
				  this.hostscreenname= object.getString("hostscreenname");
				  this.hostpic= object.getString("hostpic");
				  
			  }
			  else if(type==Utils.NOTIFICATION_ZAN)
			  {
				 
				  this.newsitem= new NewsItem(object.getJSONObject("newsitem"));
				  this.commentitem=new CommentItem(object.getJSONObject("commentitem"));

				  this.fromloginmethod= object.getString("fromloginmethod");
				  this.fromuid= object.getString("fromuid"); 
				  this.hostscreenname= object.getString("hostscreenname");
				  this.hostpic= object.getString("hostpic");
			  }
			  else if(type==Utils.NOTIFICATION_SYSTEM)
			  {

				  this.content=object.getString("content");
			  }
			  else if(type==Utils.NOTIFICATION_PRODUCT)
			  {
				  //not implemented yet.
			  }
		    } catch(Exception e)
		    {
		    	 e.printStackTrace();
		    }
	 }

		public static ArrayList<NotificationItem> fromJson(JSONArray jsonObjects) {
		    ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
		    try {

		      for (int i = 0; i < jsonObjects.length(); i++) {

		    	  notifications.add(new  NotificationItem(jsonObjects.getJSONObject(i)));
		      }
		    } catch (Exception e) {
		      e.printStackTrace();
		      return null;
		    }
		    return notifications;
		  }

}
