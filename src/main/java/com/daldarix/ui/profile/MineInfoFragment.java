/*
 * Shows a user's extended profile (birthday, hometown, current residence, height, several
 * list-based attributes and a contact/address block), fetching the values from the server on every
 * resume and filling the text views. When the arguments mark the profile as the viewer's own, each
 * row becomes tappable and opens a list picker, a date dialog or a region dialog. The chosen value
 * is posted as a small JSON update, and on success the chosen label is written into the tapped
 * view. mPup collects the chosen values and mUserInfo keeps the last fetched profile for the
 * address screen. init must run before initParams, because the query needs mUserid.
 */
package com.daldarix.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.daldarix.R;
import com.daldarix.bean.db.City;
import com.daldarix.bean.db.CountryInfo;
import com.daldarix.bean.db.District;
import com.daldarix.bean.db.Provinces;
import com.daldarix.bean.http.ProfileInfoQueryParams;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ProfileUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.dialog.PopUpSelectDialog;
import com.daldarix.widget.picker.city.CountryDailog;
import com.daldarix.widget.picker.date.DateDailog;

import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Acts as its own click listener for the editable rows and as the date-picker callback for the
 * birthday row.
 */
public class MineInfoFragment extends BaseFragment implements View.OnClickListener, DateDailog.OnDatePickerListener {

	private View mRootView;
	private TextView mTvSize, mTvConstellation, mTvNational, mTvBuyhouse,
			mTvBuycar, mTvSmoking, mTvDrinking, mTvOnechild, mTvSexual,
			mTvTall, mTvEducation, mTvBirthday, mTvHometown, mTvLivein,
			mTvAddress;
	private LinearLayout mLlAddress;
	/**
	 * Last profile returned by the fetch. It stays null until a fetch succeeds and is handed to
	 * the address screen under the key "userinfo".
	 */
	private ProfileUpdateParams mUserInfo;
	private PopUpSelectDialog mSelectDialog;
	private DateDailog mDatePickerDialog;
	/**
	 * Holds values chosen on this screen. Each update request sends only the field or fields just
	 * changed, not the whole object.
	 */
	private ProfileUpdateParams mPup = new ProfileUpdateParams();
	private ProfileUtil mProfileUtil;
	/**
	 * Joins province, city and district names with single spaces; names A, B, C give "A B C".
	 */
	private final String CITY_TMP = "%s %s %s";
	private CountryDailog mCountryDialog;
	private final int REQ_ADDR = 0x00;
	private String mUserid;
	private ProfileInfoQueryParams mProfileParam;
	/**
	 * Handle of the profile fetch, kept so getProfinfo can skip starting a new fetch while one is
	 * still running.
	 */
	private RequestHandle mGetProfileHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept because the pickers anchor on it and the update callback finds the
		// target row inside it by id.
		mRootView = inflater.inflate(R.layout.page_profile_info, container,
				false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init must run first because initParams copies mUserid, which init reads from the
		// arguments.
		init(view);
		initParams();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the rows after returning from the address screen or
		// any other screen.
		getProfinfo();
	}

