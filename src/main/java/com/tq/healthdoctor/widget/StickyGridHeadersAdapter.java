/*
 * Joins BaseAdapter and the sticky grid headers adapter interface into one abstract type for
 * subclasses.
 */
package com.tq.healthdoctor.widget;

import android.widget.BaseAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

public abstract class StickyGridHeadersAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
}
