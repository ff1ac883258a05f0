/*
 * Launch screen that starts the location upload service and, after 1500 ms, decides where to go.
 * The intro pager appears on first launch or when the saved version name differs from the current
 * one. Otherwise a stored login leads to the main screen, after IM directories and conversations
 * are loaded, and no login leads to the login screen. onDestroy drops the pending jump, so leaving
 * early opens nothing.
 */
package com.daldarix.ui.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.easemob.chat.EMChatConfig;
import com.easemob.chat.EMChatManager;
import com.easemob.util.PathUtil;
import com.daldarix.R;
import com.daldarix.enable.loc.UploadLocService;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.SharedPreferencesUtil;
import com.daldarix.util.StringUtil;

/**
 * 欢迎界面
 * 
 * */
public class WelcomeActivity extends BaseActivity {
	//记录首次开启的key
    private final String KEY_FIRST_OPEN = "firstopen";
    //记录版本号名称的key
    private final String KEY_RECORD_VERSION = "recodeversion";
    
    private long DELAY_TIME = 1500;
    
    private Handler mTimer = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		//启动上传用户位置服务
		this.startService(new Intent(this, UploadLocService.class));
		mTimer.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				jump2Next();
			}
		}, DELAY_TIME);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开了就不再跳转
		mTimer.removeCallbacksAndMessages(null);
	}

	/**
	 * 跳转到下一个界面
	 * 如果是首次开启则跳转到欢迎界面
	 * 如果有版本号更新则跳转到欢迎界面，其他则已登录时跳转到主界面，未登录时跳转到登录界面
	 * */
	private void jump2Next(){
		boolean isFirstOpen = SharedPreferencesUtil.getInstance().readBoolean(KEY_FIRST_OPEN, true);
		boolean isUpdate = isUpdate();
		
		if(isFirstOpen || isUpdate){
			// Only the first-open flag is written here; isUpdate has already saved the version, so
			// the intro appears once per version.
			SharedPreferencesUtil.getInstance().write(KEY_FIRST_OPEN, false);
			BaseActivityUtil.startActivity(this, SplashActivity.class, true);
		}else{
			if(WTBApplication.getInstance().getUserLoginInfo() != null){
				// Failures while setting up IM storage are printed and ignored, so the main screen
				// opens anyway.
				try{
					PathUtil.getInstance().initDirs(EMChatConfig.getInstance().APPKEY, 
							WTBApplication.getInstance().getUserLoginInfo().nickname,
							WTBApplication.getInstance());
					EMChatManager.getInstance().loadAllConversations();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				BaseActivityUtil.startActivity(this, MainActivity.class, true);
			}else
				BaseActivityUtil.startActivity(this, LoginActivity.class, true);
		}
	}
	
	/**
     * 检测是否有版本更新
     * 
     * true:有版本更新
     * false:无版本更新
     * 
     * */
    private boolean isUpdate(){
    	boolean isUpdate = false;
    	String currVersion = StringUtil.getVersion(this);
    	if(!TextUtils.isEmpty(currVersion)){
    		// The new version is saved before the comparison, so this returns true at most once
    		// per version. Example: saved "1.0" and current "1.1" gives true and saves "1.1". The
    		// "-1" default makes a fresh install count as updated. An empty version name returns
    		// false and saves nothing.
    		String recordVersion = SharedPreferencesUtil.getInstance().readString(KEY_RECORD_VERSION, "-1");
    		SharedPreferencesUtil.getInstance().write(KEY_RECORD_VERSION, currVersion);
    		if(currVersion.equals(recordVersion))
    			isUpdate = false;
    		else
    			isUpdate = true;
    	}
    	
    	return isUpdate;
    }
	
}
