/*
 * Shows a user profile screen, either the signed-in user's own editable one or another user's
 * read-only one, chosen by the "isSelf" argument. onCreateView reads isSelf and userid into
 * fields, builds three child tabs that all get those values, and wires a radio group to switch
 * tabs. onViewCreated then binds the header views and calls getProinfo, whose server response
 * fills those views, so the views must exist before the request is sent. On the own profile,
 * header clicks open settings, orders, a photo screen or a nickname dialog. A returned photo goes
 * through three steps: fetch an upload token, upload the PNG bytes, then save the returned key as
 * picid and reload the profile.
 */
package com.daldarix.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.daldarix.R;
import com.daldarix.bean.Constant;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.bean.result.QiNiu;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.login.LoginActivity;
import com.daldarix.ui.msg.order.OrderListActivity;
import com.daldarix.ui.nearby.PublishActivity;
import com.daldarix.ui.nearby.TakePhotoActivity;
import com.daldarix.ui.setting.SettingListActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.SharedPreferencesUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.util.im.IMUtil;
import com.daldarix.widget.MoreLineRadioGroup;
import com.daldarix.widget.SexView;
import com.daldarix.widget.dialog.TextEditDialog;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements View.OnClickListener,
		Serializable {

	private static final long serialVersionUID = 3668184771722234693L;

	/**
	 * Request codes that onActivityResult uses to tell results apart.
	 */
	private static final int REQ_HEAD = 0;
	private static final int REQ_LOGOUT = 1;
	/**
	 * Handled in onActivityResult, where a returned photo is passed on to PublishActivity.
	 */
	public static final int REQ_ADDFRANK = 2;
	/**
	 * These indexes are tab positions, so they must match the order of mFragments, because tabs
	 * are added in array order.
	 */
	public static final int INDEX_FRANK = 0;
	public static final int INDEX_INFO = 1;
	public static final int INDEX_MOODLIST = 2;
	private TextView mTvMyOrder, mTvSetting, mTvName, mTvAge, mTvCol,
			mTvTbb, mTvBack, mTvDistance;
	private ImageView mIvHead;
	private SexView mSexView;
	private RadioButton mRbInfo, mRbFrank, mRbMoodList;
	private MoreLineRadioGroup mRgTabs;
	private LinearLayout mLlTbb;
	private FragmentTabHost mTabHost;
	/**
	 * Set in onCreateView from the arguments; init and getProinfo both branch on it later.
	 */
	private boolean mIsSelf;
	/**
	 * Handle of the pending upload-token request; uploadPhoto ignores a new photo while this
	 * request has not finished.
	 */
	private RequestHandle mQiNiuHandle;
	/**
	 * Whose profile is fetched; it is also handed to each child tab.
	 */
	private String mUserid;

	/**
	 * Array order defines the tab indexes INDEX_FRANK, INDEX_INFO and INDEX_MOODLIST.
	 */
	private final Class[] mFragments = { MineFrankFragment.class,
			MineInfoFragment.class, MineMoodlistFragment.class };

	/**
	 * Builds a fragment for viewing another user: isSelf is stored as false, so onCreateView shows
	 * back and distance instead of the own-profile controls.
	 */
	public static MineFragment getInstance(final String userid) {
		MineFragment minefragment = new MineFragment();
		Bundle data = new Bundle();
		data.putBoolean("isSelf", false);
		data.putString("userid", userid);
		minefragment.setArguments(data);
		return minefragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);
		mTabHost = (FragmentTabHost) rootView
				.findViewById(R.id.profile_tb_container);
		// setup must run before addTab, which puts each child fragment into profile_fl_container.
		mTabHost.setup(getActivity(), getChildFragmentManager(),
				R.id.profile_fl_container);
		int count = mFragments.length;
		mIsSelf = getArguments().getBoolean("isSelf", false);
		// When the arguments carry no "userid", the signed-in user's id from the cached login info
		// is used.
		mUserid = getArguments().getString(
				"userid",
				WTBApplication.getInstance().getUserLoginInfo().userid);
		// A single Bundle is passed to all three tabs, so every child fragment gets the same
		// isSelf and userid.
		Bundle data = new Bundle();
		data.putBoolean("isSelf", mIsSelf);
		data.putString("userid", mUserid);
		for (int i = 0; i < count; i++) {
			// Tag and indicator are just the index, e.g. "0" for tab 0; the visible tab controls
			// are the radio buttons in mRgTabs.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(i))
					.setIndicator(String.valueOf(i));
			mTabHost.addTab(tabSpec, mFragments[i], data);
		}
		// Own profile: relabels the three buttons and shows the cached balance at once; getProinfo
		// later overwrites it with the server value.
		if (mIsSelf) {
			mRbFrank = (RadioButton) rootView
					.findViewById(R.id.profile_rb_frank);
			mRbInfo = (RadioButton) rootView.findViewById(R.id.profile_rb_info);
			mRbMoodList = (RadioButton) rootView
					.findViewById(R.id.profile_rb_moodlist); // 心情
			mRbFrank.setText(R.string.manfrank_my);
			mRbInfo.setText(R.string.maninfo_my);
			mRbMoodList.setText(R.string.manmoodlist_my);
			mLlTbb = (LinearLayout) rootView.findViewById(R.id.profile_ll_tbb);
			mLlTbb.setVisibility(View.VISIBLE);
			mTvTbb = (TextView) rootView.findViewById(R.id.profile_tv_tbb);
			mTvTbb.setText(String.valueOf(WTBApplication.getInstance()
					.getUserLoginInfo().tbb));
		} else {
			// Other user's profile: mTvTbb is never looked up and stays null, which getProinfo
			// checks before writing the balance.
			mTvDistance = (TextView) rootView
					.findViewById(R.id.profile_tv_distance);
			mTvDistance.setVisibility(View.VISIBLE);
			mTvBack = (TextView) rootView.findViewById(R.id.title_tv_back);
			mTvBack.setVisibility(View.VISIBLE);
			mTvBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
		mRgTabs = (MoreLineRadioGroup) rootView.findViewById(R.id.profile_rb_tab);
		mRgTabs.setOnCheckedChangeListener(new MoreLineRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final MoreLineRadioGroup group,
					final int checkedId) {
				switch (checkedId) {
				case R.id.profile_rb_frank:
					mTabHost.setCurrentTab(INDEX_FRANK);
					break;
				case R.id.profile_rb_info:
					mTabHost.setCurrentTab(INDEX_INFO);
					break;
				case R.id.profile_rb_moodlist:
					mTabHost.setCurrentTab(INDEX_MOODLIST);
					break;

				default:
					break;
				}
			}
		});
		// The listener is set first, so this check reaches it and selects tab 0 on start.
		mRgTabs.check(R.id.profile_rb_frank);

		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init must run before getProinfo because the response callback writes into the views init
		// looks up.
		init(view);
		getProinfo();
	}

	private void init(final View view) {
		mTvMyOrder = (TextView) view.findViewById(R.id.title_tv_order);
		mTvSetting = (TextView) view.findViewById(R.id.title_tv_setting);
		mIvHead = (ImageView) view.findViewById(R.id.profile_iv_headshot);
		mTvName = (TextView) view.findViewById(R.id.profile_tv_name);
		// Only the own profile gets click listeners; on another user's profile the head image and
		// name do nothing when tapped.
		if (mIsSelf) {
			mTvMyOrder.setOnClickListener(this);
			mTvSetting.setOnClickListener(this);
			mIvHead.setOnClickListener(this);
			mTvName.setOnClickListener(this);
		} else {
			mTvMyOrder.setVisibility(View.GONE);
			mTvSetting.setVisibility(View.GONE);
		}
		mSexView = (SexView) view.findViewById(R.id.profile_iv_sex);
		mTvAge = (TextView) view.findViewById(R.id.profile_tv_age);
		mTvCol = (TextView) view.findViewById(R.id.profile_tv_col);
		// One-shot flag: if set, the nickname dialog opens at once through performClick, and the
		// flag is cleared so this happens only once. Without a listener (not own profile), the
		// click does nothing but the flag is still cleared.
		if (SharedPreferencesUtil.getInstance().readBoolean("isFromList", false)) {
			mTvName.performClick();
			SharedPreferencesUtil.getInstance().write("isFromList", false);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.title_tv_setting: {
			Intent intent = new Intent(getActivity(), SettingListActivity.class);
			// A RESULT_OK reply to REQ_LOGOUT makes onActivityResult open the login screen.
			startActivityForResult(intent, REQ_LOGOUT);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
			break;
		case R.id.title_tv_order: {
			BaseActivityUtil.startActivity(getActivity(),
					OrderListActivity.class, false);
		}
			break;
		case R.id.profile_iv_headshot: { // 照片
			Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
			// The captured bitmap comes back under the "data" extra and is handled in
			// onActivityResult.
			startActivityForResult(intent, REQ_HEAD);
		}
			break;
		case R.id.profile_tv_name: {
			TextEditDialog dialog = new TextEditDialog(getActivity(),
					mTvName.getText().toString().trim(), "修改昵称",
					new TextEditDialog.OnTagEditLinstener() {

						@Override
						public void onTagEdit(final String text) {
							// JSONObject.quote escapes the nickname and adds its own surrounding
							// quotes, so this %s has none in the template; a name containing a
							// quote mark still gives valid JSON.
							String param = String
									.format("{\"sessionid\":\"%s\",\"nickname\":%s}",
											WTBApplication.getInstance()
													.getUserSessionId(
															getActivity()),
											JSONObject.quote(text));

							StringEntity httpEntity = HttpRequestClient
									.getStringEntity(param);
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
														final int statusCode,
														final Header[] headers,
														final String responseString,
														final ReturnObjectInfo<ProfileUpdateParams> result) {
													// Only when handleError(result) returns true are the
													// label, the saved login info and the IM nickname
													// changed, so all three stay in step with the
													// server.
													if (handleError(result)) {
														mTvName.setText(text);
														UserLoginInfo userInfo = WTBApplication
																.getInstance()
																.getUserLoginInfo();
														userInfo.nickname = text;
														WTBApplication
																.getInstance()
																.saveUserLoginInfo(
																		userInfo);
														IMUtil.getInstance()
																.changeNickName(
																		text);
													}
												}
											});
						}
					});
			dialog.show();
		}
		default:
			break;
		}
	}

	protected void getProinfo() {

		// gson turns the field list into a JSON array, e.g.
		// "fields":["nickname","gender","birth","picid","tbb","constell"], which is why this %s
		// has no quotes.
		String param = String.format(
				"{\"sessionid\":\"%s\",\"userid\":\"%s\",\"fields\":%s}",
				WTBApplication.getInstance().getUserSessionId(getActivity()),
				mUserid, gson.toJson(new String[] { "nickname", "gender",
						"birth", "picid", "tbb", "constell" }));

		StringEntity httpEntity = HttpRequestClient.getStringEntity(param);
		HttpRequestClient
				.getAsyncHttpClient()
				.post(getActivity(),
						Urls.PROFILE_GET,
						null,
						httpEntity,
						"application/javascript",
						new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
								getActivity()) {
							@Override
							public void onSuccess(
									final int statusCode,
									final Header[] headers,
									final String responseString,
									final ReturnObjectInfo<ProfileUpdateParams> result) {
								if (handleError(result)) {
									ProfileUpdateParams pp = result.data;
									if (pp != null) {
										// The own profile gets a fixed title; another user's
										// profile is titled with their nickname.
										if(mIsSelf) {
											titleUtil.setTitleTxt(R.string.mine_title);
										} else {
											titleUtil.setTitleTxt(pp.nickname );
										}
										mTvName.setText(pp.nickname);
										mSexView.setSex(pp.gender == Constant.GENDER_MAN);
										// The placeholder head is chosen by gender and shown only
										// if loading the remote picture fails.
										int defaultHeadRes = pp.gender == Constant.GENDER_MAN ? R.drawable.man
												: R.drawable.woman;
										// Example: if StringUtil.getAge(pp.birth) returns 25, the
										// label reads "25" followed by the 岁 suffix.
										mTvAge.setText(new StringBuilder(
												String.valueOf(StringUtil
														.getAge(pp.birth)))
												.append("岁").toString());
										// constell is used directly as an index into the
										// R.array.constell string array.
										mTvCol.setText(getResources()
												.getStringArray(
														R.array.constell)[pp.constell]);

										ImageLoader.getInstance().displayImage(
												UrlsUtil.getPicHttpPath(pp.picid),
												mIvHead,
												new DisplayImageOptions.Builder()
														.showImageOnFail(defaultHeadRes)
														.build());

										// Null when viewing another user, since onCreateView only
										// looks this view up for the own profile.
										if (mTvTbb != null) {
											mTvTbb.setText(String
													.valueOf(pp.tbb));
										}
									}
								}
							}

							@Override
							public void onFailure(
									final int statusCode,
									final Header[] headers,
									final Throwable throwable,
									final String responseString,
									final ReturnObjectInfo<ProfileUpdateParams> errorResult) {
								// Only passes the failure on to the base handler; no view is
								// changed.
								super.onFailure(statusCode, headers, throwable,
										responseString, errorResult);
							}
						});

	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照返回
		if (requestCode == REQ_HEAD && resultCode == Activity.RESULT_OK) {
			Bitmap photo = data.getExtras().getParcelable("data");
			uploadPhoto(photo);
			return;
		}
		// 注销
		if (requestCode == REQ_LOGOUT && resultCode == Activity.RESULT_OK) {
			BaseActivityUtil.startActivity(getActivity(), LoginActivity.class,
					true);
		}

		// A returned photo is passed to PublishActivity in the "photo" extra; a null bitmap is
		// ignored here.
		if (REQ_ADDFRANK == requestCode && resultCode == Activity.RESULT_OK) {
			Bitmap photo = data.getExtras().getParcelable("data");
			if (photo != null) {
				Intent intent = new Intent(getActivity(),
						PublishActivity.class);
				intent.putExtra("photo", photo);
				BaseActivityUtil.startActivity(getActivity(), intent, false,
						false);
			}
		}
	}

	private void uploadPhoto(final Bitmap photo) {
		// A result with no bitmap only shows a toast; no request is sent.
		if (photo == null) {
			ToastUtil.showShort("照片为空，请重新选择。");
			return;
		}

		// Only the token request is tracked, so this check covers the time until the token reply
		// arrives, not the upload that follows.
		if (mQiNiuHandle != null && !mQiNiuHandle.isFinished()) {
			return;
		}
		// The token request body holds nothing but the session id.
		String json = String.format("{\"sessionid\":\"%s\"}", WTBApplication
				.getInstance().getUserSessionId(getActivity()));

		StringEntity httpEntity = HttpRequestClient.getStringEntity(json);
		mQiNiuHandle = HttpRequestClient.getAsyncHttpClient().post(
				getActivity(),
				Urls.QINIU_TOKEN,
				null,
				httpEntity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<QiNiu>>(getActivity()) {
					@Override
					public void onSuccess(final int statusCode,
							final Header[] headers, final String responseString,
							final ReturnObjectInfo<QiNiu> result) {
						if (handleError(result)) {
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 100 has no effect on the
							// bytes.
							photo.compress(Bitmap.CompressFormat.PNG, 100, bao);
							byte[] data = bao.toByteArray();

							UploadManager uploadManager = UrlsUtil.getUploadManager();
							// The key passed is null and the options are null; the stored key is
							// read back from the response's "key" field below.
							uploadManager.put(data, null, result.data.token,
									new UpCompletionHandler() {
										@Override
										public void complete(final String key, final ResponseInfo info,
												final JSONObject response) {
											// failed uploads deliver no response body
											if (response == null) {
												ToastUtil.showShort("头像上传失败，请稍后重试");
												return;
											}

											// The key returned by the upload becomes the profile's
											// picid.
											String param = String.format(
													"{\"sessionid\":\"%s\",\"picid\":\"%s\"}",
													WTBApplication
															.getInstance()
															.getUserSessionId(
																	getActivity()),
													response.optString("key"));

											StringEntity httpEntity = HttpRequestClient
													.getStringEntity(param);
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
																		final int statusCode,
																		final Header[] headers,
																		final String responseString,
																		final ReturnObjectInfo<ProfileUpdateParams> result) {
																	if (handleError(result)) {
																		// Re-fetches the profile so the header shows the new
																		// picture from the updated picid.
																		getProinfo();
																	}
																}
															});
										}
									}, null);
						}
					}
				});
	}
}
