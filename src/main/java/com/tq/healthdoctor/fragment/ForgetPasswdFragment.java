/*
 * Collects a phone number and asks the server to send a password-reset text message. The confirm
 * handler stops with a toast and refocuses the field when the number is empty or fails
 * StringUtils.isVaildPhoneNumber. Otherwise it posts a FORGET_PASSWD request with the trimmed
 * number. The outcome is reported only by toasts, and the screen stays open.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.StringUtils;
import com.tq.healthdoctor.widget.TopBarFragment;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ForgetPasswdFragment extends TopBarFragment{

  @InjectView(R.id.account_number)
  private EditText mAccountNumber;
  @InjectView(R.id.confirm)
  private Button mConfirm;

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_forget_passwd, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTitle("忘记密码");
    mConfirm.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if(TextUtils.isEmpty(mAccountNumber.getText())){
          MyToast.show(getActivity(), "手机号不能为空");
          mAccountNumber.requestFocus();
          return;
        }
        // Validation sees the text untrimmed, while the request sends the trimmed value.
        if(!StringUtils.isVaildPhoneNumber(mAccountNumber.getText().toString())){
          mAccountNumber.requestFocus();
          MyToast.show(getActivity(), "手机号不正确");
          return;
        }
        RequestParams params = new RequestParams();
        params.put("cmdid", CmdIds.FORGET_PASSWD);
        params.put("username", mAccountNumber.getText().toString().trim());
        // No loading progress is shown for this request, so the button can be pressed again while
        // it is pending.
        HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
          @Override
          public void onSuccess(String message, JSONObject json) {
            MyToast.show(getActivity(), "注意查收短信");
          }

          @Override
          public void onFailure(int statusCode, String message, JSONObject json) {
            // A positive status code is taken to mean the server rejected the account and gets the
            // fixed "no such user" message. Zero or below shows the handler's own message instead.
            if(statusCode>0){
              MyToast.show(getActivity(), "查无此用户，请重新注册");
            }else{
              MyToast.show(getActivity(), message);
            }
          }

        });

      }
    });
  }

}
