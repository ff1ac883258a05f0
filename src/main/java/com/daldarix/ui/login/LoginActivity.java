/*
 * Runs the combined sign-in and sign-up screen. A radio group switches between the login form and
 * the register form, and each form checks its fields before posting them as JSON with the password
 * MD5-hashed. When handleError accepts either response, the stored login info is replaced, the IM
 * service login starts and the main screen opens. A waiting dialog shows while a request runs, and
 * cancelling it cancels the request through its stored RequestHandle. A layout listener hides the
 * logo while the soft keyboard appears to be open.
 */
package com.daldarix.ui.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.loopj.android.http.RequestHandle;
import com.daldarix.R;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.LoginParams;
import com.daldarix.bean.http.RegisterParams;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.setting.AgreeActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DialogUtil;
import com.daldarix.util.LogUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.util.im.IMUtil;
import com.daldarix.widget.MoreLineRadioGroup;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		MoreLineRadioGroup.OnCheckedChangeListener {

	private WTBApplication application;

	private EditText mEtEmail, mEtPwd;
	private TextView mTvLogin;

	private MoreLineRadioGroup mMrg;
	private RadioButton mRbRegister, mRbLogin;
	private LinearLayout mLlRegister, mLlLogin;
	private EditText mEtRegisterEmail, mEtRegisterPwd, mEtRegisterConfPwd;
	private TextView mTvRegister;
	private TextView mTvAgreement;

	private ImageView mIvLogo;

	private Dialog mLoginWattingDialog, mRegisterWattingDailog;

	private View mRootView;
	
	/**
	 * Handles of the latest register and login requests. The login handle stops a second login
	 * while the first is still running, and both let the waiting dialogs cancel their request.
	 */
	private RequestHandle mRegisterHandle , mLoginHandle;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.drawable.login_bg);
		mRootView = View.inflate(this, R.layout.activity_login, null);
		setContentView(mRootView);
		application = WTBApplication.getInstance();
		init();
	}

	protected void init() {
		mEtEmail = (EditText) findViewById(R.id.login_et_email);
		mEtPwd = (EditText) findViewById(R.id.login_et_pwd);
		mTvLogin = (TextView) findViewById(R.id.login_tv_login);
		mTvLogin.setOnClickListener(this);
		titleUtil.setFunctionOnClickListener(this);
		mMrg = (MoreLineRadioGroup) findViewById(R.id.login_mrg);
		mMrg.setOnCheckedChangeListener(this);
		mLlRegister = (LinearLayout) findViewById(R.id.login_ll_register);
		mLlLogin = (LinearLayout) findViewById(R.id.login_ll_login);
		mEtRegisterEmail = (EditText) findViewById(R.id.login_et_remail);
		mEtRegisterPwd = (EditText) findViewById(R.id.login_et_rpwd);
		mEtRegisterConfPwd = (EditText) findViewById(R.id.login_et_confirmpwd);
		mTvRegister = (TextView) findViewById(R.id.login_tv_register);
		mTvRegister.setOnClickListener(this);
		mRbRegister = (RadioButton) findViewById(R.id.login_rb_register);
		mRbLogin = (RadioButton) findViewById(R.id.login_rb_login);
		mMrg.check(R.id.login_rb_login);
		mIvLogo = (ImageView) findViewById(R.id.login_iv_logo);
		mTvAgreement = (TextView) findViewById(R.id.login_tv_agreement);
		mTvAgreement.setOnClickListener(this);
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The soft keyboard shrinks this content view inside the window's root view, so
				// the height difference between the two measures how much space it takes.
				int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
				if (heightDiff > 100) { // if more than 100 pixels, its
										// probably a keyboard...
					mIvLogo.setVisibility(View.GONE);
				} else {
					mIvLogo.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_tv_function:
			BaseActivityUtil.startActivity(LoginActivity.this, FindPWDActivity.class, false);
			break;
		case R.id.login_tv_agreement:
			BaseActivityUtil.startActivity(LoginActivity.this, AgreeActivity.class, false);
			break;
		case R.id.login_tv_register:
			register();
			break;
		case R.id.login_tv_login:
			loginNative();
			break;
		default:
			break;
		}
	}

	private void loginNative() {
		// True only when an earlier login request exists and has not finished; a toast then says
		// the request is still running, and no second request is sent.
		if ((mLoginHandle == null || mLoginHandle.isFinished()) == false) {
			ToastUtil.showShort("还在请求");
			return;
		}
		String email = mEtEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showShort(getString(R.string.err_enteremail));
			return;
		}
		if (!StringUtil.isEmail(email)) {
			ToastUtil.showShort(getString(R.string.err_erremail));
			return;
		}
		final String pwd = mEtPwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showShort(getString(R.string.err_enterpwd));
			return;
		}
		// The server gets only the MD5 of the trimmed password; the plain value stays in pwd
		// because the IM login derives its own password from it.
		LoginParams lp = new LoginParams(email, StringUtil.getMD5(pwd));
		StringEntity httpentity = HttpRequestClient.getStringEntity(gson.toJson(lp));
		mLoginHandle = HttpRequestClient.getAsyncHttpClient().post(this, Urls.LOGIN,
				null, httpentity, "application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(this) {

					@Override
					public void onStart() {
						super.onStart();
						mLoginWattingDialog = DialogUtil.wattingDialog(LoginActivity.this, R.string.dialog_login,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										// Cancelling the dialog aborts the request only if it is
										// still running.
										if (mLoginHandle != null && mLoginHandle.isFinished() == false) {
											mLoginHandle.cancel(true);
										}
									}
								});
						mLoginWattingDialog.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<UserLoginInfo> result) {
						if (handleError(result)) {
							UserLoginInfo userlogininfo = result.data;
							// The typed email is written into the returned info before it is
							// saved.
							userlogininfo.email = email;
							saveLoginInfo(userlogininfo);
							// The nickname from the response is passed on so the IM display name
							// can be set once the IM login succeeds.
							loginIm(userlogininfo.nickname , result.data.userid, pwd);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							String responseString, ReturnObjectInfo<UserLoginInfo> result) {
						super.onFailure(statusCode, headers, throwable, responseString, result);
						// super.onFailure runs first, then a fixed retry toast is shown.
						ToastUtil.showShort("登录失败，请重试~");
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (mLoginWattingDialog != null) {
							// Dismissed in onFinish, so the dialog closes after both success and
							// failure.
							mLoginWattingDialog.dismiss();
						}
					}
				});
	}

	private void loginIm(final String nickname, String userid, String pwd) {
		// The IM password is derived from the plain password: MD5 of it, a fixed suffix appended,
		// then MD5 again, so it differs from the hash sent to the login server.
		IMUtil.getInstance().login(WTBApplication.getInstance(), userid,
				StringUtil.getMD5(StringUtil.getMD5(pwd) + "IM_PASSWORD_SALT"), new EMCallBack() {

					@Override
					public void onSuccess() {
						LogUtil.e("im", "IM登录成功");
						// The nickname is pushed only when non-empty; register passes null, so a
						// sign-up skips this step.
						if(!TextUtils.isEmpty(nickname)){
							IMUtil.getInstance().changeNickName(nickname);
						}
					}
					@Override
					public void onProgress(int progress, String status) {
						LogUtil.e("im", "IM登录中");
					}
					@Override
					public void onError(int error, String message) {
						LogUtil.e("im", "IM登录失败" + message);
					}
				});
		// The main screen starts right after the IM login call, not inside its callbacks, so it
		// opens whether or not the IM login succeeds.
		BaseActivityUtil.startActivity(LoginActivity.this, MainActivity.class, true);
	}

	private void saveLoginInfo(UserLoginInfo userLoginInfo) {
		// Called after both login and register succeed; the stored info is cleared before the new
		// record is saved.
		application.clearUserLoginInfo();
		application.saveUserLoginInfo(userLoginInfo);
	}

	@Override
	public void onCheckedChanged(MoreLineRadioGroup group, int checkedId) {
		// Each tab shows its own form, hides the other and moves the arrow drawable under the
		// selected button; any other id is ignored.
		switch (checkedId) {
		case R.id.login_rb_register:
			mLlRegister.setVisibility(View.VISIBLE);
			mLlLogin.setVisibility(View.GONE);
			mRbRegister.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(
					R.drawable.login_tab_arrow));
			mRbLogin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		case R.id.login_rb_login:
			mLlRegister.setVisibility(View.GONE);
			mLlLogin.setVisibility(View.VISIBLE);
			mRbLogin.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(
					R.drawable.login_tab_arrow));
			mRbRegister.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			break;
		default:
			break;
		}
	}

	private void register() {
		String email = mEtRegisterEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showShort(getString(R.string.err_enteremail));
			return;
		}
		if (!StringUtil.isEmail(email)) {
			ToastUtil.showShort(getString(R.string.err_erremail));
			return;
		}
		String pwd = mEtRegisterPwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showShort(getString(R.string.err_enterpwd));
			return;
		}
		String confirmPwd = mEtRegisterConfPwd.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwd)) {
			ToastUtil.showShort(getString(R.string.err_entercofirmpwd));
			return;
		}
		// Both values are trimmed before the comparison, so spaces at either end do not make them
		// differ.
		if (!pwd.equals(confirmPwd)) {
			ToastUtil.showShort(getString(R.string.err_pwdnotsame));
			return;
		}
	
		// As with login, the server receives only the MD5 of the password.
		RegisterParams mp = new RegisterParams(email, StringUtil.getMD5(pwd));
		StringEntity httpEntity = HttpRequestClient.getStringEntity(gson.toJson(mp));
		mRegisterHandle = HttpRequestClient.getAsyncHttpClient().post(this,
				Urls.REGISTER, null, httpEntity, "application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(this) {
					@Override
					public void onStart() {
						super.onStart();
						mRegisterWattingDailog = DialogUtil.wattingDialog(LoginActivity.this,
								R.string.dialog_register, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (mRegisterHandle != null && mRegisterHandle.isFinished() == false) {
											mRegisterHandle.cancel(true);
										}
									}
								});
						mRegisterWattingDailog.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<UserLoginInfo> result) {
						// A successful sign-up is handled as a login: the returned info is saved,
						// then the IM login and the main screen follow, with no nickname.
						if (handleError(result)) {
							UserLoginInfo userlogininfo = result.data;
							userlogininfo.email = email;
							saveLoginInfo(userlogininfo);
							loginIm(null, userlogininfo.userid, pwd);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Dismissed in onFinish, so the register dialog closes however the request
						// ended.
						if (mRegisterWattingDailog != null) {
							mRegisterWattingDailog.dismiss();
						}
					}
				});
	}
}
