/*
 * Fetches one block of text from the server and shows it in a single TextView. onFirstIn starts
 * the request with a loading overlay, and both outcomes hide it. On success the "content" field is
 * displayed. On failure the handler's message is toasted and the text is left untouched.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.TopBarFragment;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class InteractionFragment extends TopBarFragment{

  @InjectView(R.id.content)
  private TextView mContent;

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_interaction, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTitle("互动中心");
  }

  @Override
  public void onFirstIn() {
    requestInteractionMessage();
  }

  private void requestInteractionMessage(){
    showLoadingProgress();
    RequestParams params = new RequestParams();
    params.put("cmdid", CmdIds.INTERACTION_MESSAGE);
    HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {

      @Override
      public void onSuccess(final String message, final JSONObject json) {
        hideLoadingProgress();
        try {
          // getString throws when "content" is absent. The exception is only printed, and the
          // TextView keeps whatever it showed before.
          String content = json.getString("content");
          mContent.setText(content);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(final int statusCode, final String message, final JSONObject json) {
        hideLoadingProgress();
        MyToast.show(getActivity(), message);
      }
    });
  }

}
