/*
 * Asks the server to reset a forgotten password for an email address the user types in. Tapping
 * the button checks that the address is present and well formed. If either check fails, it shows a
 * toast and stops; otherwise it posts the address as the JSON body {"email": ...}. When
 * handleError accepts the response, a toast tells the user to get the password from that mailbox
 * and the screen closes.
 */
package com.daldarix.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.daldarix.R;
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

public class FindPWDActivity extends BaseActivity {

	private EditText mEtEmail;
	private TextView mTvFindPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpwd);
		mEtEmail = (EditText) findViewById(R.id.findpwd_et_email);
		mTvFindPwd = (TextView) findViewById(R.id.findpwd_tv);
		mTvFindPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findPwd();
			}
		});
	}

	private void findPwd() {
		String email = mEtEmail.getText().toString().trim();
		// Empty and malformed addresses get different messages, and both stop before any request
		// is made.
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showShort(getString(R.string.err_enteremail));
			return;
		}
		if (!StringUtil.isEmail(email)) {
			ToastUtil.showShort(getString(R.string.err_erremail));
			return;
		}

		RequestParams params = new RequestParams();
		params.put("email", email);
		
		JsonObject body = new JsonObject();
		body.addProperty("email", email);
		String json = body.toString();
		StringEntity httpentity = HttpRequestClient.getStringEntity(json);
		HttpRequestClient.getAsyncHttpClient().post(this, Urls.FINDPWD, null,
				httpentity, "application/javascript", new GsonResponseHandler<ReturnObjectInfo<Object>>(this) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<Object> result) {
						if (handleError(result)) {
							ToastUtil.showShort("密码已重置，请登录你所输入的邮箱中取回密码！");
							// The screen closes only on an accepted result; on any other outcome
							// the user stays here and can try again.
							BaseActivityUtil.simpleBack(FindPWDActivity.this);
						}
					}
				});
	}
}
