/*
 * Message list row whose image, title, brief and date views are public fields, set after the
 * layout is inflated into this FrameLayout.
 */
package com.tq.healthdoctor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tq.healthdoctor.R;

public class MessageSimpleItemView extends FrameLayout {

    public ImageView imageView;
    public TextView titleText;
    public TextView briefText;
    public TextView dateText;

    public MessageSimpleItemView(Context context) {
        super(context);

        // Only the Context constructor exists, so the view can be built in code but not declared
        // in an XML layout.
        LayoutInflater.from(context).inflate(R.layout.message_list_item_simple, this);
        imageView = (ImageView) findViewById(R.id.image_view);
        titleText = (TextView) findViewById(R.id.title);
        briefText = (TextView) findViewById(R.id.brief);
        dateText = (TextView) findViewById(R.id.date);
    }
}
