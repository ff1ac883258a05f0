/*
 * Shows a paged, pull-to-refresh list of events fetched from the server, and opens a detail screen
 * for a tapped row. Loading starts at page 0 once the view exists. Each later pull requests the
 * page after the last one that returned events, and the result is appended, so the adapter's list
 * only grows. The page counter mStartPage is shared by the first load and the refresh listener,
 * and the response callback advances it. Rows show the event's title, intro, participant count and
 * image, plus up to six participant avatars sized to fill the row width.
 */
package com.daldarix.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.http.BasePageParams;
import com.daldarix.bean.result.ActivityListItem;
import com.daldarix.bean.result.ActivityListItemParts;
import com.daldarix.bean.result.ActivityListResult;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.ViewHolder;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.RoundImageView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class ActivityListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Index of the next page to request. Only a response accepted by handleError with a non-null
	 * events list advances it, so a failed or rejected load asks for the same page again on the
	 * next pull.
	 */
	private int mStartPage;
	private PullToRefreshListView mPtrActivityList;
	private ActivityListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.activity_activitylist, container, false);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init(view);
		// Page 0 goes with the fresh adapter that init has just created, so the first load fills
		// an empty list.
		mStartPage = 0;
		queryList(mStartPage);
	}

	private void init(View view) {
		titleUtil.setTitleTxt(R.string.activity_title);
		titleUtil.setIsLevelTopPage(true);
		mPtrActivityList = (PullToRefreshListView) view.findViewById(R.id.activity_ptr_list);
		mPtrActivityList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull does not reload from the start: it fetches the next page, and addData
				// places it below the rows already shown.
				queryList(mStartPage);
			}
		});
		mPtrActivityList.setOnItemClickListener(this);
		mAdapter = new ActivityListAdapter(getActivity());
		mPtrActivityList.setAdapter(mAdapter);
	}

	private void queryList(int startPage) {
		BasePageParams bpp = new BasePageParams();
		bpp.sessionid = WTBApplication.getInstance().getUserSessionId(getActivity());
		// The offset is page size times page index; if count were 10, page 2 would request from
		// offset 20.
		bpp.start = bpp.count * startPage;
		StringEntity httpentity = HttpRequestClient.getStringEntity(gson.toJson(bpp));
		HttpRequestClient.getAsyncHttpClient().post(getActivity(), Urls.ACTIVITY_LIST, null,
				httpentity, "application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<ActivityListResult>>(getActivity()) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<ActivityListResult> result) {
						// Rows are added only when handleError returns true for this result.
						if (handleError(result)) {
							if (result.data.events != null) {
								List<ActivityListItem> dataList = result.data.events;
								mAdapter.addData(dataList);
								// Advanced after appending, so the next pull asks for the
								// following page.
								mStartPage++;
							}
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the pull indicator is
						// released however the request ended.
						mPtrActivityList.onRefreshComplete();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ActivityListItem activity = (ActivityListItem) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), ActivityDetailsActivity.class);
		// The detail screen receives the event id under the extra key "aid".
		intent.putExtra("aid", activity.eventid);
		BaseActivityUtil.startActivity(getActivity(), intent, false, false);
	}

	/**
	 * Holds every loaded event in arrival order and builds each row, including a strip of
	 * participant avatars whose size is computed once from the list width.
	 */
	private class ActivityListAdapter extends BaseAdapter {

		private Context mContext;
		private LinearLayout.LayoutParams mHeadLP, mHeadZeroMarginLP;
		private int mHeadIVWidth;
		/**
		 * -1 marks the avatar sizes as not yet computed; the first inflated row fills them in, and
		 * every later row reuses them.
		 */
		private int mHeadLayoutWidth = -1;

		private List<ActivityListItem> mDataList = new ArrayList<ActivityListItem>();

		public ActivityListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public ActivityListItem getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		public void addData(List<ActivityListItem> dataList) {
			if (dataList != null) {
				mDataList.addAll(dataList);
				notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_activitylist, null);
				if (mHeadLayoutWidth < 0) {
					// six avatars with five 5dp gaps share the row width
					mHeadLayoutWidth = mPtrActivityList.getWidth() - DisplayUtil.getDpSize(mContext, 20);
					// With a list 1080 px wide where 5dp is 15 px and 20dp is 60 px, the row is
					// 1020 px and each avatar is (1020 - 75) / 6 = 157.5, cut to 157.50 by DOWN at
					// two decimals and to 157 by intValue.
					mHeadIVWidth = new BigDecimal(mHeadLayoutWidth - DisplayUtil.getDpSize(mContext, 5) * 5).divide(
							new BigDecimal(6), 2, RoundingMode.DOWN).intValue();
					mHeadLP = new LinearLayout.LayoutParams(mHeadIVWidth, mHeadIVWidth);
					// Every avatar after the first gets a 5dp left gap; the first uses
					// mHeadZeroMarginLP, so the strip starts flush with the row.
					mHeadLP.setMargins(DisplayUtil.getDpSize(mContext, 5), 0, 0, 0);
					mHeadZeroMarginLP = new LinearLayout.LayoutParams(mHeadIVWidth, mHeadIVWidth);
				}
			}
			LinearLayout llHead = ViewHolder.get(convertView, R.id.item_activitylist_ll_head);
			ImageView ivLogo = ViewHolder.get(convertView, R.id.item_actvitylist_pic);
			TextView tvPeoPleCount = ViewHolder.get(convertView, R.id.item_activitylist_tv_peoplecount);
			TextView tvTitle = ViewHolder.get(convertView, R.id.item_activitylist_title);
			TextView tvContent = ViewHolder.get(convertView, R.id.item_activitylist_content);
			ActivityListItem activity = mDataList.get(position);
			tvTitle.setText(activity.title);
			tvContent.setText(activity.intro);
			tvPeoPleCount.setText(getString(R.string.activity_peoplecount, activity.current_number));
			// The placeholder is set first, so a recycled row does not keep the previous event's
			// picture when this event has no image0.
			ivLogo.setImageResource(R.drawable.ic_launcher);
			if (!TextUtils.isEmpty(activity.image0)) {
				ImageLoader.getInstance().displayImage(UrlsUtil.getPicHttpPath(activity.image0), ivLogo);
			}
			List<ActivityListItemParts> userList = activity.participants;
			int count = 0;
			if (userList != null) {
				// Caps the avatars at six to match the width split above; a null participants list
				// leaves count at 0 and shows none.
				if (userList.size() > 6) {
					count = 6;
				} else {
					count = userList.size();
				}
			}
			// Recycled rows still hold the previous event's avatars, so they are removed before
			// the new ones are added.
			llHead.removeAllViews();
			for (int i = 0; i < count; i++) {
				RoundImageView riv = new RoundImageView(mContext);
				riv.setImageResource(R.drawable.default_small);
				// The avatar's picture path is built from the participant's userid.
				ImageLoader.getInstance().displayImage(UrlsUtil.getPicHttpPath(userList.get(i).userid), riv);
				if (i == 0) {
					llHead.addView(riv, mHeadZeroMarginLP);
				} else {
					llHead.addView(riv, mHeadLP);
				}
			}
			return convertView;
		}
	}
}
