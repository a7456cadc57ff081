/*
 * Empty subclass of RoboGuice's RoboTabActivity that adds no behaviour of its own.
 */
package com.tq.healthdoctor.widget;

import roboguice.activity.RoboTabActivity;

public class TabActivity extends RoboTabActivity {
}
