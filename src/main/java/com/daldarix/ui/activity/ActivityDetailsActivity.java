/*
 * Shows one event's details and its participants. onCreate sets up display options and views, then
 * queryActivityDetails posts the "aid" extra to fetch the event. The reply fills the views, builds
 * LvCommentsAdapter from the participant list and seeds mPicsMap with each participant's user id.
 * queryUser then asks for those users' picid fields and replaces mPicsMap with the reply, after
 * which the adapter redraws and reads avatars from the map. onPostResume repeats queryUser one
 * second later, and the buttons open the web link or the attend screen only after the details have
 * arrived.
 */
package com.daldarix.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.daldarix.R;
import com.daldarix.bean.Constant;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.bean.result.ActivityListItem;
import com.daldarix.bean.result.ActivityListItemParts;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.ViewHolder;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.FullHeightListView;
import com.daldarix.widget.SexView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * 活动详情
 */
@SuppressLint("ViewHolder")
public class ActivityDetailsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * 活动图片
	 */
	private ImageView ImgAcitivty;

	private TextView TvTime;

	private TextView TvName;

	private TextView TvNum;

	private TextView TvPrice;

	private TextView TvAddress;
	/**
	 * 立即参加
	 */
	private ImageView ImgAttend;

	private FullHeightListView LvActivity;

	private ActivityListItem mActivityData;

	/**
	 * Used for the start and end times, which are shown as "start ~ end".
	 */
	private final String TIME_FORMAT = "yyyy年MM月dd日HH:mm";

	private SimpleDateFormat mDataFormat;

	/**
	 * mHeadOption is first set in init and then overwritten by the LvCommentsAdapter constructor,
	 * so the rows use the adapter's options.
	 */
	private DisplayImageOptions mHeadOption, mPhotoOption;

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	private LvCommentsAdapter mlvAdapter;

	/**
	 * Maps a participant's user id to the profile holding its picid. queryUser sends only the
	 * keys; values stay null until a reply arrives, and the whole map is then swapped for the
	 * reply's map.
	 */
	private Map<String, ProfileUpdateParams> mPicsMap = new HashMap<String, ProfileUpdateParams>(2);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activitydetails);

		// init must run before any reply arrives, because the callback formats times with
		// mDataFormat and loads images with mPhotoOption.
		init();
		
		initView();

		// Sent after initView, because the callback writes into the views that initView finds.
		queryActivityDetails();
	}

	/**
	 * 初始化
	 * 
	 */
	@SuppressLint("SimpleDateFormat")
	private void init() {
		mHeadOption = DisplayUtil.getDisPlayOption(R.drawable.default_small);

		mPhotoOption = DisplayUtil.getDisPlayOption(R.drawable.default_big);

		mDataFormat = new SimpleDateFormat(TIME_FORMAT);
	}

	/**
	 * 请求数据
	 * 
	 */
	private void queryActivityDetails() {
		final String aid = getIntent().getStringExtra("aid");
		// A missing or empty aid shows an error toast and leaves through simpleBack without
		// sending any request.
		if (TextUtils.isEmpty(aid)) {
			ToastUtil.showShort("数据错误");
			BaseActivityUtil.simpleBack(ActivityDetailsActivity.this);
		} else {
			// Body is {"sessionid":…,"eventid":aid}, posted to ACTIVITY_GET.
			String json = String.format("{\"sessionid\":\"%s\",\"eventid\":\"%s\"}", WTBApplication.getInstance().getUserSessionId(this), aid);
			StringEntity httpentity = HttpRequestClient.getStringEntity(json);
			HttpRequestClient.getAsyncHttpClient().post(this, Urls.ACTIVITY_GET, null, httpentity, "application/javascript",
					new GsonResponseHandler<ReturnObjectInfo<ActivityListItem>>(this) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseBody, ReturnObjectInfo<ActivityListItem> result) {
							// Views are filled only when handleError passes and the reply carries
							// data; otherwise they keep what the layout gives them.
							if (handleError(result) && null != result && null != result.data) {
								mActivityData = result.data;

								mImageLoader.displayImage(UrlsUtil.getPicHttpPath(mActivityData.image1), ImgAcitivty, mPhotoOption);
								// Each end goes through getDateString, so a time of zero or below
								// shows as an empty string. For example, a start of 0 gives " ~ "
								// followed by the end date.
								TvTime.setText(getDateString(mActivityData.start_time) + " ~ " + getDateString(mActivityData.end_time));

								TvName.setText(mActivityData.intro + "");
								// A max_number of 0 shows a fixed text meaning no limit; any other
								// value is shown as the number.
								if (TextUtils.isEmpty(mActivityData.max_number + "") || mActivityData.max_number == 0) {
									TvNum.setText("不限");
								} else {
									TvNum.setText(mActivityData.max_number + "");
								}

								TvPrice.setText(mActivityData.cost + "元");
								TvAddress.setText(mActivityData.scope);
								
								// A new adapter is built on each successful reply. Its list may be
								// null, which getCount treats as zero rows.
								mlvAdapter = new LvCommentsAdapter(ActivityDetailsActivity.this, mActivityData.participants);
								LvActivity.setAdapter(mlvAdapter);
								// 详情到了再查参与者头像, 不只靠resume后的一次
								if (mActivityData.participants != null) {
									// Keys are seeded with null values so that queryUser sends
									// every participant id; duplicate user ids collapse into one
									// key.
									for (ActivityListItemParts part : mActivityData.participants) {
										mPicsMap.put(part.userid, null);
									}
									queryUser(mPicsMap);
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseBody, ReturnObjectInfo<ActivityListItem> result) {
							super.onFailure(statusCode, headers, throwable, responseBody, result);
							
						}
					});
		}

	}

	/**
	 * 初始化布局
	 * 
	 */
	private void initView() {
		ImgAcitivty = (ImageView) findViewById(R.id.acitivty_img);
		TvTime = (TextView) findViewById(R.id.activity_time_tv);
		TvName = (TextView) findViewById(R.id.activity_name_tv);
		TvNum = (TextView) findViewById(R.id.activity_person_num_tv);
		TvPrice = (TextView) findViewById(R.id.activity_price_tv);
		TvAddress = (TextView) findViewById(R.id.activity_address_tv);
		ImgAttend = (ImageView) findViewById(R.id.attend_now_img);
		LvActivity = (FullHeightListView) findViewById(R.id.activity_item_listview);

		findViewById(R.id.activity_details_tv).setOnClickListener(this);
		findViewById(R.id.back_iv).setOnClickListener(this);
		ImgAttend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_details_tv:
			// Opens only once the details have loaded and carry a non-empty link.
			if (mActivityData != null && !TextUtils.isEmpty(mActivityData.link)) {
				Intent intent = new Intent(ActivityDetailsActivity.this, AcitivityWebDetailActivity.class);
				intent.putExtra("link", mActivityData.link);
				BaseActivityUtil.startActivity(ActivityDetailsActivity.this, intent, false, false);
			}
			break;
		case R.id.back_iv:
			finish();
			break;
		case R.id.attend_now_img:
			// 详情未加载完成时不跳转
			if (mActivityData == null) {
				break;
			}
			Intent intent = new Intent(ActivityDetailsActivity.this, ActivityAttendActivity.class);
			Bundle data = new Bundle();
			// The whole ActivityListItem is passed as a Serializable under "activity", which
			// ActivityAttendActivity reads back in requestCommit.
			data.putSerializable("activity", mActivityData);
			intent.putExtras(data);
			BaseActivityUtil.startActivity(this, intent, false, false);
			break;
		default:
			break;
		}
	}

	/**
	 * 格式化日期
	 * 
	 * @param date 秒级时间戳
	 * @return 格式化后的日期，date不大于0时为空串
	 */
	public String getDateString(int date) {
		// Seconds become milliseconds by appending "000" to the decimal text, so 1500000000 is
		// parsed as 1500000000000. Values of zero or below return "" before that step, so a minus
		// sign never reaches the parse.
		if (date <= 0) {
			return "";
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(date + "000"));
			return mDataFormat.format(cal.getTime());
		}

	}

	@Override
	protected void onPostResume() {
		// Runs one second after every resume with whatever keys mPicsMap holds at that moment.
		// Before the details reply has seeded the map it is empty, and queryUser returns at once.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				queryUser(mPicsMap);

			}
		}, 1000);

		super.onPostResume();
	}

	/**
	 * 查询参与者头像
	 */
	private void queryUser(Map<String, ProfileUpdateParams> pics) {
		// No ids means no request.
		if (pics.keySet() == null || pics.keySet().isEmpty()) {
			return;
		}
		// gson writes the key set as a JSON array, and "fields" asks only for picid, e.g.
		// {"sessionid":"s","userids":["u1","u2"],"fields":["picid"]}.
		String json = String.format("{\"sessionid\":\"%s\",\"userids\":%s,\"fields\":[\"picid\"]}", WTBApplication.getInstance().getUserSessionId(this), gson.toJson(pics
				.keySet()));
		StringEntity profileHttpEntity = HttpRequestClient.getStringEntity(json);
		HttpRequestClient.getAsyncHttpClient().post(this, Urls.PEOPLE_MULITI_GET, null, profileHttpEntity, "application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<Map<String, ProfileUpdateParams>>>(this) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody, ReturnObjectInfo<Map<String, ProfileUpdateParams>> result) {
						if (handleError(result)) {
							if (result.data == null) {
								return;
							}
							// The reply map replaces mPicsMap as a whole, so an id absent from it
							// loses its entry until getView puts it back with a null value.
							mPicsMap = result.data;
							if (mlvAdapter != null) {
								mlvAdapter.notifyDataSetChanged();
							}
						}

					}
				});

	}
	
	/**
	 * Participant rows. Avatars are read from the outer mPicsMap when each row is drawn, so
	 * calling notifyDataSetChanged after queryUser is what brings the pictures in.
	 */
	private class LvCommentsAdapter extends BaseAdapter {

		private Context mContext;
		private List<ActivityListItemParts> mDataList;

		public LvCommentsAdapter(Context context, List<ActivityListItemParts> mList) {
			mContext = context;
			mDataList = mList;
						// Replaces the outer mHeadOption with options that show default_small
						// while loading, for an empty URI and on failure, and that cache in memory
						// and on disk.
						mHeadOption = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_small).showImageForEmptyUri(R.drawable.default_small)
								.showImageOnFail(R.drawable.default_small).cacheInMemory(true).cacheOnDisc(true).considerExifParams(false)
								.bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public ActivityListItemParts getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated anew; convertView is not reused.
			View view = View.inflate(mContext, R.layout.item_activitydetail, null);

			ActivityListItemParts comment = mDataList.get(position);
			ImageView ivHead = ViewHolder.get(view, R.id.user_icon);
			TextView tvName = ViewHolder.get(view, R.id.name_tv);
			SexView tvSex = ViewHolder.get(view, R.id.sex_tv);
			TextView tvTime = ViewHolder.get(view, R.id.time_tv);
			TextView tvFelling = ViewHolder.get(view, R.id.felling_tv);
			tvName.setText(comment.NickName);
			tvSex.setSex(comment.gender == Constant.GENDER_MAN);
			tvFelling.setText(comment.message);
			// postime is formatted through StringUtil with the "dd/MM HH:mm" pattern.
			tvTime.setText(StringUtil.getDateString(comment.postime, "dd/MM HH:mm"));
			ProfileUpdateParams fmuser = mPicsMap.get(comment.userid);
			String picid = "";
			// A participant with no known picid gets a null entry, so the next queryUser asks for
			// that id again. Meanwhile an empty picid is passed to getPicHttpPath for the avatar.
			if (fmuser == null || TextUtils.isEmpty(fmuser.picid)) {
				mPicsMap.put(comment.userid, null);
			} else {
				picid = fmuser.picid;
			}
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(picid), ivHead, mHeadOption);

			return view;
		}
	}
}
