/*
 * Shows another user's profile by placing a MineFragment for their id in a container, with a bar
 * of actions to chat, follow or unfollow, and report. On creation it asks the server whether the
 * current user follows this one and stores the answer as a Boolean tag on the like button. That
 * tag sets the button label and decides which endpoint the next tap calls. After a follow or
 * unfollow succeeds, the state is fetched again rather than flipped locally. Reporting opens a
 * list dialog; the chosen text returns through onActivityResult and is posted, with at most one
 * report request running at a time.
 */
package com.daldarix.ui.nearby;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.daldarix.R;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.ProfileReportParams;
import com.daldarix.bean.result.Follow;
import com.daldarix.ui.BaseFragmentActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.msg.chat.ChatActivity;
import com.daldarix.ui.profile.MineFragment;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.dialog.PopUpListDialog;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class HeHerDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private LinearLayout mLlMsg, mLlLike, mLlReport;
	private TextView mTvLike;
	/**
	 * Read from the launching intent's extras in init; each is null if its extra was not supplied.
	 */
	private String mUserid, mNickName, mPicid;
	/**
	 * Handle of the latest report request, checked so a new report is sent only after the previous
	 * one finishes.
	 */
	private RequestHandle mReportHandle;
	/**
	 * Request code given to the report dialog and matched again in onActivityResult.
	 */
	private final int REQ_REPROT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heherdetail);
		init();

		// Must run after init, because the reply writes to mLlLike and mTvLike and the request
		// uses mUserid.
		getFollow();
	}

	private void init() {
		mUserid = getIntent().getStringExtra("userid");
		mNickName = getIntent().getStringExtra("nickname");
		mPicid = getIntent().getStringExtra("picid");
		FragmentTransaction transcation = getSupportFragmentManager()
				.beginTransaction();
		MineFragment mf = MineFragment.getInstance(mUserid);
		transcation.replace(R.id.heherdetail_ll_container, mf);
		transcation.commit();

		mLlMsg = (LinearLayout) findViewById(R.id.heherdetail_ll_msg);
		mLlLike = (LinearLayout) findViewById(R.id.heherdetail_ll_like);
		mLlReport = (LinearLayout) findViewById(R.id.heherdetail_ll_report);
		mLlMsg.setOnClickListener(this);
		mLlReport.setOnClickListener(this);

		mLlLike.setOnClickListener(this);
		// Starts as false so that a tap before the follow check replies calls the follow endpoint;
		// changeFollowState casts this tag to Boolean, so it must always be set.
		mLlLike.setTag(false);
		mTvLike = (TextView) findViewById(R.id.heherdetail_tv_like);
	}

	private void getFollow() {
		// follow() posts the same sessionid/userid JSON shape to its endpoint.
		String json = String.format(
				"{\"sessionid\":\"%s\",\"userid\":\"%s\"}", WTBApplication
						.getInstance().getUserSessionId(this), mUserid);
		StringEntity stringEntity = HttpRequestClient.getStringEntity(json);

		HttpRequestClient.getAsyncHttpClient().post(this,
				Urls.PEOPLE_CHECKFOLLOW, null, stringEntity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<Follow>>(this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString,
							ReturnObjectInfo<Follow> result) {
						if (handleError(result)) {
							// Only reached when handleError accepts the result; isfollowing then
							// becomes both the tag and the label.
							showFoolowState(result.data.isfollowing);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.heherdetail_ll_msg:
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("chatType", 1);
			intent.putExtra("userId", mUserid);
			intent.putExtra("username", mNickName);
			intent.putExtra("pickid", mPicid);
			BaseActivityUtil.startActivity(this, intent, false, false);
			break;
		case R.id.heherdetail_ll_like:
			changeFollowState();
			break;
		case R.id.heherdetail_ll_report:
			// Shows the entries of R.array.profile_report; the selection comes back to
			// onActivityResult under REQ_REPROT.
			PopUpListDialog.show(this, R.array.profile_report, REQ_REPROT);
			break;
		default:
			break;
		}
	}

	private void showFoolowState(boolean isChecked) {
		mLlLike.setTag(isChecked);
		if (isChecked) {
			mTvLike.setText(getString(R.string.like_cancel));
		} else {
			mTvLike.setText(getString(R.string.like));
		}
	}

	private void changeFollowState() {
		// A tag of true means the user is currently followed, so the tap unfollows; false means
		// the tap follows.
		boolean isChecked = (Boolean) mLlLike.getTag();
		if (isChecked) {
			follow(Urls.PEOPLE_UNFOLLOW);
		} else {
			follow(Urls.PEOPLE_FOLLOW);
		}
	}

	private void follow(String url) {
		String json = String.format(
				"{\"sessionid\":\"%s\",\"userid\":\"%s\"}", WTBApplication
						.getInstance().getUserSessionId(this), mUserid);
		StringEntity stringEntity = HttpRequestClient.getStringEntity(json);

		HttpRequestClient.getAsyncHttpClient().post(
				this,
				url,
				null,
				stringEntity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString,
							ReturnObjectInfo<UserLoginInfo> result) {
						if (handleError(result)) {
							ToastUtil.showShort(result.errmsg);
							// Fetches the follow state again so the label and tag match the
							// server, not an assumed toggle.
							getFollow();
						}
					}
				});
	}

	private void report(String content) {
		// While a report is still in flight, further calls do nothing and the new content is
		// dropped.
		if (mReportHandle == null || mReportHandle.isFinished()) {
			ProfileReportParams prp = new ProfileReportParams();
			prp.sessionid = WTBApplication.getInstance().getUserSessionId(this);
			prp.userid = mUserid;
			prp.content = content;
			StringEntity stringEntity = HttpRequestClient
					.getStringEntity(gson.toJson(prp));

			mReportHandle = HttpRequestClient.getAsyncHttpClient().post(
					this,
					Urls.PEOPLE_REPORT,
					null,
					stringEntity,
					"application/javascript",
					new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(
							this) {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString,
								ReturnObjectInfo<UserLoginInfo> result) {
							if (handleError(result)) {
								ToastUtil.showShort(result.errmsg);
							}
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled dialogs are ignored; on success the "content" extra of
		// the returned intent is the report text.
		if (requestCode == REQ_REPROT && resultCode == RESULT_OK) {
			String content = data.getStringExtra("content");
			report(content);
		}
	}

}
