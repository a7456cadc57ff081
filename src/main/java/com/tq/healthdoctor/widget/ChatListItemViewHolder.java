package com.tq.healthdoctor.widget;

import android.view.View;
import android.widget.TextView;

import com.tq.healthdoctor.R;

/**
 * Holds a chat row's views, looked up once per row view.
 */
public class ChatListItemViewHolder {

    public TextView date;
    public TextView text;
    public TextView name;

    public ChatListItemViewHolder(View view) {
        date = (TextView) view.findViewById(R.id.date);
        text = (TextView) view.findViewById(R.id.text);
        name = (TextView) view.findViewById(R.id.name);
    }
}
