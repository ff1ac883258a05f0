/*
 * Lists the user's orders page by page from the order list endpoint and opens the detail screen
 * for the tapped order. Pulling from the header resets to the first page, while pulling from the
 * footer or reaching the last item asks for the next page. Each successful response appends its
 * orders and advances mStartPage only if the page was not empty. mOrderList is the list the
 * adapter reads, so changes show after notifyDataSetChanged, and the empty-text view replaces the
 * list when nothing has been loaded.
 */
package com.daldarix.ui.msg.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestHandle;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.daldarix.R;
import com.daldarix.bean.http.BasePageParams;
import com.daldarix.bean.result.OrderItem;
import com.daldarix.bean.result.OrderList;
import com.daldarix.ui.BaseActivity;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ViewHolder;
import com.daldarix.util.http.HttpRequestClient;
import com.daldarix.util.http.Urls;
import com.daldarix.util.http.UrlsUtil;
import com.daldarix.util.http.handler.GsonResponseHandler;
import com.daldarix.util.http.params.ReturnObjectInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class OrderListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    private PullToRefreshListView mPtrOrderList;
    private RequestHandle mQueryHandler;
    /**
     * Zero-based index of the next page to request; multiplied by the params' count, it gives the
     * start offset.
     */
    private int mStartPage;
    private OrderListAdapter mAdapter;
    /**
     * The adapter holds this same instance, so it must be changed in place and never reassigned.
     */
    private List<OrderItem> mOrderList = new ArrayList<OrderItem>();
    private TextView mTvEmpty;
    /**
     * Reused for every request; only start changes between calls.
     */
    private BasePageParams mOrderListParams;

    private final int STATUS_NOCHARGE = 1;
    private final int STATUS_NORECIVER = 2;
    private final int STATUS_SENDING = 3;
    private final int STATUS_RECIVED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderlist);

        initData();
        init();
        queryOrderList();
    }

    private void initData() {
        mOrderListParams = new BasePageParams();
        mOrderListParams.sessionid = WTBApplication.getInstance()
                .getUserSessionId(this);
        // mStartPage is still 0 here, so start begins at 0; queryOrderList recomputes it before
        // each post anyway.
        mOrderListParams.start = mStartPage * mOrderListParams.count;
    }

    private void init() {
        titleUtil.setTitleTxt("我的订单");
        mPtrOrderList = (PullToRefreshListView) findViewById(R.id.orderlist_ptr);
        mAdapter = new OrderListAdapter(this, mOrderList);
        mPtrOrderList.setOnItemClickListener(this);
        mPtrOrderList.setAdapter(mAdapter);
        mTvEmpty = (TextView) findViewById(R.id.orderlist_tv_empty);
        mPtrOrderList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A header pull means refresh from the top: page 0 makes the next success clear
                // the list. A footer pull keeps the page index and loads more.
                if (mPtrOrderList.isHeaderShown()) {
                    mStartPage = 0;
                }
                queryOrderList();
            }
        });
        mPtrOrderList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                queryOrderList();
            }
        });
    }

    private void queryOrderList() {
        // Ignored while a previous page request is running, so repeated last-item or pull events
        // do not send duplicate loads.
        if (mQueryHandler == null || mQueryHandler.isFinished()) {
            // For example, with count 10 and mStartPage 2, start is 20.
            mOrderListParams.start = mStartPage * mOrderListParams.count;
            StringEntity httpEntity = HttpRequestClient.getStringEntity(gson
                    .toJson(mOrderListParams));
            mQueryHandler = HttpRequestClient.getAsyncHttpClient().post(this,
                    Urls.ORDER_LIST, null, httpEntity,
                    "application/javascript",
                    new GsonResponseHandler<ReturnObjectInfo<OrderList>>(this) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                String content,
                                ReturnObjectInfo<OrderList> result) {
                            if (handleError(result)) {
                                // Page 0 replaces the list instead of appending to it, which is
                                // how a refresh drops the old rows.
                                if (mStartPage == 0) {
                                    mOrderList.clear();
                                }
                                // An empty page leaves mStartPage unchanged, so the next load asks
                                // for the same offset again.
                                if (result.data.orders != null
                                        && !result.data.orders.isEmpty()) {
                                    mOrderList.addAll(result.data.orders);
                                    mAdapter.notifyDataSetChanged();
                                    mStartPage++;
                                }
                                // Chooses between the list and the empty text by everything loaded
                                // so far, not by this page alone.
                                if (mOrderList == null || mOrderList.isEmpty()) {
                                    mPtrOrderList.setVisibility(View.GONE);
                                    mTvEmpty.setVisibility(View.VISIBLE);
                                } else {
                                    mTvEmpty.setVisibility(View.GONE);
                                    mPtrOrderList.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // Ends the pull-to-refresh indicator once the request finishes.
                            mPtrOrderList.onRefreshComplete();
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts any header views in the list, and getItemAtPosition allows for them.
        OrderItem item = (OrderItem) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.putExtra("orderid", item.orderid);
        intent.putExtra("userid", item.userid);
        BaseActivityUtil.startActivity(this, intent, false, false);
    }

    /**
     * Adapter over the shared order list; each row shows the item's name, a status label and the
     * amount.
     */
    private class OrderListAdapter extends BaseAdapter {

        private Context mContext;
        private List<OrderItem> mDataList;

        public OrderListAdapter(Context context, List<OrderItem> dataList) {
            this.mContext = context;
            this.mDataList = dataList;
        }

        @Override
        public int getCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public OrderItem getItem(int position) {
            return mDataList == null ? null : mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_orderlist,
                        null);
            }
            OrderItem orderinfo = mDataList.get(position);

            TextView tvName = ViewHolder.get(convertView,
                    R.id.orderlist_tv_name);
            ImageView ivLogo = ViewHolder.get(convertView,
                    R.id.orderlist_iv_logo);
            // Rows are recycled, so the placeholder is set first; otherwise a reused row would
            // show the previous order's image until the new one loads.
            ivLogo.setImageResource(R.drawable.default_small);
            ImageLoader.getInstance().displayImage(
                    UrlsUtil.getPicHttpPath(orderinfo.item_picid), ivLogo);

            TextView tvState = ViewHolder.get(convertView,
                    R.id.orderlist_tv_staute);
            TextView tvPrice = ViewHolder.get(convertView,
                    R.id.orderlist_tv_price);

            tvName.setText(orderinfo.item_name);
            tvState.setText(getStatus(orderinfo.status));
            tvPrice.setText("￥" + orderinfo.amount);

            return convertView;
        }

    }

    /**
     * Gives only labels, unlike the detail screen's version, which also toggles buttons; unknown
     * codes reach default and get the unpaid label.
     */
    private String getStatus(int status) {
        String statuString = "";
        switch (status) {
            case STATUS_NOCHARGE:
            default:
                statuString = "未支付";
                break;
            case STATUS_NORECIVER:
                statuString = "待发货";
                break;
            case STATUS_SENDING:
                statuString = "已发货";
                break;
            case STATUS_RECIVED:
                statuString = "已收货";
                break;
        }

        return statuString;
    }

}
