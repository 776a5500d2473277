// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no package registry serves.
// Only what the app calls; it acts as if a current WeChat were installed.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
