/*
 * Lets the signed-in user change the password with a single confirm button. The click handler
 * checks the inputs locally, then posts the user id with the old and new passwords under
 * CHANGE_PASSWD while a non-cancelable progress dialog is shown. Only on success does it save the
 * new password through UserData and navigate back.
 */
package com.tq.healthdoctor.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.TopBarFragment;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ChangedPasswdFragment extends TopBarFragment {

    @InjectView(R.id.current_passwd)
    private EditText mCurrentPasswd;
    @InjectView(R.id.new_passwd)
    private EditText mNewPasswd;
    @InjectView(R.id.new_passwd2)
    private EditText mNewPasswd2;
    @InjectView(R.id.confirm)
    private Button mConfirm;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passwd, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("修改密码");
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as final so the success callback can store the same new password that
                // was sent.
                final String currentPasswd = mCurrentPasswd.getText().toString();
                final String newPasswd = mNewPasswd.getText().toString();
                final String newPasswd2 = mNewPasswd2.getText().toString();
                // Checks run in order and stop at the first failure: empty current password, empty
                // new password, then mismatch. The repeat field needs no emptiness check of its
                // own, because an empty repeat of a non-empty new password already fails the
                // equality test.
                if (TextUtils.isEmpty(currentPasswd)){
                    mCurrentPasswd.requestFocus();
                    MyToast.show(getActivity(), "请输入当前密码");
                    return;
                }
                if (TextUtils.isEmpty(newPasswd)){
                    mNewPasswd.requestFocus();
                    MyToast.show(getActivity(), "请输入新密码");
                    return;
                }
                if (!newPasswd.equals(newPasswd2)){
                    MyToast.show(getActivity(), "输入的新密码不一致");
                    return;
                }

                // The user cannot dismiss the dialog, so it stays until one of the two callbacks
                // dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage("正在修改密码...");
                progressDialog.show();
                RequestParams requestParams = new RequestParams();
                requestParams.put("cmdid", CmdIds.CHANGE_PASSWD);
                requestParams.put("userid", UserData.getUserId(getActivity()));
                requestParams.put("oldpass", currentPasswd);
                requestParams.put("newpass", newPasswd);
                HttpClient.post(getActivity(), requestParams, new MyJsonResponseHandler() {
                    @Override
                    public void onSuccess(String content, JSONObject data) {
                        progressDialog.dismiss();
                        // The stored password is updated only after the request succeeds, so a
                        // failure leaves the locally stored password unchanged.
                        UserData.setUserPasswd(getActivity(), newPasswd);
                        MyToast.show(getActivity(), "修改成功");
                        FragmentManagerUtil.goBack(getFragmentManager());
                    }

                    @Override
                    public void onFailure(int error_code, String error_message, JSONObject data) {
                        // On failure the fields keep their contents, so the user can correct them
                        // and send again.
                        progressDialog.dismiss();
                        MyToast.show(getActivity(), error_message);
                    }
                });
            }
        });
    }
}
