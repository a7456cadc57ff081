// Stand-in for ShareSDK's Platform (a sign-in and share service): showUser signs in the platform's
// stand-in user, share prints what is shared; both answer the listener on a background thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_TEXT = 1;

	public static class ShareParams {

		private String mText;
		private int mShareType;

		public void setText(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}

		public void setShareType(int shareType) {
			mShareType = shareType;
		}
	}

	private final PlatformDb mDb = new PlatformDb();
	private PlatformActionListener mListener;
	private boolean mSSODisabled;

	public abstract String getName();

	/** Signs the stand-in user in: fills db and returns the user's profile. */
	protected abstract HashMap<String, Object> signIn(PlatformDb db);

	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void SSOSetting(boolean disabled) {
		mSSODisabled = disabled;
	}

	public void showUser(String account) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> res = signIn(mDb);
				if (mListener != null) {
					mListener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		}).start();
	}

	public void share(final ShareParams params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println(getName() + " share: " + params.getText());
				if (mListener != null) {
					mListener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		}).start();
	}
}
