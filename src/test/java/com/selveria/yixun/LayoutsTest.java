package com.selveria.yixun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout the first commit names inflates, lays out, and holds each view its code looks up,
 * of the class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	// layout: id Class, ... as the activities and adapters look them up.
	private static final String[] LOOKUPS = {
		"activity_bookmark: lstv AutoListView, productlstv AutoListView, lstlayout RelativeLayout, back TextView, newslayout RelativeLayout, commercelayout RelativeLayout, newspic ImageView, news TextView, commercepic ImageView, commerce TextView",
		"activity_editfollow: country_lvcountry ListView, rootLinearLayout LinearLayout, filterbutton Button, back ImageView, sidrbar SideBar, dialog TextView, filter_edit ClearEditText",
		"activity_feedback: main_linearlayout LinearLayout, progress_bar RelativeLayout, sendbutton TextView, cancelbutton TextView, content EditText, title TextView, lengthcount TextView",
		"activity_friend: lstlayout RelativeLayout, title TextView, progress_bar RelativeLayout, cancelbutton TextView, lstv AutoListView, friendadd ImageView",
		"activity_friendadd: lstv AutoListView, lstlayout RelativeLayout, back TextView, progress_bar RelativeLayout, title TextView, search ImageView, filter_edit ClearEditText",
		"activity_image: downloadbutton ImageView, imageview ImageView",
		"activity_notification: progress_bar RelativeLayout, lstlayout RelativeLayout, cancelbutton TextView, lstv AutoListView",
		"activity_social: lstv AutoListView, lstlayout RelativeLayout, back TextView, progress_bar RelativeLayout, fanlayout RelativeLayout, followlayout RelativeLayout, fannum TextView, follownum TextView, fantxt TextView, followtxt TextView, title TextView",
		"activity_start: splash_holder RelativeLayout",
		"activity_view_comment: progress_bar RelativeLayout, shafalayout RelativeLayout, commentbutton Button, lstv AutoListView, back TextView, shafapic ImageView",
		"comment_listitem: ScreenName TextView, CommentTime TextView, Content TextView, ProfilePic RoundedImageView, zan Button, reply Button",
		"editfollowitem: title TextView, catalog TextView, followbutton Button",
		"friend_comment_listitem: NewsTitle TextView, NewsPics ImageView, NewsLayout LinearLayout, ScreenName TextView, CommentTime TextView, Content TextView, ProfilePic RoundedImageView, zan Button, reply Button",
		"friend_comment_listitem_nopic: NewsTitle TextView, NewsLayout LinearLayout, ScreenName TextView, CommentTime TextView, Content TextView, ProfilePic RoundedImageView, zan Button, reply Button",
		"friend_profile_listitem: HostProfilePic RoundedImageView, profilelayout RelativeLayout, HostScreenName TextView, HostStatus TextView, follownum TextView, fannum TextView, followbutton Button, followlayout RelativeLayout, fanlayout RelativeLayout",
		"my_listitem: NewsTitle TextView, NewsTxt TextView, NewsTime TextView, NewsSite TextView, zannum TextView, commentnum TextView, NewsPics ImageView, MyListItem LinearLayout",
		"my_listitem_no_pic: NewsTitle TextView, NewsTxtNopic TextView, NewsTime TextView, NewsSite TextView, zannum TextView, commentnum TextView, MyListItem LinearLayout",
		"mytoast: mytoast ViewGroup, textToShow TextView",
		"news_webview: scrollview ScrollView, back ImageView, home ImageView, main_relLay LinearLayout, sharebuttonlayout RelativeLayout, num_comment TextView, web_url_input EditText, progressBar ProgressBar, zhuanfa Button, sharetotencentweibo Button, sharetorenren Button, sharetosina Button, sharetosms Button, sharetoqq Button, sharetoqzone Button, sharetowechat Button, sharetofriendcircle Button, writecomments Button, repinglayout RelativeLayout, shoucang Button",
		"notifiyfollow_listitem: ProfilePic RoundedImageView, ScreenName TextView, EventTime TextView",
		"notifiyreply_listitem: ProfilePic RoundedImageView, ScreenName TextView, EventTime TextView, FreeText TextView, Content TextView, zan Button, reply Button, NewsTitle TextView, NewsPics ImageView, NewsLayout LinearLayout",
		"notifiyreply_listitem_nopic: ProfilePic RoundedImageView, ScreenName TextView, EventTime TextView, FreeText TextView, Content TextView, zan Button, reply Button, NewsTitle TextView, NewsLayout LinearLayout",
		"notifiysystem: ProfilePic ImageView, ScreenName TextView, EventTime TextView, Content TextView",
		"orig_webview: back ImageView, wholepage RelativeLayout, webview WebView, progressBar ProgressBar, web_url_input EditText",
		"product_webview: shoucang Button, sharebuttonlayout RelativeLayout, zhuanfa Button, back ImageView, wholepage RelativeLayout, webview WebView, progressBar ProgressBar, web_url_input EditText, sharetotencentweibo Button, sharetorenren Button, sharetosina Button, sharetoqq Button, sharetoqzone Button, sharetosms Button, sharetowechat Button, sharetofriendcircle Button",
		"productitem: ProductTitle TextView, Price TextView, Description TextView, ProductPic ImageView, ProductItem LinearLayout, rightbar RelativeLayout",
		"productitemnodesc: ProductTitle TextView, Price TextView, ProductPic ImageView, ProductItem LinearLayout, rightbar RelativeLayout",
		"rowbutton: ding TextView, cai TextView",
		"rowcommentlstview: shafa TextView, commentlstview CommentLV",
		"rowwebview: webview WebView",
		"social_listitem: ScreenName TextView, Status TextView, ProfilePic RoundedImageView, followbutton Button",
		"starrank: StarName TextView, followbutton Button, pickw ImageView, Keywords TextView, wrapper RelativeLayout"
	};

	@Test
	public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.setTheme(android.R.style.Theme_Light_NoTitleBar);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (String line : LOOKUPS) {
			String[] layout = line.split(": ");
			View root = inflater.inflate(R.layout.class.getField(layout[0]).getInt(null), new FrameLayout(context), false);
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
			for (String lookup : layout[1].split(", ")) {
				String[] view = lookup.split(" ");
				View found = root.findViewById(R.id.class.getField(view[0]).getInt(null));
				assertNotNull(layout[0] + " has " + view[0], found);
				assertTrue(layout[0] + ": " + view[0] + " is a " + found.getClass().getSimpleName(),
						viewClass(view[1]).isInstance(found));
			}
		}
	}

	private static Class<?> viewClass(String name) throws ClassNotFoundException {
		for (String pkg : new String[] { "com.selveria.yixun.", "android.widget.", "android.webkit.", "android.view." }) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name);
	}
}
