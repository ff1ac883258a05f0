/*
 * Cascading province/city/district picker with three lists side by side, filled from Sugar ORM
 * tables. Choosing a province queries cities whose PID equals its id, and choosing a city queries
 * districts the same way. mSelected records the chain; each pick at a higher level clears the
 * levels below it. OK reports only when a district is chosen, passes a copy of the three slots to
 * the listener set by setOnCountrySelectedListener, and then dismisses.
 */
package com.daldarix.widget.picker.city;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daldarix.bean.db.City;
import com.daldarix.bean.db.CountryInfo;
import com.daldarix.bean.db.District;
import com.daldarix.bean.db.Provinces;
import com.daldarix.util.ToastUtil;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 省市区选择(数据来自wtb.db)
 */
public class CountryDailog extends Dialog {

	public interface OnCountrySelectedListener {
		void onCountrySelected(CountryInfo[] coutryList);
	}

	private ListView mLvProvince, mLvCity, mLvDistrict;
	private List<Provinces> mProvinces;
	private List<City> mCities = new ArrayList<City>();
	private List<District> mDistricts = new ArrayList<District>();
	/**
	 * Slot 0 holds the province, 1 the city and 2 the district; null means that level is not
	 * picked. Since higher picks null the lower slots, a non-null district always comes with a
	 * matching city and province.
	 */
	private CountryInfo[] mSelected = new CountryInfo[3];
	private OnCountrySelectedListener mListener;

	public CountryDailog(Context context) {
		super(context);
		setTitle("选择地区");
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llLists = new LinearLayout(context);
		mLvProvince = addList(llLists);
		mLvCity = addList(llLists);
		mLvDistrict = addList(llLists);
		ll.addView(llLists);
		Button btnOk = new Button(context);
		btnOk.setText("确定");
		ll.addView(btnOk);
		setContentView(ll);

		// Every province is read synchronously on the constructing thread before the dialog is
		// shown.
		mProvinces = SugarRecord.listAll(Provinces.class);
		fill(mLvProvince, mProvinces);
		mLvProvince.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelected[0] = mProvinces.get(position);
				// Without this reset, a city or district from an earlier province could still be
				// reported after the user switches province.
				mSelected[1] = mSelected[2] = null;
				// Cities are matched on their PID column. For example, a province with id 3 runs
				// "PID = ?" with the argument "3".
				mCities = SugarRecord.find(City.class, "PID = ?", String.valueOf(mSelected[0].getId()));
				// The district list is emptied, so the third column stays blank until a city in
				// the new province is tapped.
				mDistricts.clear();
				fill(mLvCity, mCities);
				fill(mLvDistrict, mDistricts);
			}
		});
		mLvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelected[1] = mCities.get(position);
				mSelected[2] = null;
				// Districts reference their city's id through the same PID column, so tapping a
				// city replaces the whole district list.
				mDistricts = SugarRecord.find(District.class, "PID = ?", String.valueOf(mSelected[1].getId()));
				fill(mLvDistrict, mDistricts);
			}
		});
		mLvDistrict.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelected[2] = mDistricts.get(position);
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One check is enough: by the invariant on mSelected, a chosen district implies
				// the province and city are chosen too.
				if (mSelected[2] == null) {
					ToastUtil.showShort("请选择省、市、区");
					return;
				}
				// clone gives the listener its own array, so later taps in this dialog don't alter
				// what it received. The CountryInfo objects themselves are shared.
				mListener.onCountrySelected(mSelected.clone());
				dismiss();
			}
		});
	}

	private ListView addList(LinearLayout parent) {
		ListView lv = new ListView(getContext());
		// Single choice mode, together with the activated row layout used in fill, highlights the
		// tapped row in each column.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Zero width with weight 1 gives each of the three lists a third of the row.
		parent.addView(lv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return lv;
	}

	/**
	 * Names are added in list order, so a row's position equals its index in the backing list; the
	 * click handlers rely on this when they call get(position).
	 */
	private void fill(ListView lv, List<? extends CountryInfo> list) {
		List<String> names = new ArrayList<String>();
		for (CountryInfo info : list) {
			names.add(info.getName());
		}
		lv.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_activated_1, names));
	}

	public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
		mListener = listener;
	}
}
