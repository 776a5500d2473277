// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no package registry serves.
// Only what the app calls; it acts as if a current WeChat were installed.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
