/*
 * Base activity that cancels the HTTP requests HttpClient holds for it when it is destroyed,
 * before the superclass teardown runs.
 */
package com.tq.healthdoctor.widget;

import com.tq.healthdoctor.http.HttpClient;

import roboguice.activity.RoboFragmentActivity;

public class FragmentActivity extends RoboFragmentActivity {

    @Override
    protected void onDestroy() {
        HttpClient.cancleRequests(this);
        super.onDestroy();
    }
}
