/*
 * Settings menu. Reset password and about open their screens, and clearing the cache empties the
 * image loader's memory and disk caches. The update row runs an Umeng update check, and contact
 * opens Umeng feedback. Logout clears the stored login at once, posts the old session id without
 * acting on the reply, logs out of IM, and finishes with RESULT_OK. Back finishes with
 * RESULT_CANCELED, so the caller can tell the two apart.
 */
package com.daldarix.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.daldarix.R;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.util.im.IMUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * 设置列表界面
 * */
public class SettingListActivity extends BaseActivity 
	implements View.OnClickListener{
	
	private TextView mTvResetPwd;
	
	private TextView mTvClearCache;
	
	private TextView mTvUpdate;
	
	private TextView mTvContact;
	
	private TextView mTvAbout;
	
	private TextView mTvLogout;
	
	/**
	 * Confirm layout, inflated once in init and reused as the view of the "already latest" toast.
	 */
	private View confirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settinglist);
		titleUtil.setTitleTxt(R.string.setting_title);
		init();
	}
	
	/**
	 * 初始化
	 * */
	private void init(){
		mTvResetPwd = (TextView) findViewById(R.id.settinglist_tv_resetpwd);
		mTvClearCache = (TextView) findViewById(R.id.settinglist_tv_clearcache);
		mTvUpdate = (TextView) findViewById(R.id.settinglist_tv_update);
		mTvContact = (TextView) findViewById(R.id.settinglist_tv_contact);
		mTvAbout = (TextView) findViewById(R.id.settinglist_tv_about);
		mTvLogout = (TextView) findViewById(R.id.settinglist_tv_logout);
		
		mTvResetPwd.setOnClickListener(this);
		mTvClearCache.setOnClickListener(this);
		mTvUpdate.setOnClickListener(this);
		mTvContact.setOnClickListener(this);
		mTvAbout.setOnClickListener(this);
		mTvLogout.setOnClickListener(this);
		
		confirm = View.inflate(this, R.layout.confirm, null);
		// The update row shows the current version name when getVersion finds one, or a generic
		// update label when it returns empty.
		String version = StringUtil.getVersion(this);
		if (TextUtils.isEmpty(version))
			mTvUpdate.setText(R.string.updateversion);
		else
			mTvUpdate.setText(getString(R.string.curversion, version));
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		BaseActivityUtil.simpleBack(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settinglist_tv_resetpwd: // 重置密码
			BaseActivityUtil.startActivity(this, ResetPwdActivity.class, false);
			break;
		case R.id.settinglist_tv_clearcache:  // 清理缓存
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
			ToastUtil.showShort("缓存已清理");
			break;
		case R.id.settinglist_tv_update: // 检测更新
			updateDialog();
			break;
		case R.id.settinglist_tv_contact: // 联系我们
		    FeedbackAgent showAgnet = new FeedbackAgent(SettingListActivity.this);
		    showAgnet.removeWelcomeInfo();
		    showAgnet.startFeedbackActivity();
			break;
		case R.id.settinglist_tv_about:  // 关于我们
			BaseActivityUtil.startActivity(this, AboutUsActivity.class, false);
			break;
		case R.id.settinglist_tv_logout:  // 登出
		    // The tap is dropped unless the last logout request reports that it is both cancelled
		    // and finished; before the first logout the handle is null and the tap goes through.
		    if(mLogoutHandle != null && (!mLogoutHandle.isCancelled() || !mLogoutHandle.isFinished()))
		        break;
		    UserLoginInfo us = WTBApplication.getInstance().getUserLoginInfo();
		    if(us != null){
		        // The login is cleared before the request, so the session id is read from the
		        // local copy us. With no stored login, no request is sent, but IM logout and
		        // finish still run.
		        WTBApplication.getInstance().clearUserLoginInfo();
                String json = String.format("{\"sessionid\":\"%s\"}", us.sessionid);
                StringEntity httpentity = HttpRequestClient.getStringEntity(json);
                mLogoutHandle = HttpRequestClient.getAsyncHttpClient().post(this, 
                        Urls.LOGOUT,
                        null, httpentity, "application/javascript", 
                        new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(this){
                            @Override
                            public void onSuccess(int statusCode,Header[] headers,String responseString,ReturnObjectInfo<UserLoginInfo> result) {
                            }
                        });
		    }
		    IMUtil.logout();
            setResult(Activity.RESULT_OK);
            finish();
			break;
		}
	}
	private RequestHandle mLogoutHandle;
	
	//控制版本更新弹出框
	private boolean isFirstUpdata =true;
	/**
	 * 更新
	 */
	private void updateDialog() {
		// isFirstUpdata is cleared here and set true again by a check result or a dialog button.
		// While it is false, a tap neither forces a new check nor registers another listener.
		// Example: tap, no update is found, and the flag comes back 2000 ms later.
		if (isFirstUpdata) {
			isFirstUpdata = false;
			UmengUpdateAgent.forceUpdate(SettingListActivity.this); 
			UmengUpdateAgent
					.setUpdateListener(new UmengUpdateListener() {
						@Override
						public void onUpdateReturned(int updateStatus,
								final UpdateResponse updateInfo) {
							// The comments mark status 1 as no update, 2 as no wifi and 3 as
							// timeout. Any other status leaves the flag false, so only the dialog
							// listener below can restore it.
							switch (updateStatus) {
							case 1:  // has no update
								// The "latest version" notice is a screen-filling Toast that shows
								// the confirm layout with cancel hidden; the sure button cancels
								// the toast.
								final Toast toast = new Toast(SettingListActivity.this);
								View tvCancle = confirm.findViewById(R.id.tv_confirm_cancle);
								View tvSure = confirm.findViewById(R.id.tv_confirm_sure);
								tvSure.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										toast.cancel();
									}
								});
								((TextView)confirm.findViewById(R.id.tv_confirm_tips)).setText("当前为最新版");
								tvCancle.setVisibility(View.GONE);
								toast.setGravity(Gravity.FILL, 0, 0);
								toast.setView(confirm);
								toast.show();
								
								// The flag is reset on the Timer's own thread after 2000 ms, so
								// taps made during those two seconds start no new check.
								TimerTask task =new TimerTask() {
									
									@Override
									public void run() {
										isFirstUpdata=true;
									}
								};
								Timer timer=new Timer();
								timer.schedule(task, 2000);
								break;
							case 2:  // no wifi
								Toast.makeText(SettingListActivity.this, "没有wifi连接， 只在wifi下更新",
										Toast.LENGTH_SHORT).show();
								isFirstUpdata = true;
								break;
							case 3:  // timeout
								Toast.makeText(SettingListActivity.this, "超时",
										Toast.LENGTH_SHORT).show();
								isFirstUpdata = true;
								break;
							}
						}
					});
		}

		// This listener is registered on every tap, even when the check was skipped. Any of the
		// three buttons (5, 6 and 7 in the comments) lets the next tap check again.
		UmengUpdateAgent
				.setDialogListener(new UmengDialogButtonListener() {
					@Override
					public void onClick(int status) {
						switch (status) {
						case 5:  // update
							isFirstUpdata =true;
							break;
						case 6:  // ignore
							isFirstUpdata =true;
							break;
						case 7:  // not now
							isFirstUpdata =true;
							break;
						}
					}
				});

	}
	

}
