/*
 * Activity shown as a list of strings from a string-array resource passed by show(). Tapping a row
 * returns it under "content" with RESULT_OK and finishes. Leaving with back gives the Activity
 * default of RESULT_CANCELED with no data.
 */
package com.daldarix.widget.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 对话框样式的列表选择页, 选中的一行以"content"返回
 */
public class PopUpListDialog extends Activity {

	/**
	 * The resource id travels in the "array" extra, and the result comes back to
	 * from.onActivityResult with requestCode.
	 */
	public static void show(Activity from, int stringArrayRes, int requestCode) {
		Intent intent = new Intent(from, PopUpListDialog.class);
		intent.putExtra("array", stringArrayRes);
		from.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] items = getResources().getStringArray(getIntent().getIntExtra("array", 0));
		ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// items is final so the click listener can index it with the tapped position.
				setResult(RESULT_OK, new Intent().putExtra("content", items[position]));
				finish();
			}
		});
		setContentView(lv);
	}
}
