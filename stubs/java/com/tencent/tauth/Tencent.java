// Stand-in for the QQ share SDK (com.tencent.tauth), which no package registry serves.
// Only what the app calls; it acts as if QQ were installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Accepts every share (to QQ, or to Qzone with cflag 1) and reports completion at once. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onComplete(new JSONObject());
	}

	/** The share has already been reported; nothing comes back through activity results. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
