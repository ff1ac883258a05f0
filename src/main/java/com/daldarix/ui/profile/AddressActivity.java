/*
 * Edits a delivery address made up of recipient, phone, a province/city/district region and a
 * street line. Fields are prefilled from a serialized ProfileUpdateParams passed as "userinfo",
 * and the region is chosen through CountryDailog, which replaces mCountryArray and mCountryStr.
 * After validation, saveAddr has two outcomes. When "needBackInfo" is true, the values go back to
 * the caller as result extras. Otherwise updateAddr posts a profile update, skipping the request
 * when nothing differs from the prefilled values.
 */
package com.daldarix.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.daldarix.R;
import com.daldarix.bean.db.City;
import com.daldarix.bean.db.CountryInfo;
import com.daldarix.bean.db.District;
import com.daldarix.bean.db.Provinces;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.picker.city.CountryDailog;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class AddressActivity extends BaseActivity implements View.OnClickListener {

	private EditText mEtRevicer;
	private EditText mEtPhone;
	private TextView mTvCity;
	private EditText mEtAddr;
	private CountryDailog mCountryDialog;
	/**
	 * Space-separated region text shown in mTvCity; it stays null until it is prefilled or a
	 * region is picked, and saveAddr rejects it while it is empty.
	 */
	private String mCountryStr;

	/**
	 * With names A, B and C this gives "A B C"; a level whose record was not found contributes an
	 * empty string, giving for example "A  C".
	 */
	private final String TMP_CITY = "%s %s %s";
	private boolean mNeedBackInfo;
	private ProfileUpdateParams mUserInfo;
	private RequestHandle mAddressHandler;
	/**
	 * Index 0 is the province, 1 the city and 2 the district; the array is filled either from
	 * database lookups by id or from the dialog's selection.
	 */
	private CountryInfo[] mCountryArray;
	/**
	 * The prefilled region text, which updateAddr compares against mCountryStr to detect an
	 * unchanged region.
	 */
	private String mOldCountryStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addressadd);
		init();
	}

	private void init() {
		// Chooses between returning the data to the caller and saving it to the server.
		mNeedBackInfo = getIntent().getBooleanExtra("needBackInfo",
				false);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mUserInfo = (ProfileUpdateParams) b.getSerializable("userinfo");
		}

		titleUtil.setTitleTxt(R.string.addaddr_title);
		titleUtil.setFunctionTxt(R.string.save);
		titleUtil.setFunctionOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAddr();
			}
		});

		mEtRevicer = (EditText) findViewById(R.id.addr_et_reciver);
		mEtPhone = (EditText) findViewById(R.id.addr_et_reciverphone);
		mTvCity = (TextView) findViewById(R.id.addr_tv_city);
		mEtAddr = (EditText) findViewById(R.id.addr_et_addr);

		mTvCity.setOnClickListener(this);

		if (mUserInfo != null) {
			mEtRevicer.setText(mUserInfo.realname);
			mEtAddr.setText(mUserInfo.address);
			mEtPhone.setText(mUserInfo.telephone);
			// The stored ids are strings parsed with Integer.valueOf, so a null or non-numeric id
			// throws NumberFormatException. A lookup can return null, and the name formatting
			// below substitutes "" in that case.
			Provinces provinces = Provinces.findById(Provinces.class,
					Integer.valueOf(mUserInfo.province_now));
			City city = City.findById(City.class,
					Integer.valueOf(mUserInfo.city_now));
			District district = District.findById(District.class,
					Integer.valueOf(mUserInfo.district_now));
			mCountryArray = new CountryInfo[3];
			mCountryArray[0] = provinces;
			mCountryArray[1] = city;
			mCountryArray[2] = district;
			mOldCountryStr = String
					.format(TMP_CITY,
							((provinces == null) ? "" : provinces.getName()),
							((city == null) ? "" : city.getName()),
							((district == null) ? "" : district.getName()));
			mCountryStr = mOldCountryStr;
			mTvCity.setText(mOldCountryStr);
		}

		mCountryDialog = new CountryDailog(this);
		mCountryDialog
				.setOnCountrySelectedListener(new CountryDailog.OnCountrySelectedListener() {

					@Override
					public void onCountrySelected(CountryInfo[] coutryList) {
						// Reads the first three entries and calls getName on each, so the
						// selection must contain three non-null levels.
						CountryInfo province = coutryList[0];
						CountryInfo city = coutryList[1];
						CountryInfo district = coutryList[2];

						mCountryArray = coutryList;
						mCountryStr = province.getName() + " " + city.getName()
								+ " " + district.getName();
						mTvCity.setText(mCountryStr);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addr_tv_city:
			// Prevents the region dialog from being shown again while it is already open.
			if (!mCountryDialog.isShowing()) {
				mCountryDialog.show();
			}
			break;
		default:
			break;
		}

	}

	private void saveAddr() {
		String reciver = mEtRevicer.getText().toString().trim();
		String phone = mEtPhone.getText().toString().trim();
		String addr = mEtAddr.getText().toString().trim();
		// The checks run in order and the first failure shows its toast and stops; saving or
		// returning happens only when all of them pass.
		if (TextUtils.isEmpty(reciver)) {
			ToastUtil.showShort("\u8bf7\u586b\u5199\u60a8\u7684\u771f\u5b9e\u59d3\u540d");
		} else if (!StringUtil.isPhone(phone)) {
			ToastUtil.showShort("\u8bf7\u586b\u5199\u6b63\u786e\u7684\u8054\u7cfb\u65b9\u5f0f");
		} else if (TextUtils.isEmpty(mCountryStr)) {
			ToastUtil.showShort("\u8bf7\u9009\u62e9\u7701\u5e02\u533a");
		} else if (TextUtils.isEmpty(addr)) {
			ToastUtil.showShort("\u8bf7\u586b\u5199\u8857\u9053\u4fe1\u606f");
		} else if (!mNeedBackInfo) {
			updateAddr(reciver, phone, addr);
		} else {
			Intent data = new Intent();
			data.putExtra("reciver", reciver);
			data.putExtra("phone", phone);
			// Strips the separating spaces from the region and appends the street; for example "A
			// B C" and "X" become "ABCX".
			data.putExtra("addr", mCountryStr.replace(" ", "")
					+ addr);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void updateAddr(String name, String tel, String addr) {
		// The trimmed inputs are compared with the prefilled values. If nothing changed, the
		// screen reports RESULT_CANCELED and closes without any request.
		if (name.equals(mUserInfo.realname) && tel.equals(mUserInfo.telephone)
				&& addr.equals(mUserInfo.address)
				&& mCountryStr.equals(mOldCountryStr)) {
			setResult(RESULT_CANCELED);
			BaseActivityUtil.simpleBack(this);
			return;
		}
		// Ignores further saves while an update request is still in flight.
		if (mAddressHandler != null && !mAddressHandler.isFinished()) {
			return;
		}

		// A prefilled level whose lookup returned null leaves a null slot here, so the user must
		// choose a region before the update can be sent.
		if (mCountryArray[0] == null || mCountryArray[1] == null
				|| mCountryArray[2] == null) {
			ToastUtil.showShort("\u8bf7\u9009\u62e9\u7701\u4efd\u4fe1\u606f");
			return;
		}
		// The text fields go through gson.toJson so they arrive quoted and escaped, while the
		// three region ids are inserted with %d as bare numbers.
		String postcontent = String
				.format("{\"sessionid\":\"%s\","
						+ "\"realname\":%s,"
						+ "\"address\":%s,"
						+ "\"telephone\":%s,"
						+ "\"province_now\":%d,"
						+ "\"city_now\":%d,"
						+ "\"district_now\":%d"
						+ "}",
						WTBApplication.getInstance().getUserSessionId(this),
						gson.toJson(name), gson.toJson(addr), gson.toJson(tel),
						mCountryArray[0].getId(),
						mCountryArray[1].getId(), mCountryArray[2].getId());
		StringEntity httpentity = HttpRequestClient
				.getStringEntity(postcontent);
		mAddressHandler = HttpRequestClient.getAsyncHttpClient().post(this,
				Urls.PROFILE_UPDATE, null, httpentity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<Object>>(this) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseBody,
							ReturnObjectInfo<Object> result) {
						// RESULT_OK tells the caller that the profile changed on the server.
						if (handleError(result)) {
							setResult(RESULT_OK);
							BaseActivityUtil.simpleBack(AddressActivity.this);
						}
					}
				});

	}
}
