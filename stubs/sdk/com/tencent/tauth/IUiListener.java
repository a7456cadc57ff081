// Stand-in for the QQ connect SDK's IUiListener: the answer of a Tencent or UserInfo call.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
