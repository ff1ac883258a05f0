/*
 * Loads one mood post, selected by the "feelingid" extra, and shows its text, picture and
 * comments. onCreate binds the views and calls getDetail. getDetail posts the session id and
 * feeling id as JSON. The response is parsed into ReturnObjectInfo<FrankMoodItem> and passed to
 * showDetail only when handleError accepts it. showDetail rebuilds the comments container from
 * scratch on each call.
 */
package com.daldarix.ui.nearby;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.result.CommentMood;
import com.daldarix.bean.result.FrankMoodItem;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.DisplayUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * 心情详情
 */
public class NearByDetailActivity extends BaseActivity {
	private ImageView mIvPhoto;
	private TextView mTvContent;
	private LinearLayout mLlComments;
	private String mFeelingid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearbydetail);
		titleUtil.setTitleTxt("心情详情");
		mFeelingid = getIntent().getStringExtra("feelingid");
		mIvPhoto = (ImageView) findViewById(R.id.nearbydetail_iv_photo);
		mTvContent = (TextView) findViewById(R.id.nearbydetail_tv_content);
		mLlComments = (LinearLayout) findViewById(R.id.nearbydetail_ll_comments);
		getDetail();
	}

	private void getDetail() {
		// Both values are inserted as JSON strings by String.format, and the body is sent with the
		// content type "application/javascript".
		String json = String.format("{\"sessionid\":\"%s\",\"feelingid\":\"%s\"}",
				WTBApplication.getInstance().getUserSessionId(this), mFeelingid);
		StringEntity httpEntity = HttpRequestClient.getStringEntity(json);
		HttpRequestClient.getAsyncHttpClient().post(this, Urls.FEELING_DETAIL_GET, null, httpEntity,
				"application/javascript", new GsonResponseHandler<ReturnObjectInfo<FrankMoodItem>>(this) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<FrankMoodItem> result) {
						// handleError returns true only for ErrorCode.SUCCESS. Otherwise it has
						// already shown a toast or gone to login, and the screen stays empty.
						if (handleError(result)) {
							showDetail(result.data);
						}
					}
				});
	}

	private void showDetail(FrankMoodItem fm) {
		mTvContent.setText(fm.content);
		// The default_big drawable shows while loading, for an empty path and on failure.
		ImageLoader.getInstance().displayImage(UrlsUtil.getPicHttpPath(fm.picid), mIvPhoto,
				DisplayUtil.getDisPlayOption(R.drawable.default_big));
		// Old rows are removed first, so a repeated load does not append duplicates.
		mLlComments.removeAllViews();
		// Both a null and an empty comment list produce a single placeholder row.
		if (fm.comments == null || fm.comments.isEmpty()) {
			addCommentView("暂无评论");
			return;
		}
		for (CommentMood cm : fm.comments) {
			// With to_nickname "B", from_nickname "A" and content "hi", the row reads "A 回复 B：hi".
			// Without to_nickname it reads "A：hi".
			String name = TextUtils.isEmpty(cm.to_nickname) ? cm.from_nickname : cm.from_nickname + " 回复 "
					+ cm.to_nickname;
			addCommentView(name + "：" + cm.content);
		}
	}

	private void addCommentView(String text) {
		TextView tv = new TextView(this);
		tv.setPadding(0, 10, 0, 10);
		tv.setText(text);
		mLlComments.addView(tv);
	}
}
