// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no package registry serves.
// Only what the app calls; it acts as if a current WeChat were installed.
package com.tencent.mm.sdk.modelmsg;

public final class SendMessageToWX {
	private SendMessageToWX() {
	}

	/** A message to send to a chat (WXSceneSession) or to the timeline (WXSceneTimeline). */
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
