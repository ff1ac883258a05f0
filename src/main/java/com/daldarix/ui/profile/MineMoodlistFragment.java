/*
 * Shows one user's mood posts as a pull-to-refresh list, together with that user's nickname,
 * gender and avatar. Two independent POST requests fill it: one loads the profile into mUserInfo,
 * and one loads pages of posts into mFrankList. The adapter reads mFrankList directly, so fetch
 * callbacks mutate that list and then call notifyDataSetChanged. mStartPage tracks how many pages
 * are loaded and decides whether a response replaces or extends the list. Delete is offered only
 * when mIsSelf is set; after a delete, every page loaded so far is fetched again in one request.
 */
package com.daldarix.ui.profile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.Constant;
import com.daldarix.bean.http.FeelingFetchParams;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.bean.result.FrankMoodItem;
import com.daldarix.bean.result.FrankMoodResult;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.nearby.HeHerDetailActivity;
import com.daldarix.ui.nearby.NearByDetailActivity;
import com.daldarix.ui.nearby.TakePhotoActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DialogUtil;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.ViewHolder;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.SexView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class MineMoodlistFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private TextView mTvEmpty;
	private PullToRefreshListView mLvFrank;
	
	private LvFrankAdapter mLvFrankAdapter;
	/**
	 * Number of pages loaded so far; the next page request starts at offset mStartPage *
	 * Constant.PAGE_DEFAULT_COUNT.
	 */
	private int mStartPage = 0;
	private List<FrankMoodItem> mFrankList = new ArrayList<FrankMoodItem>();
	/**
	 * Stays -1 until the list's first layout pass sets it; getView uses it to position the avatar.
	 */
	private int mPhotoHeight = -1;
	/**
	 * Null until getUserInfo succeeds; rows bound before then show no name, gender or avatar.
	 */
	private ProfileUpdateParams mUserInfo;
	private String mUserid;
	private boolean mIsSelf;

	/**
	 * Kept in a field so the waiting dialog's cancel listener can abort the delete request.
	 */
	private RequestHandle delHandle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page_profile_moodlist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init(view);
		getUserInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each return to the fragment reloads from page 0, so the success callback clears the list
		// rather than appending.
		mStartPage = 0;
		refresh();
	}
	
	
	private void init(View view) {
		// getArguments() must be non-null; when "userid" is absent, the session id is used as the
		// user id.
		mIsSelf = getArguments().getBoolean("isSelf",false); 
		mUserid = getArguments().getString("userid",WTBApplication.getInstance().getUserSessionId(getActivity()));
		
		mTvEmpty = (TextView) view.findViewById(R.id.nearby_tv_empty);
		if (mIsSelf) {
			mTvEmpty.setText("快来发条状态，让更多的人关注到你吧。");
		}else {
			mTvEmpty.setText("TA还没有发布心情");
		}
		mTvEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mIsSelf) {
					return;
				}
				Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
				// Started through the parent fragment so that the parent fragment's
				// onActivityResult receives the result code.
				getParentFragment().startActivityForResult(intent, MineFragment.REQ_ADDFRANK);
			}
		});
		
		mLvFrank = (PullToRefreshListView) view.findViewById(R.id.nearby_xlv_frank);
		mLvFrank.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A shown header means pull-down: reset to page 0 so the list is replaced.
				// Otherwise it is pull-up, which requests the page after those already loaded.
				if (mLvFrank.isHeaderShown()) {
					mStartPage = 0;
					refresh();
				}else {
					refresh();
				}
			}
		});
		mLvFrank.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){  
            @Override  
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {  
            	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mLvFrank.getLayoutParams(); 
                // Photo size is the list width minus its horizontal margins and 10 more pixels;
                // e.g. width 720 with 20 px margins on each side gives 670.
                mPhotoHeight = mLvFrank.getWidth() - lp.leftMargin - lp.rightMargin - 10;  
            }
        });
		
		mLvFrank.setOnItemClickListener(this);
		mLvFrankAdapter = new LvFrankAdapter(getActivity(), mFrankList);
		mLvFrank.setAdapter(mLvFrankAdapter);
		
	}
	
	private void getUserInfo() {
		// Requests only these five profile fields for mUserid; the field names go into the JSON as
		// an array.
		String param = String.format("{\"sessionid\":\"%s\",\"userid\":\"%s\",\"fields\":%s}", 
				WTBApplication.getInstance().getUserSessionId(getActivity()),
				mUserid,
				gson.toJson((new String [] {"nickname","gender","birth","picid","constell"})));
		StringEntity httpEntity = HttpRequestClient.getStringEntity(param);
		HttpRequestClient.getAsyncHttpClient().post(getActivity(),
				Urls.PROFILE_GET,
				null, httpEntity, "application/javascript", 
				new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(getActivity()) {
			
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<ProfileUpdateParams> result) {
						if (handleError(result)) {
							ProfileUpdateParams pp = result.data;
							if (pp != null) {
								mUserInfo = pp;
								// Rows already on screen are re-bound so they pick up the
								// nickname, gender and avatar.
								mLvFrankAdapter.notifyDataSetChanged();
							}
						}
					}
			
		});
	}
	
	private void refresh() {
		refresh(null);
	}
	
	private void refresh(FeelingFetchParams ffp) {
		if (ffp == null) {
			ffp = new FeelingFetchParams();
			ffp.sessionid = WTBApplication.getInstance().getUserSessionId(getActivity());
			ffp.userid = mUserid;
			// Converts the page count to an item offset; e.g. with two pages loaded, the request
			// starts at 2 * PAGE_DEFAULT_COUNT.
			ffp.start = mStartPage * Constant.PAGE_DEFAULT_COUNT;
			ffp.count = Constant.PAGE_DEFAULT_COUNT;
		}
		
		StringEntity httpEntity = HttpRequestClient.getStringEntity(gson.toJson(ffp));
		HttpRequestClient.getAsyncHttpClient().post(getActivity(),
				Urls.FEELING_FECTH,
				null, httpEntity, "application/javascript", 
				new GsonResponseHandler<ReturnObjectInfo<FrankMoodResult>>(getActivity()) {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<FrankMoodResult> result) {
						if (handleError(result)) {
							// mStartPage 0 means this response is the first page, so stale rows
							// are dropped before new ones are added.
							if (mStartPage <= 0) {
								mFrankList.clear();
							}
							
							List<FrankMoodItem> feelingsList = result.data.feelings;
							if (feelingsList != null && !feelingsList.isEmpty()) {
								mFrankList.addAll(feelingsList);
								mLvFrankAdapter.notifyDataSetChanged();
								// The page counter advances only when items arrive, so pull-up
								// after the last page requests the same offset again.
								mStartPage++;
							}
							// The empty text and the list are shown in turn, never together.
							if ((mFrankList == null || mFrankList.isEmpty())) {
								mTvEmpty.setVisibility(View.VISIBLE);
								mLvFrank.setVisibility(View.GONE);
							}else {
								mTvEmpty.setVisibility(View.GONE);
								mLvFrank.setVisibility(View.VISIBLE);
							}
						}
					}
		
					/**
					 * 刷新完毕
					 */
					@Override
					public void onFinish() {
						// Stops the pull-to-refresh indicator whether the request succeeded or
						// failed.
						mLvFrank.onRefreshComplete();
						super.onFinish();
					}
		});
	}
	
	private void deleteFeeling(final String feelingid) {
		// The body carries only the session id and the id of the post to delete.
		String json = String.format("{\"sessionid\":\"%s\",\"feelingid\":\"%s\"}", WTBApplication.getInstance().getUserSessionId(getActivity()),feelingid);

		StringEntity httpEntity = HttpRequestClient.getStringEntity(json);
		delHandle = HttpRequestClient.getAsyncHttpClient().post(getActivity(),
				Urls.FEELING_DEL,
				null, httpEntity, "application/javascript", 
				new GsonResponseHandler<ReturnObjectInfo<FrankMoodResult>>(getActivity()){
					private Dialog mWattingDialog;
					
					@Override
					public void onStart() {
						super.onStart();
						// Cancelling this dialog aborts the request through delHandle if it has
						// not finished.
						mWattingDialog = DialogUtil.wattingDialog(getActivity(),
								R.string.dialog_watting, 
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (delHandle != null && !delHandle.isFinished()) {
											delHandle.cancel(true);
										}
									}
								});
						mWattingDialog.show();
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<FrankMoodResult> result) {
						if (handleError(result)) {
							// Re-fetches, in one request from offset 0, as many items as were
							// loaded before; e.g. mStartPage 3 requests 3 * PAGE_DEFAULT_COUNT
							// items.
							FeelingFetchParams ffp = new FeelingFetchParams();
							ffp.sessionid = WTBApplication.getInstance().getUserSessionId(getActivity());
							ffp.userid = mUserid;
							ffp.start = 0;
							ffp.count = mStartPage * Constant.PAGE_DEFAULT_COUNT;
							// 重新拉取的这几页在refresh里会再计一次
							mStartPage--;
							// The list is emptied and redrawn before the re-fetch, so the deleted
							// row disappears at once.
							mFrankList.clear();
							mLvFrankAdapter.notifyDataSetChanged();
							refresh(ffp);
						}
					}
					@Override
					public void onFinish() {
						super.onFinish();
						if (mWattingDialog != null) {
							// Runs after success or failure, so the waiting dialog is always
							// closed.
							mWattingDialog.dismiss();
						}
					}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
		// The item is read through the AdapterView rather than mFrankList, and only its feelingid
		// goes to the detail screen.
		FrankMoodItem item = (FrankMoodItem) adapterView.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(),NearByDetailActivity.class);
		intent.putExtra("feelingid", item.feelingid);
		BaseActivityUtil.startActivity(getActivity(), intent, false, false);
	}

	@SuppressLint("ViewHolder")
	private class LvFrankAdapter extends BaseAdapter{
		private List<FrankMoodItem> mDataList;
		private Context mContext;
		
		private ImageLoader mImageLoader;
		private DisplayImageOptions mHeadOption;
		private DisplayImageOptions mPhotoOption;
		
		public LvFrankAdapter(Context context,List<FrankMoodItem> dataList){
			mContext = context;
			mDataList = dataList;
			mImageLoader = ImageLoader.getInstance();
			mHeadOption = DisplayUtil.getDisPlayOption(R.drawable.default_small);
			mPhotoOption = DisplayUtil.getDisPlayOption(R.drawable.default_big);
		}
		
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return mDataList == null ? 0 : mDataList.size();
		}
		
		@Override
		public FrankMoodItem getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView, so no old listeners or
			// layout params carry over.
			View view = View.inflate(mContext, R.layout.item_frankmoodlist, null);
			final FrankMoodItem fm = mDataList.get(position);
			
			ImageView ivHead = ViewHolder.get(view, R.id.item_frankmood_user_icon_iv);
			// The avatar opens the profile screen only when viewing another user; on one's own
			// list it is not clickable.
			if (!mIsSelf) { // 点击头像查看对方资料
				ivHead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),HeHerDetailActivity.class);
						intent.putExtra("userid", fm.userid);
						// The nickname comes from the loaded profile, and is null if that has not
						// arrived yet.
						intent.putExtra("nickname", mUserInfo == null ? null : mUserInfo.nickname);
						BaseActivityUtil.startActivity(getActivity(), intent, false, false);
					}
				});
			}
			TextView tvName = ViewHolder.get(view, R.id.item_frankmood_name_tv);
			SexView svSex = ViewHolder.get(view, R.id.item_frankmood_sex_sv);
			LinearLayout llDel = ViewHolder.get(view, R.id.item_frankmood_comment_ll);
			ImageView ivPhoto = ViewHolder.get(view, R.id.item_frankmood_iv_photo);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivHead.getLayoutParams();
			// Centres the avatar on the photo's bottom edge; e.g. photo 670 and avatar height 100
			// give topMargin 620. Before the first layout pass, mPhotoHeight is -1 and the margin
			// becomes negative.
			lp.topMargin = mPhotoHeight - lp.height / 2;
			ivHead.setLayoutParams(lp);
			TextView tvFelling = ViewHolder.get(view, R.id.item_frankmood_content_tv);
			
			// Every row belongs to the same user, so name, gender and avatar all come from the
			// single profile rather than from the item.
			if (mUserInfo != null) {
				tvName.setText(mUserInfo.nickname);
				svSex.setSex(mUserInfo.gender == Constant.GENDER_MAN);
				mImageLoader.displayImage(UrlsUtil.getPicHttpPath(mUserInfo.picid), ivHead, mHeadOption);
			}
			tvFelling.setText(fm.content);
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(fm.picid), ivPhoto, mPhotoOption);
			// INVISIBLE instead of GONE keeps the row layout the same for visitors.
			llDel.setVisibility(mIsSelf ? View.VISIBLE : View.INVISIBLE);
			llDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogUtil.yesNoDialog(getActivity(), "确定要删除吗?", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The delete request is sent only after the yes/no dialog is
							// confirmed.
							deleteFeeling(fm.feelingid);
						}
					}).show();
				}
			});
			
			return view;
		}
	}
}
