package com.daldarix.ui.nearby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.Constant;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.FeelingNearFetchParams;
import com.daldarix.bean.http.LocationInfoParams;
import com.daldarix.bean.result.FrankMoodNearMe;
import com.daldarix.bean.result.FrankMoodNearMeResult;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.MainActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.ProfileUtil;
import com.daldarix.util.SharedPreferencesUtil;
import com.daldarix.util.ViewHolder;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.SexView;
import com.daldarix.widget.dialog.GenerDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * 附近
 */
@SuppressLint("InflateParams")
public class NearyFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * This is the request code for the photo activity. onActivityResult matches on it.
	 */
	public static final int REQ_ADDFRANK = 0;

	private PopupWindow mPopupWindow;
	private View mWindowView;
	private View mRootView;
	private View mTitleBar;
	private TextView mTvTitle;
	private PullToRefreshListView mLvFrank;
	private PullToRefreshGridView mGdFrank;
	private LvFrankAdapter mLvFrankAdapter;
	private GvFrankAdapter mGvFrankAdapter;
	private CheckBox modeCb;
	/**
	 * true shows the ListView and false shows the GridView. Both share the same data.
	 */
	private boolean mIsLvMood = true;

	/**
	 * One list instance is shared by both adapters. Clearing or appending here changes what both
	 * views show, and each adapter still needs its refresh call so it redraws.
	 */
	private List<FrankMoodNearMe> mFrankList = new ArrayList<>();
	private int mViewHeight;

	// 开始页数，默认为0
	private int mStartPage = 0;
	// 每页数量，默认20
	private int mPageCount = 20;

	// 参数 数据范围geo/following
	private String mType = FeelingNearFetchParams.TYPE_GEO;

	// 性别筛选 0全部 1男 2女
	private int mGenDer = Constant.GENDER_NONE;

	/**
	 * 头像默认图片
	 */
	private DisplayImageOptions mHeadOption;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nearby, container, false);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init(view);
		// 刷新列表
		if (WTBApplication.getInstance().getLocationInfo() == null) {
			// With no location known yet, the first load is put off by one second. There is only
			// one retry, and if the location is still null then, refresh falls back to 0,0.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// 界面已经离开就不再刷新
					if (isAdded()) {
						refresh(mType, mGenDer);
					}
				}
			}, 1000);
		} else {
			refresh(mType, mGenDer);
		}
		// 提示获取性别
		getGender();
	};

	/**
	 * @param view
	 */
	private void init(View view) {
		//初始化图片
		mHeadOption = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar).showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
				.build();
		
		mRootView = view;
		mTitleBar = view.findViewById(R.id.nearby_rl_titlebar);
		mLvFrank = (PullToRefreshListView) view.findViewById(R.id.nearby_xlv_frank);
		mLvFrank.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			/* (non-Javadoc)
			 * @see com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener#onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase)
			 */
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down shows the header, so paging starts over from 0. A pull-up leaves
				// mStartPage as it is, which loads the next page.
				if (mLvFrank.isHeaderShown()) {
					mStartPage = 0;
				}
				refresh(mType, mGenDer);
			}
		});
		mLvFrank.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mLvFrank.getLayoutParams();
				// The list's width less its side margins and a further 10 px is stored as
				// mViewHeight, and LvFrankAdapter uses it as a vertical offset. For example, 720 -
				// 20 - 20 - 10 gives 670. The listener runs on every layout pass, so the value
				// follows size changes, but it stays 0 until the first layout.
				mViewHeight = mLvFrank.getWidth() - lp.leftMargin - lp.rightMargin - 10;
			}
		});
		mLvFrank.setOnItemClickListener(this);
		mLvFrankAdapter = new LvFrankAdapter(getActivity(), mFrankList);
		mLvFrank.setAdapter(mLvFrankAdapter);
		
		mGdFrank = (PullToRefreshGridView) view.findViewById(R.id.nearby_gridView_frank);
		mGdFrank.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				mStartPage = 0;
				refresh(mType, mGenDer);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				refresh(mType, mGenDer);
			}
		});
		mGdFrank.setOnItemClickListener(this);
		mGvFrankAdapter = new GvFrankAdapter(getActivity(), mFrankList);
		mGdFrank.setAdapter(mGvFrankAdapter);

		mTvTitle = (TextView) view.findViewById(R.id.title_tv_name);
		mTvTitle.setOnClickListener(this);

		view.findViewById(R.id.title_tv_function).setOnClickListener(this);
		modeCb = (CheckBox) view.findViewById(R.id.mode_cb);
		modeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
			 * (android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means list mode and unchecked means grid mode.
				mIsLvMood = isChecked;
				showMood();
			}
		});
		// This applies the initial mode, the list, before the box is ever toggled.
		showMood();
	}

	/**
	 * @Description 显示心情模式列表
	 */
	private void showMood() {
		if (mIsLvMood) {
			mLvFrank.setVisibility(View.VISIBLE);
			mGdFrank.setVisibility(View.GONE);
		} else {
			mLvFrank.setVisibility(View.GONE);
			mGdFrank.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 弹出筛选窗口
	 * @param parent
	 */
	public void showPopuWindow(View parent) {
		// The popup and its radio listener are created once and reused on later taps.
		if (mPopupWindow == null) {
			// 一个自定义的布局，作为显示的内容
			mWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.neary_popwindow, null);
			RadioGroup rg = (RadioGroup) mWindowView.findViewById(R.id.rg);
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case R.id.neary_his:
							//地理位置
							mType = FeelingNearFetchParams.TYPE_GEO;
							mGenDer = Constant.GENDER_NONE;
							mTvTitle.setText(R.string.nearby);
							break;
						case R.id.only_boy: 
							mType = FeelingNearFetchParams.TYPE_GEO;
							mGenDer = Constant.GENDER_MAN;
							mTvTitle.setText(R.string.onlyboy);
							break;
						case R.id.only_girl:
							mType = FeelingNearFetchParams.TYPE_GEO;
							mGenDer = Constant.GENDER_WOMAN;
							mTvTitle.setText(R.string.onlygirl);
							break;
						case R.id.my_attention:
							//关注用户
							mType = FeelingNearFetchParams.TYPE_FOLLOW;
							mGenDer = Constant.GENDER_NONE;
							mTvTitle.setText(R.string.myfollow);
							break;
					}
					// 重新加载列表
					mStartPage = 0;
					mFrankList.clear();
					mGvFrankAdapter.refresh(mFrankList);
					mLvFrankAdapter.refresh(mFrankList);
					refresh(mType, mGenDer);
					//隐藏
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			});
			// 设置好参数之后再show
			mPopupWindow = new PopupWindow(mWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches and the back key to dismiss
		// it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The x offset centres a popup 180 dp wide under the title bar. For example, a 1080 px
		// root with 180 dp = 540 px gives (1080 - 540) / 2 = 270 px.
		mPopupWindow.showAsDropDown(mTitleBar, (mRootView.getWidth() - DisplayUtil.getDp2PXSize(getActivity(), 180)) / 2, 0);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_tv_name:
			showPopuWindow(mRootView);
			break;
		case R.id.title_tv_function:
			Intent intent = new Intent(getActivity(),TakePhotoActivity.class);
			startActivityForResult(intent, REQ_ADDFRANK);
			break;
		}
		
	}

	/**
	 * 刷新
	 */
	private void refresh(String type, int gender) {
		// 获取经纬度
		LocationInfoParams locationParam = WTBApplication.getInstance().getLocationInfo();
		if (locationParam == null) {
			// Without a known position the request is sent with 0.0, 0.0 coordinates.
			locationParam = new LocationInfoParams(WTBApplication.getInstance().getUserSessionId(getActivity()), 0.0, 0.0);
		}
		// 传给服务器的对象
		FeelingNearFetchParams feelingParams = new FeelingNearFetchParams(WTBApplication.getInstance().getUserSessionId(getActivity()), type, locationParam, gender, mStartPage * mPageCount, mPageCount);

		StringEntity httpEntity = HttpRequestClient.getStringEntity(gson.toJson(feelingParams));
		HttpRequestClient.getAsyncHttpClient().post(getActivity(), Urls.PEOPLE_GEO_NEARME, null, httpEntity, "application/javascript", new GsonResponseHandler<ReturnObjectInfo<FrankMoodNearMeResult>>(getActivity()) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody, ReturnObjectInfo<FrankMoodNearMeResult> result) {
				if (handleError(result)) {
					// Items from the earlier query stay on screen until the first page arrives,
					// and only then is the list emptied. A response for a later page appends to
					// what is already there.
					if (mStartPage <= 0) {
						mFrankList.clear();
						mGvFrankAdapter.refresh(mFrankList);
						mLvFrankAdapter.refresh(mFrankList);
					}
					List<FrankMoodNearMe> feelingsList = result.data.feelings;
					if (feelingsList != null && !feelingsList.isEmpty()) {
						mFrankList.addAll(feelingsList);
						mGvFrankAdapter.refresh(mFrankList);
						mLvFrankAdapter.refresh(mFrankList);
						// The page only advances when the server returns items. An empty page
						// leaves mStartPage unchanged, so the next pull-up asks for the same
						// offset again.
						mStartPage++;
					}
				}
			}
			
			/* (non-Javadoc)
			 * @see com.daldarix.util.http.handler.GsonResponseHandler#onFinish()
			 */
			@Override
			public void onFinish() {
				// Both views are completed because only one is visible and either one may have
				// started the refresh.
				mLvFrank.onRefreshComplete();
				mGdFrank.onRefreshComplete();
				super.onFinish();
			}
		});
	}

	/** 
	 * listview跟gridview地item被点击
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		String nickname = WTBApplication.getInstance().getUserLoginInfo().nickname;
		// An empty nickname is treated as not logged in. The "isFromList" flag is written before
		// switching to the Mine tab.
		if (TextUtils.isEmpty(nickname)) {
			//未登陆
			SharedPreferencesUtil.getInstance().write("isFromList", true);
			((MainActivity)getActivity()).setTab(MainActivity.INDEX_MINE);
		} else {
			//登陆了，进入详细
			FrankMoodNearMe item = (FrankMoodNearMe) adapterView.getItemAtPosition(position);
			Intent intent = new Intent(getActivity(), NearByDetailActivity.class);
			intent.putExtra("feelingid", item.feeling.feelingid);
			intent.putExtra("userid", item.feeling.userid);
			intent.putExtra("picid", item.picid);
			BaseActivityUtil.startActivity(getActivity(), intent, false, false);
		}
	}
	
	/**
	 * 获取性别
	 */
	private void getGender() {
		UserLoginInfo userinfo = WTBApplication.getInstance().getUserLoginInfoNeedLogin(getActivity());
		// Any gender value other than man or woman, GENDER_NONE included, brings up the gender
		// dialog.
		if (userinfo.gender != Constant.GENDER_MAN && userinfo.gender != Constant.GENDER_WOMAN) {
			// 弹性别框
			GenerDialog gd = new GenerDialog(getActivity());
			gd.show();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_ADDFRANK && resultCode == Activity.RESULT_OK) {
			// The taken photo comes back as a Bitmap under the "data" extra. Nothing is published
			// when it is absent.
			Bitmap photo = data.getExtras().getParcelable("data");
			if (photo != null) {
				Intent intent = new Intent(getActivity(), PublishActivity.class);
				intent.putExtra("photo", photo);
				BaseActivityUtil.startActivity(getActivity(), intent, false, false);
			}
		}
	}

	/**
	 * 列表适配器
	 */
	@SuppressLint("ViewHolder")
	private class LvFrankAdapter extends BaseAdapter {
		private Context mContext;
		private List<FrankMoodNearMe> mDataList;
		private ImageLoader mImageLoader;
		private DisplayImageOptions mHeadOption;
		private DisplayImageOptions mPhotoOption;

		public LvFrankAdapter(Context context, List<FrankMoodNearMe> dataList) {
			mContext = context;
			mDataList = dataList;
			mImageLoader = ImageLoader.getInstance();
			mHeadOption = DisplayUtil.getDisPlayOption(R.drawable.default_small);
			mPhotoOption = DisplayUtil.getDisPlayOption(R.drawable.default_big);
		}

		/** 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null data list counts as empty instead of failing.
			return mDataList == null ? 0 : mDataList.size();
		}

		/** 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public FrankMoodNearMe getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		/** 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		public void refresh(List<FrankMoodNearMe> dataList) {
			mDataList = dataList;
			notifyDataSetChanged();
		}

		/** 
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, so every field and margin below is set from
			// scratch for each row.
			View view = View.inflate(mContext, R.layout.item_listview_frankmood, null);
			final FrankMoodNearMe nearmeItem = mDataList.get(position);

			ImageView ivHead = ViewHolder.get(view, R.id.item_frankmood_user_icon_iv);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivHead.getLayoutParams();
			// This places the head icon so that its vertical centre sits mViewHeight pixels from
			// the top. For example, 670 - 100 / 2 gives a top margin of 620.
			lp.topMargin = mViewHeight - ivHead.getHeight() / 2;
			ivHead.setLayoutParams(lp);
			ivHead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserLoginInfo userinfo = WTBApplication.getInstance().getUserLoginInfo();
					String nickname = userinfo.nickname;
					String selfid = userinfo.userid;
					String userid = nearmeItem.feeling.userid;
					if (TextUtils.isEmpty(nickname)) {
						//未登陆
						SharedPreferencesUtil.getInstance().write("isFromList", true);
						((MainActivity)getActivity()).setTab(MainActivity.INDEX_MINE);
					} else {
						// Tapping your own head opens the Mine tab instead of the other-user
						// detail screen.
						if (selfid.equals(userid)) {
							//自己
							((MainActivity)getActivity()).setTab(MainActivity.INDEX_MINE);
						} else {
							//TA的资料
							Intent intent = new Intent(getActivity(), HeHerDetailActivity.class);
							intent.putExtra("userid", userid);
							intent.putExtra("nickname", nearmeItem.nickname);
							intent.putExtra("picid", nearmeItem.picid);
							BaseActivityUtil.startActivity(getActivity(), intent, false, false);
						}
					}
				}
			});
			TextView tvName = ViewHolder.get(view, R.id.item_frankmood_name_tv);
			SexView svSex = ViewHolder.get(view, R.id.item_frankmood_sex_sv);
			TextView tvDistance = ViewHolder.get(view, R.id.item_frankmood_rang_tv);
			ImageView ivPhoto = ViewHolder.get(view, R.id.item_frankmood_iv_photo);
			TextView tvFelling = ViewHolder.get(view, R.id.item_frankmood_content_tv);

			tvName.setText(nearmeItem.nickname);
			svSex.setSex(nearmeItem.gender == Constant.GENDER_MAN);
			//获取距离
			LocationInfoParams localtion = WTBApplication.getInstance().getLocationInfo();
			if (localtion != null) {
				double[] nearLoc = nearmeItem.loc;
				// The two elements of loc are passed in reverse order to LocationInfoParams.
				// Without a current location, the distance text keeps the layout's default.
				tvDistance.setText(ProfileUtil.getDistance(localtion, new LocationInfoParams(null, nearLoc[1], nearLoc[0])));
			}
			tvFelling.setText(nearmeItem.feeling.content);
			//显示头像和图片
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(nearmeItem.picid), ivHead, mHeadOption);
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(nearmeItem.feeling.picid), ivPhoto,  mPhotoOption);
			return view;
		}
	}

	/**
	 * gridview适配器
	 */
	private class GvFrankAdapter extends BaseAdapter {
		private Context mContext;
		private List<FrankMoodNearMe> mDataList;
		private ImageLoader mImageLoader;
		private DisplayImageOptions options;

		public GvFrankAdapter(Context context, List<FrankMoodNearMe> dataList) {
			mContext = context;
			mDataList = dataList;
			mImageLoader = ImageLoader.getInstance();
			options = DisplayUtil.getDisPlayOption(R.drawable.default_big);
		}

		/** 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		/** 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public FrankMoodNearMe getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		/** 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		public void refresh(List<FrankMoodNearMe> dataList) {
			mDataList = dataList;
			notifyDataSetChanged();
		}

		/** 
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(mContext, R.layout.item_gridview_frankmood, null);
			FrankMoodNearMe nearmeItem = mDataList.get(position);
			ImageView ivHead = ViewHolder.get(view, R.id.user_icon);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivHead.getLayoutParams();
			// Grid cells get a square image a third of the screen wide. For example, a 1080 px
			// screen gives 360 x 360.
			lp.width = getDeviceDisplay().widthPixels / 3;
			lp.height = lp.width;
			ivHead.setLayoutParams(lp);
			TextView tvName = ViewHolder.get(view, R.id.name_tv);
			TextView tvDistance = ViewHolder.get(view, R.id.rang_tv);
			tvName.setText(nearmeItem.nickname);

			LocationInfoParams localtion = WTBApplication.getInstance().getLocationInfo();
			if (localtion != null) {
				double[] nearLoc = nearmeItem.loc;
				tvDistance.setText(ProfileUtil.getDistance(localtion, new LocationInfoParams(null, nearLoc[1], nearLoc[0])));
			}
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(nearmeItem.feeling.picid), ivHead, options);

			return view;
		}

	}

}
