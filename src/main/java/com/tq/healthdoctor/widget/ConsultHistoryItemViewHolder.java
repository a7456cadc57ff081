/*
 * Looks up a consult history row's five text views and its new-reply view once, at construction.
 * Filling a reused row then needs no further searches of the view tree.
 */
package com.tq.healthdoctor.widget;

import android.view.View;
import android.widget.TextView;

import com.tq.healthdoctor.R;

/**
 * Holds a consult history row's views, looked up once per row view.
 */
public class ConsultHistoryItemViewHolder {

    public TextView department;
    public TextView sex;
    public TextView age;
    public TextView content;
    public TextView date;
    public View newReply;

    public ConsultHistoryItemViewHolder(View view) {
        department = (TextView) view.findViewById(R.id.department);
        sex = (TextView) view.findViewById(R.id.sex);
        age = (TextView) view.findViewById(R.id.age);
        content = (TextView) view.findViewById(R.id.content);
        date = (TextView) view.findViewById(R.id.date);
        newReply = view.findViewById(R.id.new_reply);
    }
}
