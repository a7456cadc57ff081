/*
 * Shows a grid of news categories and opens MessageListFragment for the tapped one, passing its
 * name. onResume decides what fills mClassItems: the full default set when logged out, or the
 * user's added categories read from stored JSON when logged in. The logged-in path first runs one
 * background re-login per fragment instance. The top-bar button leads to subscription management,
 * or to login first when the user is logged out.
 */
package com.tq.healthdoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.ClassFeedItem;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.UserLogin;
import com.tq.healthdoctor.widget.ClassItemView;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.List;

import roboguice.inject.InjectView;

public class MessageMainFragment extends TopBarFragment {
    /**
     * Request code handed to startFragmentForResult when the subscription button needs a login
     * first.
     */
    private static final int REQUEST_CODE_LOGIN = 0XFF01;

    @InjectView(R.id.grid_view)
    private GridView mGridView;

    /**
     * Set only after a successful re-login, so a failed attempt is retried on the next onResume.
     */
    private boolean mIsLoginOnce = false;
    /**
     * Null until the first onResume; the adapter treats null as an empty grid.
     */
    private List<ClassFeedItem> mClassItems;

    private UserLogin mUserLogin;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle("分类资讯");

        Button rightButton = getRightButton();
        rightButton.setText("添加订阅");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserData.isLogin(getActivity())) {
                    MyToast.show(getActivity(), "请先登录");
                    startFragmentForResult(LoginFragment.class, null, REQUEST_CODE_LOGIN);
                } else {
                    FragmentManagerUtil.gotoFragment(getFragmentManager(), new MessageClassManagerFragment());
                }
            }
        });

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClassFeedItem item = mClassItems.get(position);
                Bundle b = new Bundle();
                // The category name becomes the newsname sent with MessageListFragment's list
                // requests.
                b.putString(MessageListFragment.KEY_NEWS_NAME, item.name);
                startFragment(MessageListFragment.class, b);
            }
        });
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // getItem and getView are only called for positions below this count, so returning 0
            // while mClassItems is null keeps them from dereferencing it.
            if (mClassItems == null) {
                return 0;
            } else {
                return mClassItems.size();
            }
        }

        @Override
        public ClassFeedItem getItem(int position) {
            return mClassItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassItemView classItemView;
            // A recycled view is cast straight to ClassItemView, which holds because this adapter
            // is the only source of the grid's views.
            if (convertView != null) {
                classItemView = (ClassItemView) convertView;
            } else {
                classItemView = new ClassItemView(getActivity());
            }
            ClassFeedItem item = mClassItems.get(position);
            classItemView.setImageRes(item.imageRes);
            classItemView.setNameText(item.name);
            return classItemView;
        }
    };

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    	
    }


    @Override
    public void onResume() {
        super.onResume();
        
        // Checked again on every resume, so logging in or out elsewhere changes the grid when the
        // user comes back.
        if (!UserData.isLogin(getActivity())) {
            mClassItems = ClassFeedItem.getAllNoneStatusClassFeedItems();
            mAdapter.notifyDataSetChanged();
        } else {
            if (!mIsLoginOnce) {
                showLoadingProgress();

                mUserLogin = new UserLogin(getActivity());
                // Logs in again with the stored account details and third-party flag; the progress
                // overlay stays up until the listener fires.
                mUserLogin.start(UserData.getUserAccountNumber(getActivity()), UserData.getUserPasswd(getActivity()), UserData.isThirdPartyLogin(getActivity()), UserData.getUserNickName(getActivity()), UserData.getUserHeaderUrl(getActivity()), new UserLogin.OnLoginListener() {
                    @Override
                    public void onLoginFinish(boolean success, String message) {
                        hideLoadingProgress();

                        if (success) {
                            mIsLoginOnce = true;
                        }

                        // Loads the stored categories whether or not login succeeded, so a failed
                        // login still shows the last saved subscriptions.
                        mClassItems = ClassFeedItem.getAllAddedStatusClassFeedItemsFromJson(UserData.getClassFeedsJson(getActivity()));
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                mClassItems = ClassFeedItem.getAllAddedStatusClassFeedItemsFromJson(UserData.getClassFeedsJson(getActivity()));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a login still in flight, so its listener does not touch this fragment's views
        // after they are gone.
        if (mUserLogin != null) {
            mUserLogin.cancle();
        }
        super.onDestroyView();
    }
}
