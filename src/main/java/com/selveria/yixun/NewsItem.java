/*
 * Holds one news entry as plain public fields and builds it from explicit values, from a
 * NewsParceable, or from a server JSON object. The static helpers turn a JSONArray, or a list of
 * NewsParceable, into a list of entries. Every conversion copies field by field, so the pics array
 * is shared by reference with its source.
 */
package com.selveria.yixun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsItem{
	
 public String newslink;

 public String newstitle;
 
 public String newstxt;
 
 public String newstime;

 public String site;
 
 public String[] pics;
 
 public int zannum;
 
 
 public int commentnum;
 

 


 public NewsItem(String newslink,String newstitle,String newstxt,String newstime,String site,String[] pics,int zannum,int commentnum
			) {
	 this.newslink=newslink;
	 this.newstitle=newstitle;
	 this.newstxt=newstxt;
	 this.newstime=newstime;
	 this.site=site;
	 this.pics=pics;
	 this.zannum=zannum;
	 this.commentnum=commentnum;
	
	}
 public NewsItem(NewsParceable newsitem) {
	 this.newslink=newsitem.newslink;
	 this.newstitle=newsitem.newstitle;
	 this.newstxt=newsitem.newstxt;
	 this.newstime=newsitem.newstime;
	 this.site=newsitem.site;
	 this.pics=newsitem.pics;
	 this.zannum=newsitem.zannum;
	 this.commentnum=newsitem.commentnum;

	}
 
 
 /**
  * Keys are read in order and reading stops at the first missing or mistyped one; the exception is
  * printed and the later fields keep their defaults of null or 0. pics arrives as one string split
  * on "##", so "a.jpg##b.jpg" gives two entries.
  */
 public NewsItem(JSONObject object){
	  try {
		newslink = object.getString("newslink");
		newstitle = object.getString("newstitle");
		newstxt =object.getString("newstxt");
		newstime=object.getString("newstime");
		site=object.getString("site");
		pics=object.getString("pics").split("##");
		commentnum=object.getInt("commentnum");
		zannum=object.getInt("zannum");
	    } catch(Exception e)
	    {
	    	 e.printStackTrace();
	    }
 }
 
	public static ArrayList<NewsItem> fromJson(JSONArray jsonObjects) {
	    ArrayList<NewsItem> news = new ArrayList<NewsItem>();
	    try {

	      for (int i = 0; i < jsonObjects.length(); i++) {

	        news.add(new NewsItem(jsonObjects.getJSONObject(i)));
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	      return null;
	    }
	    return news;
	  }
	
	
	public static ArrayList<NewsItem> fromparcelarraylist(ArrayList<NewsParceable> parcelnews)
	{
		 ArrayList<NewsItem> arraynews = new ArrayList<NewsItem>();
		 for(int i=0;i<parcelnews.size();i++)
			 arraynews.add(new NewsItem(parcelnews.get(i)));
		 
		 return arraynews;

	}



	
}
