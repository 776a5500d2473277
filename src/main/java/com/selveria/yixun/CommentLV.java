package com.selveria.yixun;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The article page's comment list. It sits inside a ScrollView, so it does not scroll itself:
 * NewsWebView2 sets its height to that of all its rows.
 */
public class CommentLV extends ListView {

	public CommentLV(Context context) {
		super(context);
	}

	public CommentLV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentLV(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
