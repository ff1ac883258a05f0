/*
 * Lets a signed-in user change the password. A tap on submit runs the checks on the three fields
 * in turn, and the first check that fails shows its own toast and stops. Only when all checks pass
 * are the old and new passwords hashed with MD5 and posted as JSON, along with the user's email
 * and session id. On a reply that handleError accepts, the server's message is shown and the
 * screen closes.
 */
package com.daldarix.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.bean.http.UpdatePasswordParams;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * 更改密码的Activity
 * */
public class ResetPwdActivity extends BaseActivity 
	implements View.OnClickListener{
	
	private EditText mEtOldPwd;
	
	private EditText mEtNewPwd;
	
	private EditText mEtConfirm;
	
	private TextView mTvSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_resetpwd);
	    titleUtil.init(this);
	    titleUtil.setTitleTxt("重置密码");
	    init();
	}
	
	/**
	 * 初始化
	 * */
	private void init(){
		mEtOldPwd = (EditText) findViewById(R.id.resetpwd_et_oldpwd);
		mEtNewPwd = (EditText) findViewById(R.id.resetpwd_et_newpwd);
		mEtConfirm = (EditText) findViewById(R.id.resetpwd_et_confirm);
		mTvSubmit = (TextView) findViewById(R.id.resetpwd_tv_submit);
		
		mTvSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resetpwd_tv_submit: // 提交新密码
			modifyPwd();
			break;
		}
	}
	
	/**
	 * 提交新密码
	 * */
	private void modifyPwd(){
		//检测旧密码
		String old = mEtOldPwd.getText().toString().trim();
		// Every field is trimmed before it is checked, so a value of only spaces counts as empty.
		// The order is old, new, confirm, then match, and only the first failure is reported.
		if(TextUtils.isEmpty(old)){
			ToastUtil.showShort(getString(R.string.err_enteroldpwd));
		}else{  //检测新密码
			String pwd = mEtNewPwd.getText().toString().trim();
			if(TextUtils.isEmpty(pwd)){
				ToastUtil.showShort(getString(R.string.err_enternewpwd));
			}else{  // 检测确认密码
				String confrim = mEtConfirm.getText().toString().trim();
				if(TextUtils.isEmpty(confrim)){
					ToastUtil.showShort(getString(R.string.err_entercofirmpwd));
				}else if(!confrim.equals(pwd)){   //检测确认密码和新密码是否一致
					ToastUtil.showShort(getString(R.string.err_pwdnotsame));
				}else{
					// Both passwords go out as MD5 hashes of the trimmed text. The email comes
					// from getUserLoginInfoNeedLogin and the session id from the application.
					UpdatePasswordParams upp = new UpdatePasswordParams(WTBApplication.getInstance().
							getUserLoginInfoNeedLogin(this).email,
							StringUtil.getMD5(old), 
							StringUtil.getMD5(pwd), WTBApplication.getInstance().getUserSessionId(this));
					
					StringEntity stringEntity = HttpRequestClient.
							getStringEntity(gson.toJson(upp));
					
					// The body is posted asynchronously with content type application/javascript.
					// If handleError returns false, nothing more is done here, so the screen stays
					// open with the fields unchanged.
					HttpRequestClient.getAsyncHttpClient().
							post(this, Urls.RESETPWD, 
							null, stringEntity, "application/javascript", 
							new GsonResponseHandler<ReturnObjectInfo<Object>>(this){

								@Override
								public void onSuccess(
										int statusCode,
										Header[] headers,
										String responseString,
										ReturnObjectInfo<Object> result) {
									if(handleError(result)){
										ToastUtil.showShort(result.errmsg);
										
										BaseActivityUtil.simpleBack(ResetPwdActivity.this);
									}
								}
					});
				}
			}
		}
	}

}
