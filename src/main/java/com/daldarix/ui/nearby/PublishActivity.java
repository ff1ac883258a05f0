/*
 * Publishes a mood post with a photo in three chained network steps. The title bar's function
 * button runs uploadPhoto, which checks the photo and text and then posts the session id to the
 * Qiniu token endpoint. On success, the bitmap is encoded as PNG and uploaded to Qiniu with the
 * returned token. The key from the upload's reply is passed to requestPublish, which posts the
 * text and key to the publish endpoint and closes the screen on success. One waiting dialog spans
 * all three steps, and cancelling it aborts whichever HTTP request is still running.
 */
package com.daldarix.ui.nearby;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestHandle;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.daldarix.R;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.result.QiNiu;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DialogUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends BaseActivity {
	private Bitmap mPhoto = null;
	private ImageView userIconImg;
	private EditText contentEt;

	private RequestHandle mUploadHandle;
	/**
	 * Static, so every instance of this activity shares it; it is passed as the object key of the
	 * Qiniu put call.
	 */
	private static String mQiniuKey = null;
	/**
	 * Created in the token request's onStart; the failure paths and the publish request's onFinish
	 * dismiss it, which is why they check it for null.
	 */
	private Dialog mWattingDialog;
	private RequestHandle mPublishHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		initView();
	}

	private void initView() {
		titleUtil.setBackTxt(R.string.cancle_text);
		titleUtil.setTitleTxt("");
		titleUtil.setFunctionTxt(R.string.publish_text);

		contentEt = (EditText) this.findViewById(R.id.publish_content);

		titleUtil.setFunctionOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadPhoto();
			}
		});

		userIconImg = (ImageView) this.findViewById(R.id.personal_img);
		// The photo arrives as a Bitmap extra named "photo"; without it a default drawable is
		// shown and uploadPhoto refuses to proceed.
		if (getIntent().hasExtra("photo")) {
			mPhoto = (Bitmap) getIntent().getExtras().get("photo");
		}
		if (mPhoto != null) {
			userIconImg.setImageBitmap(mPhoto);
		} else {
			userIconImg.setBackgroundResource(R.drawable.default_big);
		}

	}

	private void uploadPhoto() {
		if (mPhoto == null) {
			ToastUtil.showShort("\u7167\u7247\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
			return;
		}
		// 没写内容就不上传照片
		if (TextUtils.isEmpty(contentEt.getText().toString().trim())) {
			ToastUtil.showShort("\u5fc3\u60c5\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}

		// Ignores repeated taps while the token request is still running, so only one upload chain
		// starts at a time.
		if (mUploadHandle != null && !mUploadHandle.isFinished()) {
			return;
		}

		// The body holds only the session id, inserted between literal quotes without JSON
		// escaping.
		String postcontent = String.format(
				"{\"sessionid\":\"%s\"" + "}", WTBApplication.getInstance()
						.getUserSessionId(this));
		StringEntity httpentity = HttpRequestClient.getStringEntity(postcontent);
		mUploadHandle = HttpRequestClient.getAsyncHttpClient().post(
				this,
				Urls.QINIU_TOKEN,
				null,
				httpentity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<QiNiu>>(this) {

					@Override
					public void onStart() {
						super.onStart();
						mWattingDialog = DialogUtil.wattingDialog(
								PublishActivity.this, R.string.dialog_watting,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										// Aborts whichever of the two tracked HTTP requests is
										// unfinished; the Qiniu put between them is not held by
										// either handle.
										if (mUploadHandle != null
												&& !mUploadHandle
														.isFinished()) {
											mUploadHandle.cancel(true);
										}
										if (mPublishHandle != null
												&& !mPublishHandle
														.isFinished()) {
											mPublishHandle.cancel(true);
										}
									}
								});
						mWattingDialog.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody,
							ReturnObjectInfo<QiNiu> result) {
						// Uploads only when handleError accepts the token result; otherwise the
						// dialog is closed and the chain stops here.
						if (handleError(result)) {

							// Upload the photo to Qiniu with the received token, then publish with the returned key
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 100 has no effect on the
							// encoded bytes.
							mPhoto.compress(Bitmap.CompressFormat.PNG, 100, baos);
							byte[] data = baos.toByteArray();
							
							UploadManager uploadManager = UrlsUtil.getUploadManager();
							uploadManager.put(data, mQiniuKey, result.data.token, new UpCompletionHandler() {

								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									// A null reply from the upload ends the chain, and the dialog
									// is closed because no later step will close it.
									if (response == null) {
										if (mWattingDialog != null) {
											mWattingDialog.dismiss();
										}
										return;
									}
									try {
										// The "key" field of Qiniu's reply becomes the picid sent
										// to the publish endpoint.
										requestPublish(response.getString("key"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, null);
							
						} else {
							mWattingDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String responseBody,
							ReturnObjectInfo<QiNiu> result) {
						super.onFailure(statusCode, headers, throwable,
								responseBody, result);
						if (mWattingDialog != null) {
							mWattingDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBytes, Throwable throwable) {
						super.onFailure(statusCode, headers, responseBytes,
								throwable);
						if (mWattingDialog != null) {
							mWattingDialog.dismiss();
						}
					}

				});
	}

	private void requestPublish(String qiniuKey) {
		// An empty key means there is no picture to reference, so nothing is posted and the dialog
		// is closed.
		if(TextUtils.isEmpty(qiniuKey)){
			mWattingDialog.dismiss();
			return;
		}
		String contentStr = contentEt.getText().toString().trim();
		if (TextUtils.isEmpty(contentStr)) {
			ToastUtil.showShort("\u5fc3\u60c5\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
			return;
		}
		// Same double-submit guard as the token request, applied to the publish request.
		if (mPublishHandle != null && !mPublishHandle.isFinished()) {
			return;
		}

		// The content goes through gson.toJson, which yields an already quoted and escaped JSON
		// string, so its %s has no surrounding quotes; for example, He said "hi" becomes "He said
		// \"hi\"". The session id and picid are placed inside literal quotes.
		String postcontent = String.format(
				"{\"sessionid\":\"%s\"," + "\"content\":%s,"
						+ "\"picid\":\"%s\"" + "}",
				WTBApplication.getInstance().getUserSessionId(this),
				gson.toJson(contentStr),
				qiniuKey);
		StringEntity httpentity = HttpRequestClient
				.getStringEntity(postcontent);
		mPublishHandle = HttpRequestClient.getAsyncHttpClient().post(this,
				Urls.FEELING_PUBLISH, null, httpentity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<UserLoginInfo>>(this) {

					@Override
					public void onSuccess(
							int statusCode,
							Header[] headers,
							String responseBody,
							ReturnObjectInfo<UserLoginInfo> result) {
						if (handleError(result)) {
							BaseActivityUtil.simpleBack(PublishActivity.this);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						if (mWattingDialog != null) {
							mWattingDialog.dismiss();
						}
					}
				});

	}

}
