/*
 * Opens the system camera and returns its result code and data Intent to the caller unchanged,
 * then finishes.
 */
package com.daldarix.ui.nearby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * 拍照，把相机返回的结果(extras中"data"为Bitmap)原样交回调用者
 */
public class TakePhotoActivity extends Activity {
	private static final int REQ_CAMERA = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null state means the activity was recreated while the camera was open, so the
		// camera is not launched a second time.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any result is forwarded.
		setResult(resultCode, data);
		finish();
	}
}
