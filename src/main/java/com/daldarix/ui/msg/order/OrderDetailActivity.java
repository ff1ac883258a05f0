/*
 * Shows one order, fetched by the id passed in the launching intent, together with the user's coin
 * balance, and lets the user pay for it or confirm its receipt. onCreate starts two independent
 * posts, one for the balance and one for the order. The order response fills the views, stores
 * mOrderItem and, through getStatus, decides which of the pay and receive buttons is visible. If
 * the order lacks a name, address or phone, a second profile post for the order's target user
 * fills those fields. Paying hands the charge returned by the recharge endpoint to a payment
 * activity, and onActivityResult re-queries the order on success; confirming receipt posts an
 * update and also re-queries.
 */
package com.daldarix.ui.msg.order;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.http.ProfileInfoQueryParams;
import com.daldarix.bean.http.ProfileUpdateParams;
import com.daldarix.bean.result.OrderData;
import com.daldarix.bean.result.OrderItem;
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

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Handles of requests that may still be running; each query checks its handle so that a
     * repeated call does not start a duplicate post while one is in flight.
     */
    private RequestHandle mUpdateHandle;
    private RequestHandle mQueryTbbHandle;
    private RequestHandle mQueryHandle;

    /**
     * Order from the latest successful query; it stays null until that response arrives, and
     * updateOrderState and recharge read its orderid.
     */
    private OrderItem mOrderItem;
    
    private TextView mTvCanUseTbb;
    private TextView mTvPrice;
    private TextView mTvAddress;
    private TextView mTvNum;
    private TextView mTvPs;
    private TextView mTvOrderStatu;
    private TextView mTvGiftName;
    private TextView mTvTbbPay;
    private TextView mTvOrderId;
    private TextView mTvPayPrice;
    private TextView mTvTips;
    private TextView mTvTelTv;
    private TextView mTvRecharge, mTvRevive;
    private TextView mTvName;
    private ImageView mIvLogo;

    /**
     * Matched in onActivityResult to recognise the return from the payment activity started by
     * sub.
     */
    private final int REQUEST_CODE_PAYMENT = 1;
    
    /**
     * Status codes as sent in OrderItem.status; getStatus maps them to labels and to the
     * visibility of the pay and receive buttons.
     */
    private final int STATUS_NOCHARGE = 1;
    private final int STATUS_WATESEND = 2;
    private final int STATUS_SENDING = 3;
    private final int STATUS_RECIVED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        
        // Views must be bound before either query starts, because the response callbacks write
        // into them.
        initView();
        
        // The two queries do not depend on each other and may complete in either order.
        querySelfTbb();
        queryOrder();
    }
    
    private void initView() {
        titleUtil.setTitleTxt("订单详情");
        
        mIvLogo = (ImageView) findViewById(R.id.orderdetail_iv_logo);
        mTvName = (TextView) findViewById(R.id.name_tv);
        mTvTelTv = (TextView) findViewById(R.id.tel_tv);
        mTvNum = (TextView) findViewById(R.id.orderdetail_tv_num);
        mTvPrice = (TextView) findViewById(R.id.orderdetail_tv_price);
        mTvAddress = (TextView) findViewById(R.id.address_tv);
        mTvPs = (TextView) findViewById(R.id.ps_name_tv);
        mTvOrderStatu = (TextView) findViewById(R.id.order_statu_tv);
        mTvGiftName = (TextView) findViewById(R.id.orderdetail_tv_name);
        mTvTbbPay = (TextView) findViewById(R.id.tbb_pay_tv);
        mTvOrderId= (TextView) findViewById(R.id.order_id_tv);
        mTvCanUseTbb = (TextView) findViewById(R.id.can_use_tbb_tv);
        mTvTips = (TextView) findViewById(R.id.tips_tv);
        mTvPayPrice = (TextView) findViewById(R.id.pay_tv);
        
        mTvRecharge = (TextView) findViewById(R.id.orderdetail_tv_recharge);
        mTvRecharge.setOnClickListener(this);
        mTvRevive = (TextView) findViewById(R.id.orderdetail_tv_recive);
        mTvRevive.setOnClickListener(this);
    }
    
    private void querySelfTbb() {
        // A new balance request is skipped while the previous one is still running; a finished or
        // never-started handle lets it through.
        if (mQueryTbbHandle == null || mQueryTbbHandle.isFinished()) {
            ProfileInfoQueryParams profileParam = new ProfileInfoQueryParams();
            profileParam.sessionid = WTBApplication.getInstance()
                    .getUserSessionId(this);
            profileParam.userid = WTBApplication.getInstance().getUserLoginInfo().userid;
            // Only the tbb field is requested, so the callback reads only that value from
            // result.data.
            profileParam.fields.add("tbb");
            StringEntity httpEntity = HttpRequestClient
                    .getStringEntity(gson.toJson(profileParam));
            // Posts the gson-serialised params with the same content type used by every request in
            // this class.
            mQueryTbbHandle = HttpRequestClient.getAsyncHttpClient().post(this,
                    Urls.PROFILE_GET, null, httpEntity,
                    "application/javascript",
                    new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
                            this) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                String content,
                                ReturnObjectInfo<ProfileUpdateParams> result) {
                            if (handleError(result)) {
                                // update ui
                                mTvCanUseTbb.setText("可用坦白币："
                                        + result.data.tbb);
                            }
                        }

                    });
        }
    }
    
    private void queryOrder() {
        // The order id comes from the launching intent's "orderid" extra, which the order list
        // sets.
        String orderid = getIntent().getStringExtra("orderid");
        // With no id there is nothing to load, so a toast is shown and the screen closes.
        if (TextUtils.isEmpty(orderid)) {
            ToastUtil.showShort("订单号不存在");
            BaseActivityUtil.simpleBack(this);
        } else {
            if (mQueryHandle == null || mQueryHandle.isFinished()) {
                // Unlike the other requests, this body is assembled with String.format instead of
                // gson; it carries the session id, order id and user id as three string fields.
                String json = String.format(
                        "{\"sessionid\":\"%s\",\"orderid\":\"%s\",\"userid\":\"%s\"}",
                        WTBApplication.getInstance()
                                .getUserSessionId(this), orderid, WTBApplication.getInstance().getUserLoginInfo().userid);
                StringEntity httpEntity = HttpRequestClient
                        .getStringEntity(json);
                mQueryHandle = HttpRequestClient.getAsyncHttpClient().post(this,
                        Urls.ORDER_GET, null, httpEntity,
                        "application/javascript",
                        new GsonResponseHandler<ReturnObjectInfo<OrderData>>(
                                this) {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                    String content,
                                    ReturnObjectInfo<OrderData> result) {
                                if (handleError(result)) {
                                    // update ui
                                    if (result.data != null) {
                                        // Kept for the later pay and receive actions, which take
                                        // the orderid from it.
                                        mOrderItem = result.data.order;
                                        mTvGiftName.setText(mOrderItem.item_name);
                                        mTvPs.setText(mOrderItem.item_delivery);
                                        // getStatus also toggles the pay and receive buttons as a
                                        // side effect, so the button visibility follows the status
                                        // received here.
                                        mTvOrderStatu.setText(getStatus(mOrderItem.status));
                                        mTvTbbPay.setText(String.valueOf(mOrderItem.tbb_used));
                                        mTvTips.setText(mOrderItem.message);
                                        mTvOrderId.setText(mOrderItem.orderid);
                                        mTvPayPrice.setText(String.valueOf(mOrderItem.amount));
                                        ImageLoader.getInstance().displayImage(UrlsUtil.getPicHttpPath(mOrderItem.item_picid), mIvLogo);
                                        mTvPrice.setText("价格：￥" + mOrderItem.item_cost);
                                        mTvNum.setText("数量:" + mOrderItem.num);
                                        // If any of address, realname or telephone is empty, all
                                        // three views are filled from the target user's profile
                                        // instead of from the order.
                                        if (TextUtils.isEmpty(mOrderItem.address) || TextUtils.isEmpty(mOrderItem.realname) || TextUtils.isEmpty(mOrderItem.telephone)) {
                                            // Fall back to the target user's profile
                                            getProfile(mOrderItem.targetid);
                                        } else {
                                            mTvName.setText(mOrderItem.realname);
                                            mTvAddress.setText(mOrderItem.address);
                                            mTvTelTv.setText(mOrderItem.telephone);
                                        }
                                    }
                                }
                            }

                        });}
        }
    }
    
    /**
     * Requests address, nickname and telephone for targetUid; the nickname goes into the name view
     * in place of the order's realname. No handle is kept, so repeated calls are not deduplicated.
     */
    private void getProfile(String targetUid) {
        ProfileInfoQueryParams profileParam = new ProfileInfoQueryParams();
        profileParam.sessionid = WTBApplication.getInstance()
                .getUserSessionId(this);
        profileParam.userid = targetUid;
        profileParam.fields.add("address");
        profileParam.fields.add("nickname");
        profileParam.fields.add("telephone");
        StringEntity httpEntity = HttpRequestClient
                .getStringEntity(gson.toJson(profileParam));
        HttpRequestClient.getAsyncHttpClient().post(this,
                Urls.PROFILE_GET, null,
                httpEntity, "application/javascript",
                new GsonResponseHandler<ReturnObjectInfo<ProfileUpdateParams>>(
                        this) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content,
                            ReturnObjectInfo<ProfileUpdateParams> result) {
                        if (handleError(result)) {
                            // update ui
                            mTvName.setText(result.data.nickname);
                            mTvAddress.setText(result.data.address);
                            mTvTelTv.setText(result.data.telephone);
                        }
                    }

                });
    }
    
    /**
     * Returns the label for a status code and, as a side effect, shows the pay button only for
     * code 1 or an unknown code and the receive button only for code 3. Codes outside 1–4 reach
     * default, which shares the unpaid branch: status 0 or 9 gets the unpaid label and shows the
     * pay button.
     */
    private String getStatus(int status) {
        String statuString = "";
        switch (status) {
            case STATUS_NOCHARGE:
            // default is grouped with case 1, so both run this branch.
            default:
                statuString = "未支付";
                mTvRecharge.setVisibility(View.VISIBLE);
                mTvRevive.setVisibility(View.GONE);
                break;
            case STATUS_WATESEND:
                statuString = "待发货";
                mTvRecharge.setVisibility(View.GONE);
                mTvRevive.setVisibility(View.GONE);
                break;
            case STATUS_SENDING:
                statuString = "已发货";
                mTvRecharge.setVisibility(View.GONE);
                mTvRevive.setVisibility(View.VISIBLE);
                break;
            case STATUS_RECIVED:
                statuString = "已收货";
                mTvRecharge.setVisibility(View.GONE);
                mTvRevive.setVisibility(View.GONE);
                break;
        }
        
        return statuString;
    }
    
    /**
     * Asks for confirmation first; updateOrderState runs only when the dialog calls the listener
     * passed here.
     */
    private void recive() {
        DialogUtil.yesNoDialog(this, "您确定收货吗？", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateOrderState();
			}
		}).show();
    }
    
    private void updateOrderState() {
        // Stops the update if the order query has not yet returned or if the order has no id.
        if (mOrderItem == null || TextUtils.isEmpty(mOrderItem.orderid)) {
            ToastUtil.showShort("订单信息错误");
            return;
        }
        if (mUpdateHandle == null || mUpdateHandle.isFinished()) {
            // Besides the session and order id, the body carries postdelivery=true.
            UpdateOrderState param = new UpdateOrderState(WTBApplication
                    .getInstance().getUserSessionId(this), mOrderItem.orderid);
            StringEntity httpEntity = HttpRequestClient.getStringEntity(gson
                    .toJson(param));
            mUpdateHandle = HttpRequestClient.getAsyncHttpClient().post(this,
                    Urls.ORDER_UPDATE, null, httpEntity,
                    "application/javascript",
                    new GsonResponseHandler<ReturnObjectInfo<Object>>(this) {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                String content, ReturnObjectInfo<Object> result) {
                            if (handleError(result)) {
                                ToastUtil.showShort("收货成功");
                                
                                // Re-queries so that the status label and buttons show the new
                                // state.
                                queryOrder();
                            }
                        }

                    });
        }
    }
    
    /**
     * Posts the session and order id to the recharge endpoint; when handleError accepts the
     * result, the payload's "charge" member is passed to sub.
     */
    private void recharge() {
        RechargeParams rp = new RechargeParams(WTBApplication
                .getInstance().getUserSessionId(this),
                mOrderItem.orderid);
        StringEntity httpEntity = HttpRequestClient.getStringEntity(gson
                .toJson(rp));
        HttpRequestClient.getAsyncHttpClient().post(this,
                Urls.ORDER_RECHARGE, null, httpEntity,
                "application/javascript",
                new GsonResponseHandler<ReturnObjectInfo<Object>>(this) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String content, ReturnObjectInfo<Object> result) {
                        if (handleError(result)) {
                            try {
                                // result.data arrives as a generic Object, so it is serialised
                                // again with gson and parsed as a JSONObject to reach "charge"; a
                                // missing key throws JSONException, which is only logged, and no
                                // payment screen opens.
                                JSONObject jsonObject  = new JSONObject(gson.toJson(result.data));
                                sub(jsonObject.get("charge").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }
    
    /**
     * Starts an activity in the app's own package by explicit component name, passing the charge
     * string under a fixed extra key and waiting for a result under REQUEST_CODE_PAYMENT.
     */
    private void sub(String data) {
        Intent intent = new Intent();
        String packageName = getPackageName();
        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orderdetail_tv_recive:
                recive();
                break;
            case R.id.orderdetail_tv_recharge:
                recharge();
                break;

            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the payment request is handled here; on RESULT_OK the outcome is read from the
        // "pay_result" extra.
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                // "success" re-queries the order so the status and buttons update, and "cancel"
                // only shows a toast; any other value shows the returned error_msg, or a fixed
                // message if that is empty.
                if ("success".equals(result)) {
                    ToastUtil.showShort("提交成功");
                    queryOrder();
                } else if ("cancel".equals(result)) {
                    ToastUtil.showShort("取消支付");
                } else {
                    String errorMsg = data.getExtras().getString("error_msg");
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showShort(errorMsg);
                    } else {
                        ToastUtil.showShort("提交订单错误");
                    }
                }
            }
        }
    }
    
    /**
     * Body for the recharge endpoint, serialised by gson from its public fields.
     */
    private class RechargeParams {
        public String sessionid;
        public String orderid;
        public RechargeParams(String sessionid,String orderid) {
            this.sessionid = sessionid;
            this.orderid = orderid;
        }
    }
    
    /**
     * Body for the order update; postdelivery is preset to true, the only kind of update this
     * screen sends.
     */
    private class UpdateOrderState {
        public String sessionid;
        public String orderid;
        public boolean postdelivery = true;
        public UpdateOrderState(String sessionid, String orderid) {
            this.sessionid = sessionid;
            this.orderid = orderid;
        }
    }

}
