/*
 * Fragment that builds its real content only once it is visible to the user. onCreateView returns
 * a FrameLayout root and fills it through onCreateViewLazy only if the fragment is already
 * visible; otherwise setUserVisibleHint fills it when the fragment becomes visible. Because the
 * lifecycle methods are final, subclasses override the Lazy hooks instead. They get start and stop
 * calls as visibility or the fragment's started state changes, and a destroy call when built
 * content goes away.
 */
package com.tq.healthdoctor.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LazyFragment  extends Fragment{

    /**
     * isInit means content is built. isStart records whether onFragmentStartLazy was the last of
     * start or stop to run. isViewCreated keeps onViewCreatedLazy to one call per build.
     */
    private boolean isInit = false;
    private boolean isStart = false;
    private boolean isViewCreated = false;
    /**
     * Kept from onCreateView so that a later build in setUserVisibleHint gets the same state
     * bundle.
     */
    private Bundle savedInstanceState;

    private FrameLayout rootLayout;

    @Deprecated
    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.savedInstanceState=savedInstanceState;
        // The root is returned even when the real content is not built yet.
        if(rootLayout==null){
            rootLayout=new FrameLayout(getContext());
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Builds at once only when already visible; a fragment that is not visible returns the
        // empty root.
        if(getUserVisibleHint()&&!isInit){
            isInit=true;
            View v=onCreateViewLazy(inflater,rootLayout,this.savedInstanceState);
            // addView rejects null, so a subclass that can become visible must override
            // onCreateViewLazy to return a view.
            rootLayout.addView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return rootLayout;
    }

    @Deprecated
    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view hook runs only if onCreateView has just built content.
        if(isInit&&!isViewCreated){
            isViewCreated=true;
            onViewCreatedLazy(rootLayout,this.savedInstanceState);
        }
    }

    /***
     * 预加载处理：setUserVisibleHint() 可能在 onCreateView 之前被调用，
     * 此时在这里创建懒加载的视图
     *
     * **/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Context context=getContext();
        // With no context the fragment is not attached yet, so only the hint is recorded and the
        // build waits for onCreateView.
        if(context==null){
            return;
        }

        if(isVisibleToUser&& !isInit){
            isInit=true;
            if(rootLayout==null){
                rootLayout=new FrameLayout(context);
                rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // The build happens here, together with onViewCreatedLazy, because onViewCreated may
            // already have run without building anything.
            View v=onCreateViewLazy(LayoutInflater.from(context),rootLayout,this.savedInstanceState);
            rootLayout.addView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            if(!isViewCreated){
                isViewCreated=true;
                onViewCreatedLazy(rootLayout,savedInstanceState);
            }

        }
        // For built content, becoming visible starts and becoming hidden stops; for example,
        // moving away from a built, visible fragment calls onFragmentStopLazy.
        if(isInit){
            if(isVisibleToUser){
                isStart=true;
                onFragmentStartLazy();
            }else{
                isStart=false;
                onFragmentStopLazy();
            }
        }
    }


    @Deprecated
    @Override
    public final void onStart() {
        super.onStart();
        // Only built, visible content that is not already started gets onFragmentStartLazy from
        // the lifecycle.
        if(isInit&&!isStart&&getUserVisibleHint()){
            isStart=true;
            onFragmentStartLazy();
        }

    }

    @Deprecated
    @Override
    public final void onStop() {
        super.onStop();
        // Stops only content that is visible and started, so a fragment hidden earlier is not
        // stopped twice.
        if(isInit&&isStart&&getUserVisibleHint()){
            isStart=false;
            onFragmentStopLazy();
        }
    }

    @Deprecated
    @Override
    public final void onResume() {
        super.onResume();

    }

    @Deprecated
    @Override
    public final void onPause() {
        super.onPause();

    }

    @Deprecated
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // onDestroyViewLazy runs only for content that was actually built.
        if(isInit){
            onDestroyViewLazy();
        }
        // Cleared so the content is built again, in a new root, the next time the view is created
        // and visible.
        isInit=false;
        isViewCreated=false;
        rootLayout=null;
    }

    @Nullable
    protected View onCreateViewLazy(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        return null;
    }

    //在这里实现Fragment数据的缓加载.
    protected void onViewCreatedLazy(View view,@Nullable Bundle savedInstanceState){

    }

    protected void onFragmentStartLazy(){

    }
    protected void onFragmentStopLazy(){

    }
    protected void onDestroyViewLazy(){

    }
}
