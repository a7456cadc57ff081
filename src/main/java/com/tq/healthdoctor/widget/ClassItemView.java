/*
 * Tile showing an image, a name and an add/remove icon that starts hidden. Callers set the picture
 * and name, then call setClassStatusAdded to show the icon with the delete or add drawable;
 * setClassStatusEnabled only shows or hides the icon. Tapping the icon flips the stored added flag
 * and reports the new value to the listener, and the drawable changes only when the caller calls
 * setClassStatusAdded again.
 */
package com.tq.healthdoctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tq.healthdoctor.R;

public class ClassItemView extends FrameLayout {

    private ImageView mImageView;
    private ImageView mIconView;
    private TextView mNameTextView;
    /**
     * Starts false; both setClassStatusAdded and icon taps change it.
     */
    private boolean mClassStatusAdded = false;

    private OnClassStatusChangedListener mOnClassStatusChangedListener;

    public ClassItemView(Context context) {
        super(context);
        init(context);
    }

    public ClassItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClassItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.class_item_view, this, true);
        mImageView = (ImageView) findViewById(R.id.image_view);
        mIconView = (ImageView) findViewById(R.id.icon_image_view);
        mNameTextView = (TextView) findViewById(R.id.text_view);

        mIconView.setVisibility(GONE);
        mIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before notifying, so the listener gets the new state: a false
                // flag becomes true and onClassStatusChanged(true) is called. With no listener the
                // flip still happens.
                mClassStatusAdded = !mClassStatusAdded;
                if (mOnClassStatusChangedListener != null) {
                    mOnClassStatusChangedListener.onClassStatusChanged(mClassStatusAdded);
                }
            }
        });
    }

    public void setImageRes(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setOnClassStatusChangedListener(OnClassStatusChangedListener listener) {
        mOnClassStatusChangedListener = listener;
    }

    /**
     * Added shows the delete drawable and not added shows the add drawable. Either way the icon
     * becomes visible, overriding an earlier setClassStatusEnabled(false).
     */
    public void setClassStatusAdded(boolean added) {
        mClassStatusAdded = added;
        if (added) {
            mIconView.setImageResource(R.drawable.icon_delete);
            mIconView.setVisibility(VISIBLE);
        } else {
            mIconView.setImageResource(R.drawable.icon_add);
            mIconView.setVisibility(VISIBLE);
        }
    }

    /**
     * Changes visibility only; the drawable and the added flag keep their values.
     */
    public void setClassStatusEnabled(boolean enabled) {
        if (enabled) {
            mIconView.setVisibility(VISIBLE);
        } else {
            mIconView.setVisibility(GONE);
        }
    }

    public void setNameText(String name) {
        mNameTextView.setText(name);
    }

    public interface OnClassStatusChangedListener {
        public void onClassStatusChanged(boolean added);
    }
}
