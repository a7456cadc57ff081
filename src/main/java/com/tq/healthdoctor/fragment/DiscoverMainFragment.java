/*
 * Shows a tabbed pager where each tab is a MessageListFragment for one feed class. DiscoverAdapter
 * reads its ClassFeedItem list once when it is created. It uses that same list for the tab count,
 * the tab titles and each page's arguments, so all three stay consistent. The TabPageIndicator is
 * bound after the ViewPager has its adapter, and the left top-bar button is hidden on this screen.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.ClassFeedItem;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public class DiscoverMainFragment extends TopBarFragment{
  
  private static final String TAG = "DiscoverMainFragment";
  private static final boolean DEBUG = false;
  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_discover_main, container, false);
  }
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTitle("发现");
    getLeftImageButton().setVisibility(View.GONE);

    // The child fragment manager is used because the pages are fragments nested inside this one.
    final DiscoverAdapter pagerAdapter = new DiscoverAdapter(getChildFragmentManager());
    final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
    viewPager.setAdapter(pagerAdapter);

    final TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
    // The indicator builds its tabs from the pager's adapter and its getPageTitle, so the adapter
    // must be set before this call.
    indicator.setViewPager(viewPager);
    initListener();
  }



  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void initListener() {

  }

  class DiscoverAdapter  extends FragmentPagerAdapter{

    private List<ClassFeedItem> mClassFeedItemList = ClassFeedItem.getAllNoneStatusClassFeedItems();

    public DiscoverAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
      final ClassFeedItem item = mClassFeedItemList.get(position);
      Bundle args = new Bundle();
      args.putString(MessageListFragment.KEY_NEWS_NAME, item.name);
      MessageListFragment messageFragment = new MessageListFragment();
      messageFragment.setArguments(args);
      return messageFragment;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
      return mClassFeedItemList.get(position).name;
    }

    @Override
    public int getCount() {
      return mClassFeedItemList.size();
    }

  }


}
