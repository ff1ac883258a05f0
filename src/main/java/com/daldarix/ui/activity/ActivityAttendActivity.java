/*
 * Collects a short self-introduction and signs the user up for an event. On submit, requestCommit
 * reads the ActivityListItem passed in under "activity". A free event goes straight to
 * joinActivity. A paid one goes through pay4Activity, which creates an order, takes the charge
 * from the reply and hands it to a payment screen through sub. When that screen returns RESULT_OK
 * with pay_result "success", onActivityResult calls joinActivity, so mActivityData must already be
 * set by requestCommit. A successful join opens the event's link in AcitivityWebDetailActivity.
 */
package com.daldarix.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestHandle;
import com.daldarix.R;
import com.daldarix.bean.Constant;
import com.daldarix.bean.http.CreateOrderParams;
import com.daldarix.bean.result.ActivityListItem;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 参加活动
 */
public class ActivityAttendActivity extends BaseActivity {

	private EditText intorduceEt;

	/**
	 * Ties the result seen in onActivityResult back to the payment screen started by sub.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	
	private ActivityListItem mActivityData;
	/**
	 * Handles of the join request and the order request in flight. Each method returns early while
	 * its own handle is unfinished, so repeated taps send no second request.
	 */
	private RequestHandle mJoinHandle, mCreateOrderHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendactivity);
		initView();
	}

	/**
	 * 初始话布局
	 * 
	 */
	private void initView() {
		titleUtil.setBackTxt(R.string.cancle_text);
		titleUtil.setTitleTxt("参加活动");
		titleUtil.setFunctionTxt("提交");
		intorduceEt = (EditText) findViewById(R.id.introduce_content);
		titleUtil.setFunctionOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestCommit();
			}
		});
	}

	/**
	 * 请求提交
	 * 
	 */
	private void requestCommit() {
		// The text is trimmed, so input made only of whitespace counts as empty and stops the
		// submit.
		String contentStr = intorduceEt.getText().toString().trim();
		if (TextUtils.isEmpty(contentStr)) {
			ToastUtil.showShort("简单介绍不能为空");
		} else {
			// Kept in a field because the join callback and onActivityResult use it after this
			// method has returned.
			mActivityData = (ActivityListItem) getIntent().getExtras().getSerializable("activity");
			// Only a cost of exactly 0 takes the free path; any other value, including a negative
			// one, goes to payment.
			if (mActivityData.cost == 0) {
				joinActivity(mActivityData);
			} else {
				pay4Activity(mActivityData);
			}
		}
	}

	private void joinActivity(ActivityListItem activityData) {
		if( mJoinHandle != null && !mJoinHandle.isFinished()) {
			return;
		}
		// gson serializes this inner class as the request body, so its field names sessionid,
		// eventid and message become the JSON keys.
		AttendActivityParams param = new AttendActivityParams(WTBApplication.getInstance().getUserSessionId(this), activityData.eventid, intorduceEt.getText()
				.toString().trim());
		StringEntity httpentity = HttpRequestClient.getStringEntity(gson.toJson(param));
		mJoinHandle = HttpRequestClient.getAsyncHttpClient().post(this, Urls.ACTIVITY_JOIN, null, httpentity, "application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<ActivityListItem>>(this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody, ReturnObjectInfo<ActivityListItem> result) {
						// The web detail opens only when handleError(result) returns true, and its
						// link comes from mActivityData rather than from the reply.
						if (handleError(result)) {
							Intent intent = new Intent(ActivityAttendActivity.this, AcitivityWebDetailActivity.class);
							intent.putExtra("link", mActivityData.link);
							BaseActivityUtil.startActivity(ActivityAttendActivity.this, intent, true, false);
						}

					}
				});
	}
	
	private void pay4Activity(ActivityListItem activityData) {
		if (mCreateOrderHandler != null && !mCreateOrderHandler.isFinished()) {
			return;
		}
		// The order carries the pay channel constant, the trimmed introduction and the event id;
		// the positional 0, 1 and null arguments are passed through as they are.
		CreateOrderParams createOrder = new CreateOrderParams(WTBApplication.getInstance().getUserSessionId(this),
				Constant.PAY_CHANNEL_ALIPAY, 0, 1, null, intorduceEt.getText().toString().trim(), activityData.eventid,
				null, null, null);
		StringEntity httpentity = HttpRequestClient.getStringEntity(gson.toJson(createOrder));
		mCreateOrderHandler = HttpRequestClient.getAsyncHttpClient().post(this, Urls.ORDER_CREAT, null, httpentity, "application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<Object>>(this) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseBody, ReturnObjectInfo<Object> result) {
						if (handleError(result)) {
							// The reply's data is re-serialized to JSON to read its "charge"
							// member. If that member is missing, JSONException is caught and only
							// printed, so no payment screen opens.
							try {
								// 拿到charge后调起支付
								sub(new JSONObject(gson.toJson(result.data)).get("charge").toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	private void sub(String data) {
		Intent intent = new Intent();
        String packageName = getPackageName();
        // The target is looked up by class name inside this app's own package, so a class must
        // exist at packageName + ".wxapi.WXPayEntryActivity".
        String className = packageName + ".wxapi.WXPayEntryActivity";
        ComponentName componentName = new ComponentName(packageName, className);
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE",data);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The join runs only for this request code with RESULT_OK and pay_result equal to
		// "success"; any other outcome leaves the screen as it is.
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息

				if ("success".equals(result)) {
					// 参加活动
					joinActivity(mActivityData);
					return;
				}
			}
		}


	}
	
	/**
	 * Join request body, serialized by gson from these public fields.
	 */
	private class AttendActivityParams {
		public String sessionid;
		public String eventid;
		public String message;

		public AttendActivityParams(String sessionid, String eventid, String message){
			this.sessionid = sessionid;
			this.eventid = eventid;
			this.message = message;
		}
	}
}
