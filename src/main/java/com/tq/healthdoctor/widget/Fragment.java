/*
 * Base fragment that moves to other fragments with slide animations and passes a result back
 * between them. startFragment and startFragmentForResult build the new fragment by reflection and
 * push it through FragmentManagerUtil. A child started for a result writes into its caller with
 * setResult, and when the caller next resumes, onResume posts a runnable that hands the stored
 * request code, result code and data to onFragmentResult. onFirstIn runs after the first resume,
 * delayed by the animation duration.
 */
package com.tq.healthdoctor.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.InputMethodUtil;

import roboguice.fragment.RoboFragment;

public class Fragment extends RoboFragment {

    /**
     * True until the first onResume, so isFirstIn already returns false by the time onFirstIn
     * runs.
     */
    private boolean mFirstIn = true;

    /**
     * These three are written by a child's setResult and read by mResultRunnable when this
     * fragment resumes.
     */
    protected Intent mData;
    protected int mRequestCode;
    protected int mResultCode = Activity.RESULT_CANCELED;

    /**
     * Only startFragmentForResult sets this; startFragment and result delivery clear it, so
     * onFragmentResult fires once per request.
     */
    private boolean mStartFragmentForResult = false;

    /**
     * Default push and pop animations; setCustomAnimations replaces them for every later start
     * call.
     */
    private int mAnimEnter = R.anim.push_right_in;
    private int mAnimExit = R.anim.push_left_out;
    private int mAnimPopEnter = R.anim.push_left_in;
    private int mAnimPopExit = R.anim.push_right_out;

    private Handler mHandler = new Handler();
    private Runnable mFirstInRunnable = new Runnable() {
        @Override
        public void run() {
            onFirstIn();
        }
    };

    private Runnable mResultRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the callback so that a new startFragmentForResult made
            // inside onFragmentResult can set it again.
            mStartFragmentForResult = false;
            onFragmentResult(mRequestCode, mResultCode, mData);
        }
    };

    public Fragment() {
        // The instance is retained across configuration changes, so the pending result fields and
        // flags survive an activity restart.
        setRetainInstance(true);
    }

    public void setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        mAnimEnter = enter;
        mAnimExit = exit;
        mAnimPopEnter = popEnter;
        mAnimPopExit = popExit;
    }

    public void startFragment(Class<? extends com.tq.healthdoctor.widget.Fragment> clazz) {
        startFragment(clazz, null);
    }

    public void startFragment(Class<? extends com.tq.healthdoctor.widget.Fragment> clazz, Bundle bundle) {
        try {
            // newInstance needs a public no-argument constructor. If it fails, the stack trace is
            // printed and nothing is shown.
            com.tq.healthdoctor.widget.Fragment fragment = clazz.newInstance();
            fragment.setArguments(bundle);
            mStartFragmentForResult = false;
            FragmentManagerUtil.gotoFragmentWithAnim(getFragmentManager(), fragment, mAnimEnter, mAnimExit, mAnimPopEnter, mAnimPopExit);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void startFragmentForResult(Class<? extends com.tq.healthdoctor.widget.Fragment> clazz, Bundle bundle, int requestCode) {
        try {
            com.tq.healthdoctor.widget.Fragment fragment = clazz.newInstance();
            fragment.setArguments(bundle);
            // The target link lets the child's setResult find this fragment and the request code.
            fragment.setTargetFragment(this, requestCode);
            mRequestCode = requestCode;
            // The result and data are reset per request, so a result from an earlier child cannot
            // leak into this one.
            mResultCode = Activity.RESULT_CANCELED;
            mData = null;
            mStartFragmentForResult = true;
            FragmentManagerUtil.gotoFragmentWithAnim(getFragmentManager(), fragment, mAnimEnter, mAnimExit, mAnimPopEnter, mAnimPopExit);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirstIn) {
            mFirstIn = false;
            // postDelayed takes milliseconds, so onFirstIn starts the animation_duration
            // resource's value in milliseconds after the first resume.
            mHandler.postDelayed(mFirstInRunnable, getResources().getInteger(R.integer.animation_duration));
        }

        if (mStartFragmentForResult) {
            // The result is posted rather than called, so it is delivered after onResume has
            // returned.
            mHandler.post(mResultRunnable);
        }
    }

    public boolean isFirstIn() {
        return mFirstIn;
    }

    public void onFirstIn() {

    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Only writes into the target. The target reads the values in its next onResume. If this is
     * never called, the target gets RESULT_CANCELED with no data for its request.
     */
    public void setResult(int resultCode, Intent data) {
        // Only a target of this class receives the values; any other target, or none, is ignored.
        if (getTargetFragment() instanceof com.tq.healthdoctor.widget.Fragment && getTargetFragment() != null) {
            com.tq.healthdoctor.widget.Fragment fragment = (com.tq.healthdoctor.widget.Fragment)getTargetFragment();
            fragment.mRequestCode = getTargetRequestCode();
            fragment.mResultCode = resultCode;
            fragment.mData = data;
        }
    }

    @Override
    public void onDestroyView() {
        // Pending runnables are removed so neither callback runs after the view is gone, and the
        // soft keyboard is hidden as the view goes away.
        mHandler.removeCallbacks(mFirstInRunnable);
        mHandler.removeCallbacks(mResultRunnable);
        InputMethodUtil.hideInputMethodAnyway(getActivity(), getView());
        super.onDestroyView();
    }
}
