/*
 * Builds the main screen's tab bar. Each tab gets a tag, a label and an intent that starts the
 * activity shown as its content.
 */
package com.tq.healthdoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.tq.healthdoctor.widget.TabActivity;

/**
 * The main screen: four tabs whose contents are activities.
 */
public class MainTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tabs appear in call order; the tag is what later lookups use, as the tests open the me
		// tab by "member".
		addTab("home", "首页", ConsultDoctorActivity.class);
		addTab("discover", "发现", DiscoverActivity.class);
		addTab("health_tools", "健康工具", HealthToolsActivity.class);
		addTab("member", "我", MemberActivity.class);
	}

	private void addTab(String tag, String label, Class<?> activity) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label)
				.setContent(new Intent(this, activity)));
	}
}
