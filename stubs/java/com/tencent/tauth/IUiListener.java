// Stand-in for the QQ share SDK (com.tencent.tauth), which no package registry serves.
// Only what the app calls; it acts as if QQ were installed.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