	private void init(View view) {
		mProfileUtil = new ProfileUtil();
		// getArguments() must return a bundle here; with no arguments set, the call on it throws a
		// NullPointerException.
		boolean isSelf = getArguments().getBoolean("isSelf", false);
		// Without a "userid" argument the logged-in user's own id is used.
		mUserid = getArguments().getString("userid",
				WTBApplication.getInstance().getUserLoginInfo().userid);

		mTvEducation = (TextView) view.findViewById(R.id.profile_info_education);
		mTvSize = (TextView) view.findViewById(R.id.profile_info_size);
		mTvConstellation = (TextView) view
				.findViewById(R.id.profile_info_constellation);
		mTvNational = (TextView) view.findViewById(R.id.profile_info_national);
		mTvBuyhouse = (TextView) view.findViewById(R.id.profile_info_buyhouse);
		mTvBuycar = (TextView) view.findViewById(R.id.profile_info_buycar);
		mTvSmoking = (TextView) view.findViewById(R.id.profile_info_smoking);
		mTvDrinking = (TextView) view.findViewById(R.id.profile_info_drinking);
		mTvOnechild = (TextView) view.findViewById(R.id.profile_info_onechild);
		mTvSexual = (TextView) view.findViewById(R.id.profile_info_sexual);
		mTvTall = (TextView) view.findViewById(R.id.profile_info_tall);
		mTvBirthday = (TextView) view.findViewById(R.id.profile_info_birthday);
		mTvHometown = (TextView) view.findViewById(R.id.profile_info_hometown);
		mTvLivein = (TextView) view.findViewById(R.id.profile_info_livein);
		mTvAddress = (TextView) view.findViewById(R.id.profile_info_address);
		mLlAddress = (LinearLayout) view.findViewById(R.id.profile_ll_address);
		// Only for the viewer's own profile are click listeners attached, the dialogs created and
		// the address row made visible. Otherwise the dialogs stay null, but no row can reach
		// onClick, so they are never used.
		if (isSelf) {
			mTvEducation.setOnClickListener(this);
			mTvSize.setOnClickListener(this);
			mTvConstellation.setOnClickListener(this);
			mTvNational.setOnClickListener(this);
			mTvBuyhouse.setOnClickListener(this);
			mTvBuycar.setOnClickListener(this);
			mTvSmoking.setOnClickListener(this);
			mTvDrinking.setOnClickListener(this);
			mTvOnechild.setOnClickListener(this);
			mTvSexual.setOnClickListener(this);
			mTvTall.setOnClickListener(this);
			mTvBirthday.setOnClickListener(this);
			mTvHometown.setOnClickListener(this);
			mTvLivein.setOnClickListener(this);
			mTvAddress.setOnClickListener(this);
			mDatePickerDialog = new DateDailog(getActivity(),
					R.style.AiTheme_Light);
			mLlAddress.setVisibility(View.VISIBLE);
			mDatePickerDialog.setOnDatePickerListener(this);
			mCountryDialog = new CountryDailog(getActivity());
		}
	}
	/**
	 * Builds the fetch query from the session id, the target user id and the list of field names
	 * the server should return. These are the fields read back in getProfinfo.
	 */
	private void initParams() {
		mProfileParam = new ProfileInfoQueryParams();
		mProfileParam.sessionid = WTBApplication.getInstance()
				.getUserSessionId(getActivity());
		mProfileParam.userid = mUserid;
		mProfileParam.fields.add("birth");
		mProfileParam.fields.add("province");
		mProfileParam.fields.add("city");
		mProfileParam.fields.add("district");
		mProfileParam.fields.add("province_now");
		mProfileParam.fields.add("city_now");
		mProfileParam.fields.add("district_now");
		mProfileParam.fields.add("height");
		mProfileParam.fields.add("constell");
		mProfileParam.fields.add("race");
		mProfileParam.fields.add("house_stat");
		mProfileParam.fields.add("car_stat");
		mProfileParam.fields.add("smoke_stat");
		mProfileParam.fields.add("drink_stat");
		mProfileParam.fields.add("only_child");
		mProfileParam.fields.add("sex_orien");
		mProfileParam.fields.add("education");
		mProfileParam.fields.add("address");
		mProfileParam.fields.add("realname");
		mProfileParam.fields.add("telephone");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_info_birthday:
			mDatePickerDialog.show();
			break;
		// The same region dialog serves hometown and current residence, so its listener is
		// replaced on each tap; the listener set last decides which pair of fields is written.
		case R.id.profile_info_hometown:
			mCountryDialog
					.setOnCountrySelectedListener(new CountryDailog.OnCountrySelectedListener() {
						@Override
						public void onCountrySelected(CountryInfo[] coutryList) {
							// The selection array is read as province, city, district at indices
							// 0, 1 and 2.
							mPup.province = coutryList[0].getId();
							mPup.city = coutryList[1].getId();
							mPup.district = coutryList[2].getId();
							// The JSON is built by hand with ids as %d. Session "s" and ids 1, 2,
							// 3 give {"sessionid":"s","province":1,"city":2,"district":3}.
							String json = String
									.format("{\"sessionid\":\"%s\",\"province\":%d,\"city\":%d,\"district\":%d}",
											WTBApplication
													.getInstance()
													.getUserSessionId(
															getActivity()),
											mPup.province, mPup.city,
											mPup.district);

							updateProfile(json, R.id.profile_info_hometown,
									String.format(CITY_TMP,
											coutryList[0].getName(),
											coutryList[1].getName(),
											coutryList[2].getName()));
						}
					});
			mCountryDialog.show();
			break;
		case R.id.profile_info_livein:
			mCountryDialog
					.setOnCountrySelectedListener(new CountryDailog.OnCountrySelectedListener() {
						@Override
						public void onCountrySelected(CountryInfo[] coutryList) {
							// Same flow as the hometown branch, but it writes the *_now fields
							// that the fetch shows as the current residence.
							mPup.province_now = coutryList[0].getId();
							mPup.city_now = coutryList[1].getId();
							mPup.district_now = coutryList[2].getId();
							String json = String
									.format("{\"sessionid\":\"%s\",\"province_now\":%d,\"city_now\":%d,\"district_now\":%d}",
											WTBApplication
													.getInstance()
													.getUserSessionId(
															getActivity()),
											mPup.province_now, mPup.city_now,
											mPup.district_now);

							updateProfile(json, R.id.profile_info_livein,
									String.format(CITY_TMP,
											coutryList[0].getName(),
											coutryList[1].getName(),
											coutryList[2].getName()));
						}
					});
			mCountryDialog.show();
			break;

		case R.id.profile_info_tall:
			// A new list picker is built on each tap and stored in mSelectDialog, so the item
			// listener hides whichever picker was opened last.
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.heightrange),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							String hei = getResources().getStringArray(
									R.array.heightrange)[position];
							// The label is turned into a number by dropping "cm"; "170cm" gives
							// 170. Integer.valueOf throws NumberFormatException if any other text
							// remains.
							mPup.height = Integer.valueOf(hei.replace("cm", ""));
							updateProfile("height", mPup.height,
									R.id.profile_info_tall, getResources()
											.getStringArray(R.array.heightrange)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;
		case R.id.profile_info_education:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.education),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The list position itself is sent as the value. The fetch maps it
							// back by indexing the same array, so the array order must match the
							// stored codes. The same holds for every list picker below.
							mPup.education = position;
							updateProfile("education", position,
									R.id.profile_info_education,
									getResources().getStringArray(R.array.education)[position]);

							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;
		case R.id.profile_info_size:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.bodysize),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.body_size = position;
							updateProfile("body_size", position,
									R.id.profile_info_size, getResources()
											.getStringArray(R.array.bodysize)[position]);

							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;
		case R.id.profile_info_constellation:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.constell),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.constell = position;
							updateProfile("constell", position,
									R.id.profile_info_constellation,
									getResources().getStringArray(R.array.constell)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_national:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.race), new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mPup.race = position;
					updateProfile("race", position,
							R.id.profile_info_national, getResources()
									.getStringArray(R.array.race)[position]);
					mSelectDialog.hidden();
				}
			});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_buyhouse:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.housestat),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.house_stat = position;
							updateProfile("house_stat", position,
									R.id.profile_info_buyhouse, getResources()
											.getStringArray(R.array.housestat)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_buycar:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.carstat),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.car_stat = position;
							updateProfile("car_stat", position,
									R.id.profile_info_buycar, getResources()
											.getStringArray(R.array.carstat)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_smoking:

			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.smokestat),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.smoke_stat = position;
							updateProfile("smoke_stat", position,
									R.id.profile_info_smoking, getResources()
											.getStringArray(R.array.smokestat)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_drinking:
			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.drinkstat),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.drink_stat = position;
							updateProfile("drink_stat", position,
									R.id.profile_info_drinking, getResources()
											.getStringArray(R.array.drinkstat)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_onechild:

			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.onlychild),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.only_child = position;
							updateProfile("only_child", position,
									R.id.profile_info_onechild, getResources()
											.getStringArray(R.array.onlychild)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;

		case R.id.profile_info_sexual:

			mSelectDialog = new PopUpSelectDialog(getActivity(), getResources()
					.getStringArray(R.array.sexorien),
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mPup.sex_orien = position;
							updateProfile("sex_orien", position,
									R.id.profile_info_sexual, getResources()
											.getStringArray(R.array.sexorien)[position]);
							mSelectDialog.hidden();
						}
					});
			mSelectDialog.show(mRootView);
			break;
		// Opens the address editor with the last fetched profile, which is still null if no fetch
		// has succeeded yet.
		case R.id.profile_info_address:
			Intent intent = new Intent(getActivity(), AddressActivity.class);
			Bundle data = new Bundle();
			data.putSerializable("userinfo", mUserInfo);
			intent.putExtras(data);
			BaseActivityUtil.startActivity(getActivity(), intent, false,
					false);
			break;
		}
	}

	@Override
	public void onDatePick(Calendar selectDate) {
		// Calendar.MONTH is zero-based, hence the +1.
		int month = selectDate.get(Calendar.MONTH) + 1;
		// Builds a yyyymmdd integer by string concatenation with zero padding; 5 March 1990 gives
		// "1990" + "03" + "05", which is 19900305.
		mPup.birth = Integer.valueOf(selectDate.get(Calendar.YEAR)
				+ (month < 10 ? "0" + month : "" + month)
				+ (selectDate.get(Calendar.DAY_OF_MONTH) < 10 ? "0"
						+ selectDate.get(Calendar.DAY_OF_MONTH) : selectDate
						.get(Calendar.DAY_OF_MONTH)));
		updateProfile("birth", mPup.birth, R.id.profile_info_birthday,
				StringUtil.getDateString(selectDate.getTime()));
	}

	private void getProfinfo() {
		// A new fetch starts only when there is no earlier one or the earlier one has finished, so
		// quick repeated resumes do not stack requests.
		if (mGetProfileHandler == null
				|| mGetProfileHandler.isFinished()) {
			StringEntity httpEntity = HttpRequestClient
					.getStringEntity(gson.toJson(mProfileParam));
			mGetProfileHandler = HttpRequestClient.getAsyncHttpClient().post(
					getActivity(),
					Urls.PROFILE_GET,
					null,
					httpEntity,
					"application/javascript",
					new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
							getActivity()) {
						@Override
						public void onSuccess(
								int statusCode,
								Header[] headers,
								String responseBody,
								ReturnObjectInfo<ProfileUpdateParams> result) {
							// 界面已离开就不再填
							if (isAdded() && handleError(result)) {
								// The rows are filled only when the fragment is still attached and
								// handleError accepts the result. A null data object leaves the
								// rows unchanged.
								mUserInfo = result.data;
								if (mUserInfo == null) {
									return;
								}
								// The session id is set on the fetched object because that object
								// is passed on to the address screen.
								mUserInfo.sessionid = WTBApplication
										.getInstance().getUserSessionId(
												getActivity());
								String addr = "";
								Provinces provinces = null;
								City city;
								District district;

								if (mUserInfo.birth > 0) {
									mTvBirthday
											.setText(mProfileUtil
													.getBirthdayString(mUserInfo.birth));
								}
								// A region is shown only when all three ids are positive; the ids
								// are resolved to names through the local database by id.
								if (mUserInfo.province > 0
										&& mUserInfo.city > 0
										&& mUserInfo.district > 0) {
									provinces = Provinces.findById(
											Provinces.class,
											mUserInfo.province);
									city = City.findById(City.class,
											mUserInfo.city);
									district = District.findById(
											District.class, mUserInfo.district);
									mTvHometown.setText(String.format(CITY_TMP,
											provinces.getName(), city.getName(),
											district.getName()));
								}
								// city and district are cleared so the address block below uses
								// only the current-residence lookup. provinces is not cleared, but
								// with city and district null the check there still fails unless
								// that lookup ran.
								city = null;
								district = null;
								if (mUserInfo.province_now > 0
										&& mUserInfo.city_now > 0
										&& mUserInfo.district_now > 0) {
									provinces = Provinces.findById(
											Provinces.class,
											mUserInfo.province_now);
									city = City.findById(City.class,
											mUserInfo.city_now);
									district = District.findById(
											District.class,
											mUserInfo.district_now);
									mTvLivein.setText(String.format(CITY_TMP,
											provinces.getName(), city.getName(),
											district.getName()));
								}
								// Negative values leave a row as it is; a height of 0 is still
								// shown, as "0cm".
								if (mUserInfo.height >= 0) {
									mTvTall.setText(mUserInfo.height + "cm");
								}
								// The stored number is used as an index into the string array, and
								// a value past the array's end throws. The same holds for each
								// list-based row below.
								if (mUserInfo.education >= 0) {
									mTvEducation.setText(getString(
											R.array.education,
											mUserInfo.education));
								}
								if (mUserInfo.body_size >= 0) {
									mTvSize.setText(getString(
											R.array.bodysize,
											mUserInfo.body_size));
								}
								if (mUserInfo.constell >= 0) {
									mTvConstellation.setText(getString(
											R.array.constell,
											mUserInfo.constell));
								}
								if (mUserInfo.race >= 0) {
									mTvNational.setText(getString(
											R.array.race, mUserInfo.race));
								}
								if (mUserInfo.house_stat >= 0) {
									mTvBuyhouse.setText(getString(
											R.array.housestat,
											mUserInfo.house_stat));
								}
								if (mUserInfo.car_stat >= 0) {
									mTvBuycar.setText(getString(
											R.array.carstat, mUserInfo.car_stat));
								}
								if (mUserInfo.smoke_stat >= 0) {
									mTvSmoking.setText(getString(
											R.array.smokestat,
											mUserInfo.smoke_stat));
								}
								if (mUserInfo.drink_stat >= 0) {
									mTvDrinking.setText(getString(
											R.array.drinkstat,
											mUserInfo.drink_stat));
								}
								if (mUserInfo.only_child >= 0) {
									mTvOnechild.setText(getString(
											R.array.onlychild,
											mUserInfo.only_child));
								}
								if (mUserInfo.sex_orien >= 0) {
									mTvSexual.setText(getString(
											R.array.sexorien,
											mUserInfo.sex_orien));
								}
								// The address text is assembled as "name phone", a newline, the
								// region line, then the street address. A name "R" with phone "T"
								// starts "R T\n", and a name alone gives "R \n". With neither, no
								// leading newline is added.
								if (!TextUtils.isEmpty(mUserInfo.realname)) {
									addr += mUserInfo.realname + " ";
								}
								if (!TextUtils.isEmpty(mUserInfo.telephone)) {
									addr += mUserInfo.telephone + "\n";
								} else if (!TextUtils.isEmpty(addr)) {
									addr += "\n";
								}
								// The region line uses the current-residence names, not the
								// hometown.
								if (provinces != null && city != null
										&& district != null) {
									addr += provinces.getName() + " "
											+ city.getName() + " "
											+ district.getName() + "\n";
								}
								if (!TextUtils.isEmpty(mUserInfo.address)) {
									addr += mUserInfo.address;
								}
								mTvAddress.setText(addr);
							}
						}
					});
		}
	}

	/**
	 * Returns the entry at index from a string array resource. An index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getString(int arrayId, int index) {
		return getActivity().getResources().getStringArray(arrayId)[index];
	}

	/**
	 * Wraps one integer field in a JSON body; ("height", 170) gives
	 * {"sessionid":"…","height":170}. show is the id of the view to update and showTxt is the text
	 * it receives.
	 */
	private void updateProfile(String fielidName, int intval, final int show,
			final String showTxt) {
		String json = String.format("{\"sessionid\":\"%s\",\"%s\":%d}",
				WTBApplication.getInstance().getUserSessionId(getActivity()),
				fielidName, intval);

		updateProfile(json, show, showTxt);
	}

	/**
	 * Posts the JSON to the update endpoint. The row keeps its old text until the server accepts
	 * the change.
	 */
	private void updateProfile(String json, final int show, final String showTxt) {
		StringEntity httpEntity = HttpRequestClient.getStringEntity(json);
		HttpRequestClient
				.getAsyncHttpClient()
				.post(getActivity(),
						Urls.PROFILE_UPDATE,
						null,
						httpEntity,
						"application/javascript",
						new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
								getActivity()) {
							@Override
							public void onSuccess(
									int statusCode,
									Header[] headers,
									String responseBody,
									ReturnObjectInfo<ProfileUpdateParams> result) {
								if (handleError(result)) {
									// A birthday or constellation change also makes the parent
									// reload its own profile data. This assumes the parent
									// fragment is a MineFragment; the cast fails otherwise.
									if(show == R.id.profile_info_birthday
											|| show == R.id.profile_info_constellation){
										((MineFragment)getParentFragment()).getProinfo();
									}
									((TextView) mRootView.findViewById(show))
											.setText(showTxt);
								}
							}
						});
	}
}
