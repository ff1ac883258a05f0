// Ping++ 支付 SDK 的替身：这里无法付款，总是以 pay_result=fail 回答（RESULT_OK）并结束
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		// Never the SDK's success, cancel or invalid.
		result.putExtra("pay_result", "fail");
		result.putExtra("error_msg", "支付服务不可用（替身）");
		result.putExtra("extra_msg", "");
		setResult(RESULT_OK, result);
		finish();
	}
}
