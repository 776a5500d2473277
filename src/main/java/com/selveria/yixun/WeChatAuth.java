/*
 * Holds a WeChat app id and app secret as public static, reassignable strings.
 */
package com.selveria.yixun;

public class WeChatAuth {
	public static String appid = "YOUR_WECHAT_APP_ID";
	public static String appsecret = "YOUR_WECHAT_APP_SECRET";
}
