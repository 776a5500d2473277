/*
 * Builds the rows of a follow/fan list, each showing a user's avatar, screen name, status and a
 * follow button. An avatar is looked up first in an in-memory map, then in PictureDatabase, and
 * otherwise downloaded by DownloadImageTask, which squares it and stores it in both. The image
 * view's tag holds the avatar's key, so a recycled row ignores a download meant for another item.
 * Follow and unfollow requests run on worker threads and report back through followhandler on the
 * main thread, which redraws the button. A successful request also sends INC_FOLLOW or DEC_FOLLOW
 * to the handler passed in by the host, and the flag followbuttonpress allows only one request at
 * a time across all rows.
 */
package com.selveria.yixun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialAdapter extends ArrayAdapter<SocialItem> {

	private Context ConText; //current context 
	private Activity origAct; //hosting activity
	private PictureDatabase pdb;
	/**
	 * Placeholder avatar shown in every row until a cached or downloaded picture replaces it.
	 */
	private Bitmap smalldefhead;
	
	public static final int FOLLOWTAB = 0;
	public static final int FANTAB = 1;
	
	/**
	 * Values of what sent to updatehandler: INC_FOLLOW after a successful follow and DEC_FOLLOW
	 * after a successful unfollow.
	 */
	public static int INC_FOLLOW = 0;
	public static int DEC_FOLLOW = 1;
	 
	/**
	 * Screen width in pixels, read once in the constructor; the avatar and plus-icon sizes are
	 * fractions of it.
	 */
	private int width;
	
	/**
	 * Avatar side as a fraction of screen width: on a 1080-pixel-wide screen, 0.1 gives 108-pixel
	 * avatars.
	 */
	private static float widthcoff = 0.1f;
	
	/**
	 * Avatar bitmaps keyed by "SMALLHEAD" plus the picture URL; puttocache empties the whole map
	 * once it grows past Utils.CACHE_LIMIT.
	 */
	private HashMap<String, Bitmap> imgcache = new HashMap<String, Bitmap>();
	
	/**
	 * Static, so every adapter shares it; set true after each successful follow change and not
	 * reset in this class, which leaves reading and clearing it to other code.
	 */
	public static Boolean statechange = false;
	
	private Handler updatehandler;
	private Toast toast;
	/**
	 * True while a follow or unfollow request is in flight; the click listener sets it and
	 * followhandler clears it when the result arrives, so taps on any row are ignored in between.
	 */
	private Boolean followbuttonpress = false;
	
	private Drawable plusimg;
	/**
	 * Plus-icon side as a fraction of width: 1080 * 0.05 gives a 54-pixel icon.
	 */
	private float pluswidthcoff = 0.05f;
	
	/**
	 * Identity of the current user, read from preferences in the constructor; it is sent with
	 * follow requests and lets getView hide the button on the user's own row. Both stay "null"
	 * when no recognised login method is stored.
	 */
	private String requestloginmethod = "null"; //the user & loginmethod who requests this page
	private String requestuid = "null";
	
	private SharedPreferences settings;
	
	private static class ViewHolder 
	{
		RoundedImageView ProfilePic;
		TextView ScreenName;
		TextView Status;
		Button followbutton;
	}
	
	public SocialAdapter(Context context, ArrayList<SocialItem> socialitems, Activity origAct, 
			Bitmap smalldefhead, Handler updatehandler){
		super(context, R.layout.social_listitem, socialitems);
		this.ConText=context;
		this.origAct = origAct;
		this.pdb = PictureDatabase.getInstance(context);
		this.smalldefhead = smalldefhead;
		this.updatehandler = updatehandler;
		// A single toast is reused for every message; each caller swaps in a freshly inflated view
		// before showing it.
		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
		
        // The plus icon gets explicit bounds because setCompoundDrawables, used for unfollowed
        // buttons, draws a drawable only within bounds already set.
        plusimg = new BitmapDrawable(ConText.getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ConText.getResources(), R.drawable.plus), 
        		(int)(width*pluswidthcoff),
				(int)(width*pluswidthcoff), false));
	plusimg.setBounds(0, 0, (int)(width*pluswidthcoff), (int)(width*pluswidthcoff));
	
	settings = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
	    requestloginmethod = settings.getString(Utils.LOG_IN_MET, "null"); 	
	// Picks the preference key for the uid that matches the stored login method; an unknown or
	// missing method leaves requestuid as "null".
	if (requestloginmethod.equals(Utils.SINAWEIBO))
		requestuid = settings.getString(Utils.SINA_UID, "null");
	else if (requestloginmethod.equals(Utils.TENCENTWEIBO))
		requestuid = settings.getString(Utils.TENCENTWEIBO_UID, "null");	
	else if (requestloginmethod.equals(Utils.RENREN))
		requestuid = settings.getString(Utils.renren_UID, "null");	
		
	}
  
	
	/**
	 * Receives the message each DownloadImageTask posts with a Utils.timeout delay and cancels
	 * that task, interrupting it if it is still running; a task that has already finished is
	 * unaffected.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timehandler=new Handler() {
        public void handleMessage(Message msg) {
        	DownloadImageTask temptask = (DownloadImageTask) msg.obj;
        	System.out.println("!!!!kill the sync task as 10s");
        	temptask.cancel(true); 
        }
	};
	
	/**
	 * Gets the outcome of a follow or unfollow worker thread on the main thread, where the button
	 * may be changed. It first frees followbuttonpress. On FOLLOW_SUCCESS it restyles the button
	 * from the isfollow and isfan values in the bundle. Otherwise it shows a server-failure toast
	 * when Utils.checkconn reports a connection, and a network-failure toast when it does not.
	 */
	@SuppressLint("HandlerLeak")
	private Handler followhandler=new Handler() {
        public void handleMessage(Message msg) {
        	
        	followbuttonpress = false;
            Button tmpbutton = (Button)msg.obj;
            if (msg.what == Utils.FOLLOW_SUCCESS) {
            	Bundle b = msg.getData();
            	Boolean isfollow = b.getBoolean("isfollow");
        		Boolean isfan = b.getBoolean("isfan");
        		
        		if (isfollow) {
        			tmpbutton.setBackgroundResource(R.drawable.cancelfollowbutton);
        			tmpbutton.setCompoundDrawablesWithIntrinsicBounds(0,  0, 0, 0);
        					
        			// A followed user who also follows back gets the mutual label instead of the
        			// cancel label.
        			if (!isfan) 
        				tmpbutton.setText(R.string.cancelfollow);
        			else 
        				tmpbutton.setText(R.string.bidirectfollow);
        		} else {
        			tmpbutton.setBackgroundResource(R.drawable.followbutton);
        			tmpbutton.setText(R.string.follow);
        			tmpbutton.setCompoundDrawables(plusimg, null, null, null);
        		}
        		statechange = true;
            }
            else if (Utils.checkconn(ConText)) {
            	LayoutInflater inflater = origAct.getLayoutInflater();
        		View layout = inflater.inflate(R.layout.mytoast,
        				(ViewGroup) origAct.findViewById(R.id.mytoast));
        		TextView textToShow = (TextView) layout.findViewById(R.id.textToShow);
        		textToShow.setText(R.string.serverfail);
        		toast.setView(layout);
				toast.show();
            }
            else {
            	LayoutInflater inflater = origAct.getLayoutInflater();
        		View layout = inflater.inflate(R.layout.mytoast,
        				(ViewGroup) origAct.findViewById(R.id.mytoast));
        		TextView textToShow = (TextView) layout.findViewById(R.id.textToShow);
        		textToShow.setText(R.string.networkfail);
        		toast.setView(layout);
				toast.show();
            }
        }
	};
	
	/**
	 * Binds one row, reusing the ViewHolder stored in a recycled view's tag. Listeners are set
	 * again on every call because a recycled row shows a new item, and each listener captures this
	 * position's socialitem.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		  
		// Get the data item for this position
		final SocialItem socialitem = getItem(position);
		
		// Cache and database key for this item's avatar; the plain URL is what gets downloaded,
		// and DownloadImageTask rebuilds the same key from it.
		final String smalltargetpicurl = "SMALLHEAD"+socialitem.profilepic;
		final String targetpicurl = socialitem.profilepic;
		ViewHolder viewHolder; 

		   if (convertView == null) 
		   {
		    	viewHolder = new ViewHolder();
			    convertView = LayoutInflater.from(getContext()).inflate(R.layout.social_listitem, parent, false);
			    viewHolder.ScreenName = (TextView) convertView.findViewById(R.id.ScreenName);
			    viewHolder.Status = (TextView) convertView.findViewById(R.id.Status);
			    viewHolder.ProfilePic = (RoundedImageView) convertView.findViewById(R.id.ProfilePic);
			    viewHolder.followbutton = (Button) convertView.findViewById(R.id.followbutton);
			    convertView.setTag(viewHolder);
		   } else {
		    // view already defined, retrieve view holder
		    viewHolder = (ViewHolder) convertView.getTag();
		   }
			if (convertView.getTag() != null) {
			if (convertView.getTag().equals(viewHolder) ) {
		   
		    //clicking the avatar opens this user's page
			   viewHolder.ProfilePic.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putString("uid", socialitem.uid);
						b.putString("loginmethod", socialitem.loginmethod);
						b.putBoolean("isown", true);
        				Intent intent = new Intent();
        				intent.setClass(origAct, FriendActivity.class);
        				intent.putExtras(b);
        				origAct.startActivity(intent);
        				origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
						
					}
			   });
			   
			    //******************set profilepic
		    
			   viewHolder.ProfilePic.setImageBitmap(smalldefhead);
			   // Tagging the image view with the key marks which item now owns it;
			   // DownloadImageTask sets its result only while the tag still matches, so a late
			   // download for a recycled row is dropped.
			   viewHolder.ProfilePic.setTag(smalltargetpicurl);
		   
			   // Memory-cache hit: the stored bitmap is rescaled to the avatar size each time it
			   // is shown.
			   if (imgcache.containsKey(smalltargetpicurl) && 	viewHolder.ProfilePic.getTag() != null
					                                           && viewHolder.ProfilePic.getTag().equals(smalltargetpicurl) ) {
			       viewHolder.ProfilePic.setImageBitmap(Bitmap.createScaledBitmap(imgcache.get(smalltargetpicurl), (int)(widthcoff*width), (int)(widthcoff*width), false));
			       System.out.println("fetch from map " +smalltargetpicurl);
			   }
			else if (!imgcache.containsKey(smalltargetpicurl) && pdb.select(smalltargetpicurl) != null &&
					                                          viewHolder.ProfilePic.getTag() != null &&  	   
					                                          viewHolder.ProfilePic.getTag().equals(smalltargetpicurl) ) {
				// Database hit: the bitmap is shown and copied into the memory cache, so later
				// binds of this key take the memory branch.
				viewHolder.ProfilePic.setImageBitmap(
								pdb.select(smalltargetpicurl));
			puttocache(smalltargetpicurl, pdb.select(smalltargetpicurl));
			System.out.println("get pic from db "+smalltargetpicurl);
			} else {
			System.out.println("download from internet " +smalltargetpicurl);
			// Not found in either cache: the download runs in the background, and the placeholder
			// stays until onPostExecute replaces it.
			new DownloadImageTask(viewHolder.ProfilePic).execute(targetpicurl);
		    }

		
			   //*************set nick name
		    viewHolder.ScreenName.getPaint().setFakeBoldText(true); 
		    viewHolder.ScreenName.setText(socialitem.screenname);
		    viewHolder.ScreenName.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("uid", socialitem.uid);
					b.putString("loginmethod", socialitem.loginmethod);
					b.putBoolean("isown", true);
                    Intent intent = new Intent();
                    intent.setClass(origAct, FriendActivity.class);
                    intent.putExtras(b);
                    origAct.startActivity(intent);
                    origAct.overridePendingTransition(R.anim.in_from_right, R.anim.stay);
					
				}
		   });
		    
			  
			   //******************set status
		    viewHolder.Status.setText(socialitem.status);
		    
			   //******************set follow button
			   if (requestloginmethod.equalsIgnoreCase(socialitem.loginmethod) && requestuid.equalsIgnoreCase(socialitem.uid)) {
				    // The current user's own row gets no follow button; both uid and login method
				    // are compared ignoring case.
				    viewHolder.followbutton.setVisibility(View.GONE);
			   } else {
			   // Captured by the worker threads and sent back as msg.obj, so followhandler
			   // restyles this row's button.
			   final Button tmpbutton = viewHolder.followbutton;
			   // a recycled row may have had the button hidden
			   viewHolder.followbutton.setVisibility(View.VISIBLE);
						
			   // The button's first look comes from the item's flags; followhandler applies the
			   // same three states after a request.
			   if (socialitem.isfollow) {
				      
				     viewHolder.followbutton.setBackgroundResource(R.drawable.cancelfollowbutton);
				    
					 if (!socialitem.isfan) 
						 viewHolder.followbutton.setText(R.string.cancelfollow);
					 else 
						 viewHolder.followbutton.setText(R.string.bidirectfollow);
					 	
					 viewHolder.followbutton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				 } else {
					 viewHolder.followbutton.setBackgroundResource(R.drawable.followbutton);
					 viewHolder.followbutton.setText(R.string.follow);
					 viewHolder.followbutton.setCompoundDrawables(plusimg, null, null, null);
				 }
			   
			   viewHolder.followbutton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						  // When not logged in, a toast is shown and LoginActivity is opened for a
						  // result with Utils.REQUEST_LOGIN; no request is sent.
						  if (!settings.getBoolean(Utils.ISLOGIN, false)) {
							  
							  	LayoutInflater inflater = origAct.getLayoutInflater();
			            		View layout = inflater.inflate(R.layout.mytoast,
			            				(ViewGroup) origAct.findViewById(R.id.mytoast));
			            		TextView textToShow = (TextView) layout.findViewById(R.id.textToShow);
			            		textToShow.setText(R.string.followneedlogin);
			            		toast.setView(layout);
								toast.show();
								Intent intent = new Intent();
                                intent.setClass(ConText, LoginActivity.class);
                                origAct.startActivityForResult(intent, Utils.REQUEST_LOGIN);
        				        origAct.overridePendingTransition(R.anim.in_from_buttom, R.anim.stay);
								
						  } else if (!followbuttonpress) {
						  // Set before the thread starts, so a second tap anywhere is ignored
						  // until followhandler clears the flag.
						  followbuttonpress = true;
						  // The item's current flag chooses between follow and unfollow. The
						  // worker flips the flag only when the server call returns true, so after
						  // a failure the next tap repeats the same action.
						  if (!socialitem.isfollow) {
								Thread t1 = new Thread(new Runnable(){
									@Override
									public void run() {
										// The message is sent in finally, so followhandler runs
										// even after an exception and releases followbuttonpress.
										Message msg = followhandler.obtainMessage();
										msg.obj = tmpbutton;
										try {
											if (JsonReader.followuser(socialitem.uid, socialitem.loginmethod, requestuid, requestloginmethod)) 
											{
												
												// The item is updated on the worker thread before
												// the message is posted; the bundle carries the new
												// state to followhandler.
												socialitem.isfollow = true;
												Bundle b = new Bundle();
												b.putBoolean("isfollow", socialitem.isfollow);
												b.putBoolean("isfan", socialitem.isfan);
												msg.setData(b);
												msg.what = Utils.FOLLOW_SUCCESS;
												
												//update follownum & fannum
												Message updatemsg = updatehandler.obtainMessage();
									        	// Lets the host adjust its follow count; sent only
									        	// on success.
									        	updatemsg.what = INC_FOLLOW;
									        	updatehandler.sendMessage(updatemsg);
												
											} else msg.what = Utils.FOLLOW_FAIL;
										} catch (Exception e) {
											e.printStackTrace();
											msg.what = Utils.FOLLOW_FAIL;
										} finally {
											followhandler.sendMessage(msg);
										}
									}
								});
								t1.start();
								
								
							}
							else {
								Thread t1 = new Thread(new Runnable(){
									@Override
									public void run() {
										Message msg = followhandler.obtainMessage();
										msg.obj = tmpbutton;
										try {
											
											// Unfollow path: it calls unfollowuser and sends
											// DEC_FOLLOW on success.
											if (JsonReader.unfollowuser(socialitem.uid, socialitem.loginmethod, requestuid, requestloginmethod)) 
											{
												socialitem.isfollow = false;
												Bundle b = new Bundle();
												b.putBoolean("isfollow", socialitem.isfollow);
												b.putBoolean("isfan", socialitem.isfan);
												msg.setData(b);
												msg.what = Utils.FOLLOW_SUCCESS;
												
												//update follownum & fannum
												Message updatemsg = updatehandler.obtainMessage();
									        	updatemsg.what = DEC_FOLLOW;
									        	updatehandler.sendMessage(updatemsg);
												
											} else msg.what = Utils.FOLLOW_FAIL;
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											followhandler.sendMessage(msg);
										}
									}
								});
								t1.start();
							}
						  
						 
				    }
				   }
			   });
		    }
		  
		  
		    
			} else {
				convertView = null;
			}
			} else {
				convertView = null;
			}
		   return convertView;
		 }
	
	/**
	 * Adds a bitmap to the memory cache, first clearing the whole map once it holds more than
	 * Utils.CACHE_LIMIT entries. With a limit of 50, the 52nd put finds 51 entries, clears them
	 * and leaves one. Any exception also empties the map.
	 */
	private void puttocache(String picurl, Bitmap img) {
		try {
			if (imgcache.size() > Utils.CACHE_LIMIT)
                imgcache.clear();
		    imgcache.put(picurl, img);
		} catch (Exception e) {
			e.printStackTrace();
			imgcache.clear();
		}
	}
	
	/**
	 * Downloads one avatar for a given image view, cuts it to a square and stores it in the memory
	 * cache and in PictureDatabase.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			
			// Schedules timehandler to cancel this task once Utils.timeout milliseconds have
			// passed.
			Message msg = timehandler.obtainMessage();
		    msg.obj = this;
		    timehandler.sendMessageDelayed(msg, Utils.timeout);
			
			// The key is rebuilt from the URL the same way getView built it, so the tag comparison
			// in onPostExecute can match.
			url = urls[0];
			smallheadurl = "SMALLHEAD"+url; //cache key of the small head picture
			return ImageUtils.downloadimg(url, Utils.IMAGE_MAX_SIZE);
		}

		@Override
		protected void onCancelled(Bitmap oldresult) {
			if (oldresult != null)
				oldresult.recycle();
		}
		
		 @Override
		 protected void onPostExecute(Bitmap oldresult) {
			  try {
				if (oldresult != null) {
					System.out.println("finish downloading " +smallheadurl);
					// Cuts the download to an avatar-sized square; the full download is recycled
					// in finally, so only the square bitmap is kept.
					Bitmap result = ImageUtils.rect2squr(oldresult, (int)(widthcoff*width));
					//update image in list item
					if (result != null)
					if (bmImage.getTag() != null && bmImage.getTag().equals(smallheadurl) ) {
					     bmImage.setImageBitmap(result);			
					     puttocache(smallheadurl, result);
					     // Storing it under the same key lets getView find it in the database
					     // after the memory cache is cleared.
					     pdb.insert(result, smallheadurl);
					}
				}
			  } catch (Exception e) {
				  e.printStackTrace();
			  } finally {
			    if (oldresult != null)
				oldresult.recycle();
			  }
			 
		 }
		 
		 /**
		  * Set in doInBackground and read in onPostExecute.
		  */
		 String smallheadurl;
		 String url;
		 RoundedImageView bmImage;
		 
		 public DownloadImageTask(RoundedImageView bmImage) {
		     this.bmImage = bmImage;
		 }
		 
	 }
	}
