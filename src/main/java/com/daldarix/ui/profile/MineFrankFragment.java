/*
 * Shows a user's profile "tanbai" text and four tag categories, and lets the owner of the profile
 * edit them. onViewCreated picks the user id, wires the views in init, then sends one profile
 * query and up to four tag fetches; their async handlers fill the views. Each edit checkbox turns
 * its section's edit mode on when checked and posts the edited data when unchecked. The response
 * then decides the checkbox state: success returns it to "edit", while an error or failure puts it
 * back to checked so the user can retry. All checkbox resets made by code go through resetEdit,
 * which mutes the listener while it changes the box.
 */
package com.daldarix.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.daldarix.R;
import com.daldarix.bean.Constant;
import com.daldarix.bean.db.UserLoginInfo;
import com.daldarix.bean.http.ProfileInfoQueryParams;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.bean.result.TagInfoList;
import com.daldarix.ui.BaseFragment;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;
import com.daldarix.widget.tag.CheckTagLayout;
import com.daldarix.widget.tag.InfoTagAutoLineLayout;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Listens both to the edit checkboxes and to the tag picker; the picker's change callback saves
 * the liked category straight away.
 */
public class MineFrankFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener, CheckTagLayout.OnCheckedChangeListener {

	private CheckTagLayout mCheckTagLayout;

	private EditText mEtFrank;

	/**
	 * Decides whether the edit checkboxes are shown and whether the tag picker accepts input.
	 */
	private boolean mIsSelf;

	private InfoTagAutoLineLayout mIaLiked;

	private InfoTagAutoLineLayout mIaHated;
	private InfoTagAutoLineLayout mIaDisadvantages;
	private InfoTagAutoLineLayout mIaAdvantages;
	private CheckBox mCbLike;
	private CheckBox mCbHate;
	private CheckBox mCbAdv;
	private CheckBox mCbDisAdv;
	private CheckBox mCbFrank;

	/**
	 * Category codes are sent as "cate" in tag requests and also route each response to its
	 * section in getTag and mulityReset.
	 */
	private final int CATE_LIKE = 1;
	private final int CATE_HATE = 2;
	// 优点
	private final int CATE_ADV = 3;
	// 缺点
	private final int CATE_DISADV = 4;

