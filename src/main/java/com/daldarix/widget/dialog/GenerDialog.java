/*
 * Dialog with two equal-width buttons for picking a gender. A pick posts the session id and gender
 * to the profile update URL. Only after the server accepts it is the gender written to the local
 * login info and the dialog dismissed.
 */
package com.daldarix.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daldarix.bean.Constant;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * 选择性别, 选后保存到服务器和本地登录信息
 */
public class GenerDialog extends Dialog {

	public GenerDialog(Context context) {
		super(context);
		setTitle("请选择性别");
		LinearLayout ll = new LinearLayout(context);
		Button btnMan = new Button(context);
		btnMan.setText("男");
		btnMan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveGender(Constant.GENDER_MAN);
			}
		});
		Button btnWoman = new Button(context);
		btnWoman.setText("女");
		btnWoman.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveGender(Constant.GENDER_WOMAN);
			}
		});
		// Weight 1 with width 0 splits the row evenly between the two buttons.
		ll.addView(btnMan, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ll.addView(btnWoman, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		setContentView(ll);
	}

	private void saveGender(final int gender) {
		// Fetched before the request so the same object can be updated and saved in the callback.
		final UserLoginInfo userInfo = WTBApplication.getInstance().getUserLoginInfo();
		// 只提交性别, 其他资料不动
		String json = String.format("{\"sessionid\":\"%s\",\"gender\":%d}", userInfo.sessionid, gender);
		StringEntity entity = HttpRequestClient.getStringEntity(json);
		HttpRequestClient.getAsyncHttpClient().post(getContext(), Urls.PROFILE_UPDATE, null, entity,
				"application/javascript", new GsonResponseHandler<ReturnObjectInfo<Object>>(getContext()) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString,
							ReturnObjectInfo<Object> result) {
						// On any error, handleError shows a message or goes to login, and the
						// dialog stays open for another try.
						if (handleError(result)) {
							// The local copy changes only after the server confirms, so it never
							// shows a gender the server rejected.
							userInfo.gender = gender;
							WTBApplication.getInstance().saveUserLoginInfo(userInfo);
							dismiss();
						}
					}
				});
	}
}
