package com.tq.healthdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tq.healthdoctor.activity.HealthToolsActivity;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.fragment.ConsultDoctorFragment;
import com.tq.healthdoctor.fragment.HospitalListFragment;
import com.tq.healthdoctor.fragment.InteractionFragment;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.widget.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherScreensTest extends AppTestBase {

	static HealthToolsActivity host(Fragment f, Bundle args) {
		HealthToolsActivity a = Robolectric.buildActivity(HealthToolsActivity.class).setup().get();
		f.setArguments(args);
		FragmentManagerUtil.gotoFragment(a.getSupportFragmentManager(), f);
		current(a);
		idleFor(400);
		return a;
	}

	@Test
	public void explore() throws Exception {
		Bundle args = new Bundle();
		args.putString(HospitalListFragment.KEY_DEPARTMENT_NAME, "儿科");
		HealthToolsActivity a = host(new HospitalListFragment(), args);
		PullToRefreshListView list = (PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list);
		waitFor(() -> list.getRefreshableView().getAdapter().getCount() > 2);
		ListView lv = list.getRefreshableView();
		System.out.println("HCOUNT " + lv.getAdapter().getCount() + " " + list.getMode());
		System.out.println("HROW " + screenText(lv.getAdapter().getView(1, null, lv)));
		idleFor(1000);
		View row = lv.getAdapter().getView(8, null, lv);
		System.out.println("HROW8 " + screenText(row));
		lv.performItemClick(row, 8, 0);
		idleFor(400);
		System.out.println("UC " + current(a));
		waitFor(() -> current(a).getView().findViewById(R.id.consult).isShown());
		System.out.println("UC " + screenText(current(a).getView()));

		HealthToolsActivity b = host(new InteractionFragment(), null);
		waitFor(() -> text(current(b).getView(), R.id.content).length() > 0);
		System.out.println("IA " + screenText(current(b).getView()));

		HealthToolsActivity c = host(new ConsultDoctorFragment(), null);
		System.out.println("CD " + screenText(current(c).getView()));
	}
}
