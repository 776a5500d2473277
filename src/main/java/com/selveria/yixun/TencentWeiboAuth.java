package com.selveria.yixun;

/**
 * Static Tencent open-platform app key, readable without an instance.
 */
public class TencentWeiboAuth {
	public static String openappkey = "YOUR_TENCENT_APP_KEY";
}
