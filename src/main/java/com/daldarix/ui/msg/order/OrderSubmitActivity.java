/*
 * Runs a checkout screen for one gift. It reads the recipient id and the gift from the launching
 * intent. It then fetches the recipient's profile to show a delivery address and the buyer's coin
 * balance. The user can change the quantity and the coins to spend, and the price label is
 * recomputed from both. Submitting posts an order and, when the server returns a charge object,
 * hands its JSON to a payment activity; that result, and an address picked in AddressActivity,
 * both come back through onActivityResult. mBuyNum, the coin field and mProfileInfo are shared
 * state read by getNeedPay and by the coin watcher.
 */
package com.daldarix.ui.msg.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.daldarix.R;
import com.daldarix.bean.db.City;
import com.daldarix.bean.db.District;
import com.daldarix.bean.db.Provinces;
import com.daldarix.bean.http.CreateOrderParams;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.bean.result.GiftMoodItem;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.ui.profile.AddressActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.DialogUtil;
import com.daldarix.util.StringUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubmitActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Channel string sent with every order created here; the pay-way click only shows a toast and
	 * offers no other channel.
	 */
	private static final String CHANNEL_ALIPAY = "alipay";

	/**
	 * 支付回调
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;

	/**
	 * 添加地址请求
	 */
	private final int REQUEST_CODE_ADD_ADDR = 0;

	/**
	 * Display options passed to the image loader for the gift logo in initView.
	 */
	private DisplayImageOptions mDisplayOptions;

	/**
	 * 收礼用户id
	 */
	private String mUserId;

	/**
	 * 购买的礼物
	 */
	private GiftMoodItem mGift;

	/**
	 * 配送信息
	 */
	private TextView mTvPs;

	/**
	 * 支付方式
	 */
	private TextView mTvPayWay;

	/**
	 * 联系方式
	 */
	private TextView mTvTel;

	/**
	 * 收货人
	 */
	private TextView mTvName;

	/**
	 * 收货地址
	 */
	private TextView mTvAddress;

	/**
	 * 提交订单
	 */
	private TextView mTvSubmit;

	/**
	 * 提交订单请求
	 */
	private RequestHandle mCreateOrderHandler;

	/**
	 * 留言
	 */
	private EditText mEtTip;

	/**
	 * 坦白币
	 */
	private EditText mEtTbbPay;

	/**
	 * 支付金额
	 */
	private TextView mPayPrice;

	/**
	 * 礼物logo
	 */
	private ImageView mIvLogo;

	/**
	 * 减少
	 */
	private View mMinus;

	/**
	 * 增加
	 */
	private View mPlus;

	/**
	 * 购买礼物数量
	 */
	private EditText mGiftNumTv;

	/**
	 * 收礼用户资料
	 */
	private ProfileUpdateParams mProfileInfo;

	/**
	 * 可用坦白币
	 */
	private TextView mTvCanUseTbb;

	/**
	 * 没有收货地址
	 */
	private View mNoAddr;

	/**
	 * 有收货地址
	 */
	private View mAddr;

	/**
	 * 收货地址点击
	 */
	private View mAddrLayout;

	/**
	 * 购买数量
	 */
	private int mBuyNum = 1;
	
	/**
	 * Receiver name, phone and address returned from AddressActivity; they stay null unless an
	 * address was picked there, and createOrder sends them as they are.
	 */
	private String mRealName;
	
	private String mTelePhone;
	
	private String mAddress;
	
	/**
	 * 坦白币TextWatch
	 */
	private TextWatcher mTbbWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// An emptied field is reset to "0", which runs this watcher again with a non-empty
			// value; the price is recomputed with zero coins.
			if (TextUtils.isEmpty(s.toString())) {
				mEtTbbPay.setText("0");
				mPayPrice.setText(String.valueOf(getNeedPay()));
			} else {
				long currentTbb = Long.valueOf(s.toString());
				// Typed coins are capped at mProfileInfo.tbb, the buyer's balance once queryOrder
				// succeeds; before the profile arrives no cap applies. For example, with a balance
				// of 500 and 800 typed, the field becomes 500, and that setText runs the watcher
				// again with a value that passes.
				if (mProfileInfo != null && currentTbb > mProfileInfo.tbb) {
					// 已超出用户能使用的最大坦白币
					currentTbb = mProfileInfo.tbb;
					mEtTbbPay.setText(String.valueOf(mProfileInfo.tbb));
				}
				// getNeedPay reads the field itself, so the coins are already subtracted; cost 10,
				// quantity 2 and 150 coins give 20 - 1.5 = 18.5, shown as 18.5 plus the coin
				// count.
				if (currentTbb > 0) {
					// 显示坦白币扣除的价格
					mPayPrice.setText(getNeedPay() + " + " + currentTbb + "坦白币");
				} else {
					mPayPrice.setText(String.valueOf(getNeedPay()));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_order);
		initData();
		// initData calls simpleBack when extras are missing; returning here skips initView and
		// queryOrder, which both dereference mGift.
		if (isFinishing()) {
			return;
		}
		initView();
		queryOrder();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// With no extras, a toast is shown and the screen is left; otherwise the recipient id and
		// the serialized gift are read by their keys.
		Bundle data = getIntent().getExtras();
		if (data == null) {
			ToastUtil.showShort("数据异常");
			BaseActivityUtil.simpleBack(this);
		} else {
			mUserId = data.getString("gifttargetuid");
			mGift = (GiftMoodItem) data.getSerializable("gift");
		}
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		titleUtil.setTitleTxt("提交订单");
		mTvAddress = (TextView) findViewById(R.id.address_tv);
		mTvPs = (TextView) findViewById(R.id.ps_name_tv);
		// 坦白币
		mEtTbbPay = (EditText) findViewById(R.id.tbb_pay_et);
		mEtTbbPay.addTextChangedListener(mTbbWatcher);
		mTvCanUseTbb = (TextView) findViewById(R.id.can_use_tbb_tv);
		mEtTip = (EditText) findViewById(R.id.tips_et);
		// 屏蔽enter键
		mEtTip.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Consuming an ENTER key event keeps the message box from taking a new line; every
				// other action returns false and gets default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
		mPayPrice = (TextView) findViewById(R.id.pay_tv);
		mTvSubmit = (TextView) findViewById(R.id.submit_tv);

		mNoAddr = findViewById(R.id.no_address_tv);
		mAddr = findViewById(R.id.has_address_ll);
		mAddrLayout = findViewById(R.id.submitorder_ll_address);
		mAddrLayout.setOnClickListener(this);
		mTvPayWay = (TextView) findViewById(R.id.submit_order_payway);
		mTvPayWay.setOnClickListener(this);
		mTvTel = (TextView) findViewById(R.id.tel_tv);
		mTvName = (TextView) findViewById(R.id.name_tv);
		mTvSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createOrder();
			}
		});
		// 礼物的logo
		mIvLogo = (ImageView) findViewById(R.id.logo_iv);
		// Logo, name and cost all come from the GiftMoodItem in the intent, so initData must have
		// set mGift first.
		ImageLoader.getInstance().displayImage(
				UrlsUtil.getPicHttpPath(mGift.picid), mIvLogo, mDisplayOptions);
		// 礼物的名称
		TextView tvGiftNameTv = (TextView) findViewById(R.id.good_name_tv);
		tvGiftNameTv.setText(mGift.name);
		mGiftNumTv = (EditText) findViewById(R.id.good_num_et);
		mMinus = findViewById(R.id.good_sv_numminus);
		mPlus = findViewById(R.id.good_sv_plus);
		mMinus.setOnClickListener(this);
		mPlus.setOnClickListener(this);
		// 价格
		TextView goodPriceTv = (TextView) findViewById(R.id.good_price_tv);
		goodPriceTv.setText("价格：￥" + mGift.cost);
	}

	/**
	 * 查询收礼用户资料
	 */
	private void queryOrder() {
		// Builds the JSON body by hand from the session id, the recipient id and the field names
		// that gson serializes as an array.
		String param = String
				.format("{\"sessionid\":\"%s\",\"userid\":\"%s\",\"fields\":%s}",
						WTBApplication.getInstance().getUserSessionId(this),
						mUserId,
						gson.toJson(new String[] { "nickname", "realname",
								"province_now", "city_now", "district_now",
								"telephone", "address", "tbb" }));
		StringEntity httpEntity = HttpRequestClient.getStringEntity(param);
		// The request is asynchronous, so mTvPs and mPayPrice below are filled before any response
		// arrives.
		HttpRequestClient.getAsyncHttpClient().post(this,
				Urls.PROFILE_GET, null, httpEntity,
				"application/javascript",
				new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
						this) {
					@Override
					public void onSuccess(
							int statusCode,
							Header[] headers,
							String responseBody,
							ReturnObjectInfo<ProfileUpdateParams> result) {
						// Only a result that passes handleError and carries data updates the
						// screen; otherwise the no-address view stays visible, and createOrder
						// then refuses to submit.
						if (handleError(result) && result.data != null) {
							mProfileInfo = result.data;
							// 可用的是买家自己的坦白币
							mProfileInfo.tbb = WTBApplication.getInstance().getUserLoginInfo().tbb;
							mTvCanUseTbb.setText("可用坦白币："
									+ mProfileInfo.tbb);
							if (!TextUtils.isEmpty(mProfileInfo.address)) {
								mNoAddr.setVisibility(View.GONE);
								mAddr.setVisibility(View.VISIBLE);
								// Province, city and district ids are parsed to ints and looked up
								// in local tables; their names are joined in that order before the
								// street address.
								String addr = Provinces
										.findById(Provinces.class,
												Integer.valueOf(mProfileInfo.province_now))
										.getName()
										+ City.findById(City.class,
												Integer.valueOf(mProfileInfo.city_now))
												.getName()
										+ District.findById(District.class,
												Integer.valueOf(mProfileInfo.district_now))
												.getName()
										+ mProfileInfo.address;
								mTvAddress.setText(StringUtil.replace(2,
										addr.length() - 4, addr));
								// The name shown is the nickname field, even though realname is
								// also requested.
								mTvName.setText(mProfileInfo.nickname);
								if (!TextUtils.isEmpty(mProfileInfo.telephone)) {
									mTvTel.setText(StringUtil
											.replace(
													2,
													mProfileInfo.telephone
															.length() - 4,
													mProfileInfo.telephone));
								}
							}
						}
					}
				});
		mTvPs.setText(mGift.scope);
		// The starting price is cost times quantity with no coins applied.
		mPayPrice.setText(Long.valueOf(mGift.cost) * mBuyNum + "");
	}

	/**
	 * 提交订单
	 */
	private void createOrder() {
		// Whether an address exists is read from this view's visibility. It is hidden when
		// queryOrder finds a profile address or when an address is picked in onActivityResult.
		if (mNoAddr.getVisibility() == View.VISIBLE) {
			ToastUtil.showShort("请填写收货人地址或者提醒TA填写");
		} else {
			// A new request is sent only when none exists or the last one has finished, so taps
			// while an order is pending are ignored.
			if (mCreateOrderHandler == null || mCreateOrderHandler.isFinished()) {
				// Carries the coins from getTbbUsed, quantity mBuyNum, the message text, the gift
				// item id and the picked receiver fields.
				CreateOrderParams createOrder = new CreateOrderParams(
						WTBApplication.getInstance().getUserSessionId(this),
						CHANNEL_ALIPAY, getTbbUsed(), mBuyNum, mUserId,
						mEtTip.getText().toString(),
						mGift.itemid,mRealName,mTelePhone,mAddress);
				StringEntity httpEntity = HttpRequestClient
						.getStringEntity(gson.toJson(createOrder));
				mCreateOrderHandler = HttpRequestClient
						.getAsyncHttpClient()
						.post(this,
								Urls.ORDER_CREAT,
								null,
								httpEntity,
								"application/javascript",
								new GsonResponseHandler<ReturnObjectInfo<Object>>(
										this) {
									private Dialog mQueryDialog;

									@Override
									public void onStart() {
										super.onStart();
										// The waiting dialog is shown while the order request
										// runs; cancelling it cancels the pending request through
										// mCreateOrderHandler.
										mQueryDialog = DialogUtil
												.wattingDialog(
														OrderSubmitActivity.this,
														R.string.dialog_querying,
														new DialogInterface.OnCancelListener() {

															@Override
															public void onCancel(
																	DialogInterface dialog) {
																if (mCreateOrderHandler != null
																		&& !mCreateOrderHandler
																				.isFinished()) {
																	mCreateOrderHandler
																			.cancel(true);
																}
															}
														});
										mQueryDialog.show();
									}

									@Override
									public void onFinish() {
										super.onFinish();
										// Closes the waiting dialog once the request ends.
										if (mQueryDialog != null) {
											mQueryDialog.dismiss();
										}
									}

									@Override
									public void onSuccess(
											int statusCode,
											Header[] headers,
											String responseBody,
											ReturnObjectInfo<Object> result) {
										if (handleError(result)) {
											try {
												// result.data is serialized back to JSON and its
												// "charge" member is taken as a string; if that
												// member is missing, JSONException is caught below
												// and a failure toast is shown.
												startPay(new JSONObject(gson
														.toJson(result.data))
														.get("charge")
														.toString());
											} catch (JSONException e) {
												e.printStackTrace();
												ToastUtil.showShort("下单失败，请稍后重试");
											}
										}
									}

									@Override
									public void onFailure(
											int statusCode,
											Header[] headers,
											Throwable error,
											String responseString,
											ReturnObjectInfo<Object> errorResult) {
										// Failure handling is left to the base response handler.
										super.onFailure(statusCode, headers,
												error, responseString,
												errorResult);
									}
								});
			}
		}
	}

	/**
	 * 获取使用的坦白币
	 * 
	 * @return
	 */
	private long getTbbUsed() {
		// An empty field counts as zero coins.
		long tbbused = 0;
		String tbbusedStr = mEtTbbPay.getText().toString();
		if (!TextUtils.isEmpty(tbbusedStr)) {
			tbbused = Long.valueOf(tbbusedStr);
		}
		return tbbused;
	}

	/**
	 * 计算所需支付的钱
	 * 
	 * @return
	 */
	private float getNeedPay() {
		// Coins count at 100 per currency unit, and the result never goes below zero: cost 3,
		// quantity 1 and 500 coins give 3 - 5 = -2, so 0 is returned.
		long tbb = getTbbUsed();
		float totalPrice = Long.valueOf(mGift.cost) * mBuyNum;
		float needPay = totalPrice - (float) tbb / 100;
		if (needPay < 0) {
			return 0.00f;
		} else {
			return needPay;
		}
	}

	/**
	 * 调用ping++支付
	 * 
	 * @param data
	 */
	private void startPay(String data) {
		// Targets an activity by class name inside this app's package and passes the charge JSON
		// under the extra key; the outcome returns with REQUEST_CODE_PAYMENT.
		Intent intent = new Intent();
		String packageName = getPackageName();
		ComponentName componentName = new ComponentName(packageName,
				packageName + ".wxapi.WXPayEntryActivity");
		intent.setComponent(componentName);
		intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE",
				data);
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// pingpp回调
		if (requestCode == REQUEST_CODE_PAYMENT) {
			// Only RESULT_OK is inspected. A success result hides the submit button so the order
			// cannot be sent again from this screen, and a cancel shows a toast. Any other result
			// shows error_msg if present, or a generic message otherwise.
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				if ("success".equals(result)) {
					ToastUtil.showShort("提交成功");
					// 支付成功隐藏按钮
					mTvSubmit.setVisibility(View.INVISIBLE);
				} else if ("cancel".equals(result)) {
					ToastUtil.showShort("取消支付");
				} else {
					String errorMsg = data.getExtras().getString("error_msg");
					if (!TextUtils.isEmpty(errorMsg))
						ToastUtil.showShort(errorMsg);
					else
						ToastUtil.showShort("提交订单错误");
				}
			}
		} else if (requestCode == REQUEST_CODE_ADD_ADDR) {
			// Address fields returned by AddressActivity are shown directly and kept for
			// createOrder; switching the visible views also lets createOrder proceed.
			if (resultCode == RESULT_OK && data != null) {
				mRealName=data.getStringExtra("reciver");
				mTelePhone=data.getStringExtra("phone");
				mAddress=data.getStringExtra("addr");
				mNoAddr.setVisibility(View.GONE);
				mAddr.setVisibility(View.VISIBLE);
				mTvName.setText(mRealName);
				mTvTel.setText(mTelePhone);
				mTvAddress.setText(mAddress);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.good_sv_numminus:
			changeNum(-1);
			break;
		case R.id.good_sv_plus:
			changeNum(1);
			break;
		case R.id.submit_order_payway:
			ToastUtil.showShort("目前只支持支付宝");
			break;
		case R.id.submitorder_ll_address:
			// The flag extra is passed to AddressActivity, and the chosen address comes back under
			// REQUEST_CODE_ADD_ADDR.
			Intent intent = new Intent(this, AddressActivity.class);
			intent.putExtra("needBackInfo", true);
			BaseActivityUtil.startActivityForResult(this, intent, REQUEST_CODE_ADD_ADDR);
			break;
		default:
			break;
		}
	}

	/**
	 * 改变礼物数量
	 */
	private void changeNum(int num) {
		// Keeps the quantity within 1 to 99999 for steps of one: a minus at 1 or a plus at 99999
		// returns without change. Otherwise the quantity label and price are refreshed, and the
		// price still subtracts the coins typed.
		if ((mBuyNum == 1 && num <= 0) || (mBuyNum == 99999 && num > 0)) {
			return;
		}
		mBuyNum += num;
		mGiftNumTv.setText(String.valueOf(mBuyNum));
		mPayPrice.setText(String.valueOf(getNeedPay()));
	}

	/**
	 * 确认订单
	 * 
	 */
	class SureOrderGoodsAdapter extends BaseAdapter {

		private ImageLoader imageLoader = ImageLoader.getInstance();

		private Context context;
		private List<GiftMoodItem> dataList;

		private DisplayImageOptions options;

		/**
		 * Uses the default image while loading, for an empty address and on failure, caches in
		 * memory and on disk, and decodes as RGB_565.
		 */
		public SureOrderGoodsAdapter(Context context,
				List<GiftMoodItem> dataList) {
			this.context = context;
			this.dataList = dataList;
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_image)
					.showImageForEmptyUri(R.drawable.default_image)
					.showImageOnFail(R.drawable.default_image)
					.cacheInMemory(true).cacheOnDisc(true)
					.considerExifParams(false)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			// A null list is treated as having zero rows.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as its id.
			return position;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh without reusing convertView, then filled with the gift's
			// image, name and cost.
			View view = LayoutInflater.from(context).inflate(
					R.layout.item_activity_submit_order_goods_list, null);
			GiftMoodItem gift = dataList.get(position);
			ImageView logoIv = (ImageView) view.findViewById(R.id.logo_iv);
			imageLoader.displayImage(UrlsUtil.getPicHttpPath(gift.picid), logoIv,
					options);
			TextView goodNameTv = (TextView) view
					.findViewById(R.id.good_name_tv);
			goodNameTv.setText(gift.name);
			TextView goodPriceTv = (TextView) view
					.findViewById(R.id.good_price_tv);
			goodPriceTv.setText("价格：￥" + gift.cost);
			return view;
		}
	}

}
