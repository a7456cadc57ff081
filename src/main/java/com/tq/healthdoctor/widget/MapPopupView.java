/*
 * Builds a place popup for the map in code, with no layout file. It is white and vertical, with a
 * name line above an address line. The two text views are created once; setName and setAddress
 * only change their text.
 */
package com.tq.healthdoctor.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The map popup of a place: its name over its address.
 */
public class MapPopupView extends LinearLayout {

    private TextView mName;
    private TextView mAddress;

    public MapPopupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        mName = new TextView(context);
        mAddress = new TextView(context);
        addView(mName);
        addView(mAddress);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setAddress(String address) {
        mAddress.setText(address);
    }
}
