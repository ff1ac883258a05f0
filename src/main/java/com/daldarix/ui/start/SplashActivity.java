/*
 * Swipeable intro shown before login or the main screen. The indicator forwards page events here,
 * and this class records the selected index and the scroll state. Dragging past the last page
 * opens MainActivity when a login is stored, or LoginActivity when none is.
 */
package com.daldarix.ui.start;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.daldarix.R;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.widget.viewpager.scorllerwithback.CirclePageIndicator;

/**
 * 启动欢迎界面
 * */
public class SplashActivity extends BaseActivity 
    implements ViewPager.OnPageChangeListener{
	
	private ViewPager mVpSplash;
	
	private CirclePageIndicator mCpi;
	
	private SplashPagerAdapter mAdapter;
	
	private int mCurrentIndex;
	
	private int mCurrentPageScrollStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);
	    init();
	}
	
	/**
	 * 初始化
	 * */
	private void init(){
		mVpSplash = (ViewPager) findViewById(R.id.splash_vp);
		mAdapter = new SplashPagerAdapter(this);
		mVpSplash.setAdapter(mAdapter);
		mCpi = (CirclePageIndicator) findViewById(R.id.splash_cpi);
		mCpi.setViewPager(mVpSplash);
		mCpi.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mCurrentPageScrollStatus = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// A drag off the end is read as three things at once: the last page is selected, the
		// offset is 0 px, and the state is still dragging. With three pages, that is a pull on
		// index 2, where no further page exists. isFinishing stops later scroll callbacks from
		// starting the next screen again.
		if(!isFinishing() && mCurrentIndex == mAdapter.getCount() - 1 && 
				positionOffsetPixels == 0 && mCurrentPageScrollStatus == ViewPager.SCROLL_STATE_DRAGGING){
			if(WTBApplication.getInstance().getUserLoginInfo() != null)
				BaseActivityUtil.startActivity(this, MainActivity.class, true);
			else
				BaseActivityUtil.startActivity(this, LoginActivity.class, true);
		}
	}

	@Override
	public void onPageSelected(int positon) {
		mCurrentIndex = positon;
	}

}