	/**
	 * Kept so resetEdit can look up checkboxes by id inside async callbacks that run after init.
	 */
	private View mRootView;
	/**
	 * Owner of the displayed profile; getTag sends nothing while it is empty.
	 */
	private String mUserId;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.page_profile_frank, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Assumes arguments were set; the user id comes from the login info for one's own profile,
		// otherwise from the "userid" argument.
		mIsSelf = getArguments().getBoolean("isSelf", false);
		if (mIsSelf) {
			mUserId = WTBApplication.getInstance().getUserLoginInfo().userid;
		} else {
			mUserId = getArguments().getString("userid");
		}
		// init must run before the requests, because their callbacks write into the views it looks
		// up.
		init(view);
		handlerDialog();
		getMineInfo();
		getTags();

	}

	private void handlerDialog() {

	}

	private void init(View view) {

		mRootView = view;
		mIaLiked = (InfoTagAutoLineLayout) view
				.findViewById(R.id.profile_ia_liked);
		mIaHated = (InfoTagAutoLineLayout) view
				.findViewById(R.id.profile_ia_hate);
		mIaDisadvantages = (InfoTagAutoLineLayout) view
				.findViewById(R.id.profile_ia_disadvantages);
		mIaAdvantages = (InfoTagAutoLineLayout) view
				.findViewById(R.id.profile_ia_advantages);
		mEtFrank = (EditText) view.findViewById(R.id.profile_et_frank);

		mCbLike = (CheckBox) view.findViewById(R.id.profile_cb_editlike);
		mCbHate = (CheckBox) view.findViewById(R.id.profile_cb_edithate);
		mCbAdv = (CheckBox) view.findViewById(R.id.profile_cb_editadvantages);
		mCbDisAdv = (CheckBox) view
				.findViewById(R.id.profile_cb_editdisadvantages);
		mCbFrank = (CheckBox) view.findViewById(R.id.profile_cb_editfrank);
		mCbLike.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);
		mCbLike.setOnCheckedChangeListener(this);
		mCbHate.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);
		mCbHate.setOnCheckedChangeListener(this);
		mCbAdv.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);
		mCbAdv.setOnCheckedChangeListener(this);
		mCbDisAdv.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);
		mCbDisAdv.setOnCheckedChangeListener(this);
		mCbFrank.setVisibility(mIsSelf ? View.VISIBLE : View.GONE);
		mCbFrank.setOnCheckedChangeListener(this);

		mCheckTagLayout = (CheckTagLayout) view
				.findViewById(R.id.profile_ctl_liked);
		// The tag list depends on the logged-in user's gender, not the viewed user's; any gender
		// other than GENDER_MAN gets the woman list.
		UserLoginInfo userinfo = WTBApplication.getInstance()
				.getUserLoginInfoNeedLogin(getActivity());
		String[] source = getResources().getStringArray(R.array.tags_man);
		if (userinfo.gender != Constant.GENDER_MAN) {
			source = getResources().getStringArray(R.array.tags_woman);
		}
		mCheckTagLayout.setReadOnly(!mIsSelf);
		mCheckTagLayout.setDataSource(source);
		mCheckTagLayout.setOnCheckedChangeListener(this);

		// The text field starts disabled and is only enabled while the frank checkbox is checked.
		mEtFrank.setEnabled(false);

	}

	private void getMineInfo() {

		ProfileInfoQueryParams userInfo = new ProfileInfoQueryParams();
		userInfo.sessionid = WTBApplication.getInstance().getUserSessionId(
				getActivity());

		userInfo.userid = mUserId;
		// Asks the server for the tanbai field only.
		userInfo.fields.add("tanbai");

		StringEntity httpEntity = HttpRequestClient.getStringEntity(gson
				.toJson(userInfo));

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
									int statusCode,
									Header[] headers,
									String rawResponse,
									ReturnObjectInfo<ProfileUpdateParams> result) {

								// A missing or empty tanbai shows the err_noinfo placeholder
								// instead; editFrank recognises that text and does not save it.
								if (handleError(result)) {
									String frank = "";
									ProfileUpdateParams pup = result.data;
									if (pup != null
											&& !TextUtils.isEmpty(pup.tanbai)) {
										frank = pup.tanbai;
									} else {
										frank = getString(R.string.err_noinfo);
									}
									mEtFrank.setText(frank);
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}
						});

	}

	private void getTags() {
		getTag(mUserId, CATE_LIKE);
		getTag(mUserId, CATE_HATE);
		getTag(mUserId, CATE_ADV);
		getTag(mUserId, CATE_DISADV);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking a box enters edit mode and relabels it "save"; unchecking submits. The label
		// goes back to "edit" only through resetEdit after the server answers.
		switch (buttonView.getId()) {
		case R.id.profile_cb_editlike:
			mIaLiked.setIsEditMode(isChecked);
			if (!isChecked) {
				editTag(CATE_LIKE, mIaLiked.getAllTags());
			} else {
				mCbLike.setText(getString(R.string.save));
			}
			break;
		case R.id.profile_cb_edithate:
			mIaHated.setIsEditMode(isChecked);
			if (!isChecked) {
				editTag(CATE_HATE, mIaHated.getAllTags());
			} else {
				mCbHate.setText(getString(R.string.save));
			}
			break;
		case R.id.profile_cb_editadvantages:
			mIaAdvantages.setIsEditMode(isChecked);
			if (!isChecked) {
				editTag(CATE_ADV, mIaAdvantages.getAllTags());
			} else {
				mCbAdv.setText(getString(R.string.save));
			}
			break;
		case R.id.profile_cb_editdisadvantages:
			mIaDisadvantages.setIsEditMode(isChecked);
			if (!isChecked) {
				editTag(CATE_DISADV, mIaDisadvantages.getAllTags());
			} else {
				mCbDisAdv.setText(getString(R.string.save));
			}
			break;
		case R.id.profile_cb_editfrank:
			// The input mode is switched before branching, so the window resizes for the keyboard
			// only while the text is being edited. On uncheck the field stays enabled until the
			// save succeeds.
			changeInputMode(isChecked);
			if (!isChecked) {
				editFrank();
			} else {
				mEtFrank.setEnabled(isChecked);
				mCbFrank.setText(R.string.save);
			}
			break;

		default:
			break;
		}
	}

	private void editTag(final int cate, List<String> tags) {
		// The JSON is built by hand and gson serialises only the tag list; for example cate 1 with
		// tags a and b gives {"sessionid":"…","cate":1,"tags":["a","b"]}.
		String json = String.format(
				"{\"sessionid\":\"%s\",\"cate\":%d,\"tags\":%s}",
				WTBApplication.getInstance().getUserSessionId(getActivity()),
				cate, gson.toJson(tags));

		StringEntity httpEntity = HttpRequestClient.getStringEntity(json);

		HttpRequestClient
				.getAsyncHttpClient()
				.post(getActivity(),
						Urls.TAG_ADD,
						null,
						httpEntity,
						"application/javascript",
						new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
								getActivity()) {

							@Override
							public void onSuccess(
									int statusCode,
									Header[] headers,
									String rawResponse,
									ReturnObjectInfo<ProfileUpdateParams> result) {

								// On success the category is fetched again so the view shows the
								// stored tags, and edit mode ends. On an error, edit mode and the
								// checked "save" state are kept.
								if (handleError(result)) {
									getTag(mUserId, cate);
									mulityReset(cate, false);
								} else {

									mulityReset(cate, true);

								}
							}

							public void onFailure(int statusCode,
									Header[] headers, Throwable error,
									String responseString,
									ReturnObjectInfo<ProfileUpdateParams> failResult) {
								super.onFailure(statusCode, headers, error,
										responseString, failResult);
								mulityReset(cate, true);
							};
						});

	}

	/**
	 * Sets a section's edit mode and its checkbox together so the two never disagree; an unknown
	 * cate changes nothing.
	 */
	private void mulityReset(final int cate, boolean isChecked) {

		switch (cate) {
		case CATE_LIKE:
			mIaLiked.setIsEditMode(isChecked);
			resetEdit(R.id.profile_cb_editlike, isChecked);
			break;
		case CATE_HATE:
			mIaHated.setIsEditMode(isChecked);
			resetEdit(R.id.profile_cb_edithate, isChecked);
			break;
		case CATE_ADV:
			mIaAdvantages.setIsEditMode(isChecked);
			resetEdit(R.id.profile_cb_editadvantages, isChecked);
			break;
		case CATE_DISADV:
			mIaDisadvantages.setIsEditMode(isChecked);
			resetEdit(R.id.profile_cb_editdisadvantages, isChecked);
			break;
		}

	}

	private void resetEdit(int id, boolean isChecked) {
		CheckBox cb = (CheckBox) mRootView.findViewById(id);
		// Without detaching the listener, setChecked(false) would reach onCheckedChanged and
		// submit the same edit again.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(isChecked);
		cb.setText(isChecked ? R.string.save : R.string.edit);
		cb.setOnCheckedChangeListener(this);
	}

	private void editFrank() {

		// gson.toJson on a String yields a quoted, escaped JSON string; the placeholder text is
		// swapped for an empty string before that.
		String json = String.format("{\"sessionid\":\"%s\",\"tanbai\":%s}",
				WTBApplication.getInstance().getUserSessionId(getActivity()),
				// 没填过时显示的提示语不当作坦白保存
				gson.toJson(mEtFrank.getText().toString().equals(getString(R.string.err_noinfo)) ? ""
						: mEtFrank.getText().toString()));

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
									String rawResponse,
									ReturnObjectInfo<ProfileUpdateParams> result) {

								// Success disables the field and shows "edit" again. Otherwise the
								// field stays enabled and the box goes back to checked "save".
								if (handleError(result)) {
									mEtFrank.setEnabled(false);
									resetEdit(R.id.profile_cb_editfrank, false);

								} else {
									resetEdit(R.id.profile_cb_editfrank, true);

								}
							};

							public void onFailure(int statusCode,
									Header[] headers, Throwable error,
									String responseString,
									ReturnObjectInfo<ProfileUpdateParams> failResult) {
								super.onFailure(statusCode, headers, error,
										responseString, failResult);

								resetEdit(R.id.profile_cb_editfrank, true);

							};

						});

	}

	private void getTag(String userid, final int cate) {

		// Without a user id no request is made and the section keeps its current content.
		if (TextUtils.isEmpty(userid))
			return;

		String json = String.format(
				"{\"sessionid\":\"%s\",\"cate\":%d,\"userid\":\"%s\"}",
				WTBApplication.getInstance().getUserSessionId(getActivity()),
				cate, userid);

		StringEntity httpEntity = HttpRequestClient.getStringEntity(json);

		HttpRequestClient
				.getAsyncHttpClient()
				.post(getActivity(),
						Urls.TAG_FECTH,
						null,
						httpEntity,
						"application/javascript",
						new GsonResponseHandler<ReturnObjectInfo<TagInfoList>>(
								getActivity()) {

							@Override
							public void onSuccess(
									int statusCode,
									Header[] headers,
									String rawResponse,
									ReturnObjectInfo<TagInfoList> result) {

								if (handleError(result)) {

									// Liked tags also mark the matching entries in the tag picker,
									// so the picker and mIaLiked show the same set.
									switch (cate) {
									case CATE_LIKE:
										mCheckTagLayout
												.setChecked(result.data.tags);
										mIaLiked.setDataSource(result.data.tags);

										break;
									case CATE_HATE:
										mIaHated.setDataSource(result.data.tags);
										break;

									case CATE_ADV:
										mIaAdvantages
												.setDataSource(result.data.tags);
										break;

									case CATE_DISADV:
										mIaDisadvantages
												.setDataSource(result.data.tags);
										break;
									}

								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}
						});

	}

	/**
	 * true selects ADJUST_RESIZE for editing; false selects ADJUST_NOTHING.
	 */
	private void changeInputMode(boolean isJustResize) {
		if (isJustResize) {
			getActivity()
					.getWindow()
					.setSoftInputMode(
							android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {

			getActivity()
					.getWindow()
					.setSoftInputMode(
							android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The soft input mode belongs to the activity's window, so it is set back to
		// ADJUST_NOTHING when this fragment is destroyed.
		changeInputMode(false);
	}

	/**
	 * Called by the tag picker with its full selection. The list is posted as the liked category,
	 * and a successful save refetches the tags and resets the like checkbox to "edit".
	 */
	@Override
	public void change(List<String> tags) {
		editTag(CATE_LIKE, tags);
	}
}
