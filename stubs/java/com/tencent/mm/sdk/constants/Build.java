// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no package registry serves.
// Only what the app calls; it acts as if a current WeChat were installed.
package com.tencent.mm.sdk.constants;

public final class Build {
	/** The least WeChat API level that can share to the timeline (Moments). */
	public static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

	private Build() {
	}
}
