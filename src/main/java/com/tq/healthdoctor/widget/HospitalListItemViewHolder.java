/*
 * Holds the views of one hospital list row, found once from the row view so that callers can reuse
 * them without repeated findViewById calls.
 */
package com.tq.healthdoctor.widget;

import android.view.View;
import android.widget.TextView;

import com.tq.androidlibrary.ScaleImageView;
import com.tq.healthdoctor.R;

public class HospitalListItemViewHolder {

    public ScaleImageView imageView;
    public TextView hospitalName;
    public TextView dengji;
    public TextView yibao;
    public TextView good;

    public HospitalListItemViewHolder(View view){
        // Each cast throws if the layout's view with that id is of another type.
        imageView = (ScaleImageView)view.findViewById(R.id.image_view);
        hospitalName = (TextView)view.findViewById(R.id.hospital_name);
        dengji = (TextView)view.findViewById(R.id.dengji);
        yibao = (TextView)view.findViewById(R.id.yibao);
        good = (TextView)view.findViewById(R.id.good);
    }
}
