/*
 * Finds the shared title-bar views in an activity and offers null-checked setters for the title
 * text, the function text and the back control. init must be called first. Until then, and for any
 * view the layout lacks, each setter does nothing. The back area starts with a listener that hands
 * the activity to BaseActivityUtil.simpleBack; setBackOnClickListener replaces that listener.
 */
package com.daldarix.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldarix.R;

public class TitleUtil {
	private View mBack;
	private TextView mTvTitle;
	private TextView mTvFunction;
	private ImageView mIvBack;
	private TextView mTvBack;
	
	public void init(final Activity activity) {
		// A null activity leaves every field null, so every later call on this object becomes a
		// no-op.
		if(activity == null) return;
		mTvBack = (TextView)activity.findViewById(R.id.title_tv_back);
		mIvBack = (ImageView)activity.findViewById(R.id.title_iv_back);
		mBack = activity.findViewById(R.id.title_back);
		if(mBack != null) {
			// This is only the default. A later setBackOnClickListener call replaces it, because a
			// view holds one click listener.
			mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseActivityUtil.simpleBack(activity);
				}
			});
		}
		mTvTitle = (TextView)activity.findViewById(R.id.title_tv_name);
		mTvFunction = (TextView)activity.findViewById(R.id.title_tv_function);
	}
	
	public void setTitleTxt(String titleTxt) {
		if(mTvTitle != null) {
			mTvTitle.setText(titleTxt);
		}
	}
	
	public void setTitleTxt(int titleRid) {
		if(mTvTitle != null) {
			mTvTitle.setText(titleRid);
		}
	}
	
	public void setFunctionTxt(String titleTxt) {
		if(mTvFunction != null) {
			mTvFunction.setText(titleTxt);
		}
	}
	
	public void setFunctionTxt(int titleRid) {
		if(mTvFunction != null) {
			mTvFunction.setText(titleRid);
		}
	}
	
	/**
	 * Swaps the back icon for text: the icon becomes GONE and the text view becomes VISIBLE. Here
	 * the int is passed to TextView.setText(int), so it must be a string resource id.
	 */
	public void setBackTxt(int titleRid) {
		if(mIvBack != null) {
			mIvBack.setVisibility(View.GONE);
		}
		if(mTvBack != null) {
			mTvBack.setVisibility(View.VISIBLE);
			mTvBack.setText(titleRid);
		}
	}
	
	public void setBackTxt(String backTxt) {
		if(mIvBack != null) {
			mIvBack.setVisibility(View.GONE);
		}
		if(mTvBack != null) {
			mTvBack.setVisibility(View.VISIBLE);
			mTvBack.setText(backTxt);
		}
	}
	
	public void setFunctionOnClickListener(View.OnClickListener click) {
		if(mTvFunction != null) {
			mTvFunction.setOnClickListener(click);
		}
	}
	
	public void setBackOnClickListener(View.OnClickListener click) {
		if(mBack != null) {
			mBack.setOnClickListener(click);
		}
	}
	
	/**
	 * Only true changes anything. false does not restore views hidden by an earlier call.
	 * INVISIBLE keeps the views' space in the layout.
	 */
	public void setIsLevelTopPage(boolean isTopPage) {
		if(isTopPage) {
			if(mTvFunction != null) {
				mTvFunction.setVisibility(View.INVISIBLE);
			}
			if(mBack != null) {
				mBack.setVisibility(View.INVISIBLE);
			}
		}
	}
}
