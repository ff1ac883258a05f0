/*
 * Supplies the intro pages: one full-size view per drawable in picList, all built once in the
 * constructor and added to or removed from the pager on request. Every page except the last is a
 * plain ImageView with its picture as background. The last is an inflated layout that takes the
 * final picture as background. Its enter button opens MainActivity when a login is stored, or
 * LoginActivity otherwise.
 */
package com.daldarix.ui.start;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldarix.R;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.util.BaseActivityUtil;

import java.util.ArrayList;

/**
 * 欢迎界面
 * */
public class SplashPagerAdapter extends PagerAdapter{
	
	/**
	 * The order here is page order, and the length sets getCount, so adding a drawable adds a
	 * page; the final entry goes to mLastView.
	 */
	private int picList[] = {R.drawable.sp1,
            R.drawable.sp2,
            R.drawable.sp3};
	
	//最后一张的提示
	public View mLastView;
	
	public  SplashActivity context;
	
	private ArrayList<View> viewList = new ArrayList<View>();
	
	public SplashPagerAdapter(SplashActivity context){
		this.context = context;
		initLastView(context);
		for(int i=0; i<picList.length; i++){
		    if(i != picList.length - 1){
		        ImageView iv = new ImageView(context);
                iv.setBackgroundResource(picList[i]);
                viewList.add(iv);
		    }else{
		        mLastView.setBackgroundResource(picList[i]);
		        viewList.add(mLastView);
		    }
		}
	}
	
	/**
	 * 实例化最后一页view
	 * 
	 * @param context
	 *            : Context对象
	 */
	private void initLastView(final SplashActivity context) {
		mLastView = View.inflate(context, R.layout.view_lastwelcom, null);
		mLastView.findViewById(R.id.lastwel_bt_enter)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (WTBApplication.getInstance().getUserLoginInfo() != null)
							BaseActivityUtil.startActivity(context, MainActivity.class, true);
						else
							BaseActivityUtil.startActivity(context, LoginActivity.class, true);
					}
				});

	}

	@Override
	public int getCount() {
		return picList.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys: instantiateItem returns the view itself, so an identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		container.addView(viewList.get(position), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return viewList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(viewList.get(position));
	}

}
