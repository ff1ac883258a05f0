/*
 * Runs the sign-up screen: it reads an email, a password and a confirmation from the form, checks
 * them in order, and posts the email with an MD5 digest of the password to the register URL as
 * JSON. The request runs asynchronously through the shared HTTP client, and a Gson handler parses
 * the response into a user login record. When the response arrives, the activity sets a result for
 * its caller, with the email and the returned session id on success, and then closes itself.
 */
package com.daldarix.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.daldarix.R;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.RegisterParams;
import com.daldarix.ui.BaseActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class RegisterActivity extends BaseActivity implements OnClickListener {

	private EditText mEtEmail;
	private EditText mEtPwd;
	private EditText mEtConfPwd;
	private TextView mTvRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		init();
	}
	
	/**
	 * Must run after setContentView in onCreate, because every findViewById call here looks in the
	 * inflated register layout and would return null before it exists.
	 */
	protected void init() {
		titleUtil.setTitleTxt(R.string.register_title);
		mEtEmail = (EditText) this.findViewById(R.id.register_et_email);
		mEtPwd = (EditText) this.findViewById(R.id.register_et_pwd);
		mEtConfPwd = (EditText) this.findViewById(R.id.register_et_confirmpwd);
		mTvRegister = (TextView) this.findViewById(R.id.register_tv_register);

		mTvRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_tv_register:
			register();
			break;

		default:
			break;
		}
	}

	/**
	 * Each check shows a toast and returns at the first failure, in this order: empty email,
	 * malformed email, empty password, empty confirmation, mismatch. Inputs are trimmed first, so
	 * the password "abc " and the confirmation "abc" count as equal.
	 */
	private void register() {
		final String email = mEtEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showShort(getString(R.string.err_enteremail));
			return;
		}

		if (!StringUtil.isEmail(email)) {
			ToastUtil.showShort(getString(R.string.err_erremail));
			return;
		}

		String pwd = mEtPwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showShort(getString(R.string.err_enterpwd));
			return;
		}

		String confirmPwd = mEtConfPwd.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwd)) {
			ToastUtil.showShort(getString(R.string.err_entercofirmpwd));
			return;
		}
		if (!pwd.equals(confirmPwd)) {
			ToastUtil.showShort(getString(R.string.err_pwdnotsame));
			return;
		}
		
		// Only the MD5 digest of the trimmed password goes into the request body, never the typed
		// text.
		RegisterParams mp = new RegisterParams(email, StringUtil.getMD5(pwd));
		StringEntity httpEntity = HttpRequestClient.getStringEntity(gson.toJson(mp));
		HttpRequestClient.getAsyncHttpClient().post(this, Urls.REGISTER, null, httpEntity, "application/javascript", new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(this){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString,
					ReturnObjectInfo<UserLoginInfo> lResult) {
				// When handleError accepts the result, the server message is toasted and the
				// caller receives RESULT_OK with "email" and "sid" extras; otherwise it gets
				// RESULT_CANCELED with no data.
				if (handleError(lResult)) {
					ToastUtil.showShort(lResult.errmsg);
					Intent data = new Intent();
					data.putExtra("email", email);
					data.putExtra("sid", lResult.data.sessionid);
					RegisterActivity.this.setResult(RESULT_OK, data);
				}else{
					RegisterActivity.this.setResult(RESULT_CANCELED, null);
				}
				// Closes the screen after any parsed response, whichever result was set.
				BaseActivityUtil.simpleBack(RegisterActivity.this);
			}
		});
	}

}
