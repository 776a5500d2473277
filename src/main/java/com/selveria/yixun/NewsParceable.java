/*
 * Carries news entries across Android Parcels, mirroring NewsItem's fields plus a nested list of
 * further entries in arraynews. getparcelarraylist and NewsItem.fromparcelarraylist convert lists
 * in each direction. CREATOR rebuilds an instance through readFromParcel, which must read the
 * fields in exactly the order writeToParcel writes them.
 */
package com.selveria.yixun;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NewsParceable implements Parcelable {
	
	
	 public String newslink;

	 public String newstitle;
	 
	 public String newstxt;
	 
	 public String newstime;

	 public String site;
	 
	 public String[] pics;
	 
	 public int zannum;
	 
	 
	 public int commentnum;
	 
	 /**
	  * Starts empty and is not filled by the NewsItem conversion, so it is written as an empty
	  * list unless callers add to it; readFromParcel appends to it.
	  */
	 public ArrayList<NewsParceable> arraynews=new ArrayList<NewsParceable>();
	

	@Override
	public int describeContents() {
		// No file descriptors are written; a set CONTENTS_FILE_DESCRIPTOR bit gets the bundle
		// refused.
		return 0;
	}

	
	public NewsParceable(Parcel in){        
        readFromParcel(in);
    }  
	 
	 public NewsParceable(NewsItem newsitem) {
		 this.newslink=newsitem.newslink;
		 this.newstitle=newsitem.newstitle;
		 this.newstxt=newsitem.newstxt;
		 this.newstime=newsitem.newstime;
		 this.site=newsitem.site;
		 this.pics=newsitem.pics;
		 this.zannum=newsitem.zannum;
		 this.commentnum=newsitem.commentnum;
	 }
	
	public static ArrayList<NewsParceable> getparcelarraylist(ArrayList<NewsItem> newsitems)
	{
		 ArrayList<NewsParceable> arraynews = new ArrayList<NewsParceable>();
		 for(int i=0;i<newsitems.size();i++)
			 arraynews.add(new NewsParceable(newsitems.get(i)));
		 
		 return arraynews;

	}
	
	/**
	 * The order is strings, then both ints, then pics, then the nested list. Changing it here
	 * without the same change in readFromParcel misaligns every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(newslink);
		dest.writeString(newstitle);
		dest.writeString(newstxt);
		dest.writeString(newstime);
		dest.writeString(site);
		dest.writeInt(zannum);
		dest.writeInt(commentnum);
		dest.writeStringArray(pics);
		dest.writeTypedList(arraynews);
	}
	
	public void readFromParcel(Parcel in){
		newslink=in.readString();
		newstitle=in.readString();
		newstxt=in.readString();
		newstime=in.readString();
		site=in.readString();
		zannum=in.readInt();
		commentnum=in.readInt();
		pics=in.createStringArray();
		in.readTypedList(arraynews, CREATOR);

	}
	
	
	public static final Creator<NewsParceable> CREATOR = new Creator<NewsParceable>() {

		@Override
		public NewsParceable createFromParcel(Parcel in) {
			return new NewsParceable(in);
		}

		@Override
		public NewsParceable[] newArray(int size) {
			return new NewsParceable[size];
		}
		
	};
	

}
