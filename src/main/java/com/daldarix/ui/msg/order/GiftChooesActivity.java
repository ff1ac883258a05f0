/*
 * Shows a paged list of gifts for the user given by the "gifttargetuid" extra and opens a gift's
 * detail screen when a row is tapped. onCreate builds the views before the first queryGift call,
 * because the response callback uses both the adapter and the pull-to-refresh list. Each response
 * either replaces or extends mFrankList, which the activity and LvFrankAdapter share as one list
 * instance, so notifying the adapter is enough to redraw. A header pull resets the page counter to
 * reload from the start, while a footer pull fetches the next page.
 */
package com.daldarix.ui.msg.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.daldarix.R;
import com.daldarix.bean.http.BasePageParams;
import com.daldarix.bean.result.GiftListMoodResult;
import com.daldarix.bean.result.GiftMoodItem;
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

/**
 * 礼物商城页面
 */
public class GiftChooesActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	//礼物列表
	private List<GiftMoodItem> mFrankList = new ArrayList<GiftMoodItem>();
	//礼物列表
	private PullToRefreshListView mPtrGift;
	//礼物列表适配器
	private LvFrankAdapter mAdapter;
	//已加载分页
	private int mStartPage = 0;
	//礼物赠送对象uid
	private String mTargetUid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chooes_gift);
		mTargetUid = this.getIntent().getStringExtra("gifttargetuid");
		
		initView();
		queryGift();
	}

	/**
	 * 查询礼品信息
	 */
	private void queryGift(){
		BasePageParams params = new BasePageParams();
		params.sessionid = WTBApplication.getInstance().getUserSessionId(this);
		// The offset is the number of pages already loaded times the page size: for example, with
		// mStartPage 2 and a count of 10 the request starts at item 20.
		params.start = mStartPage * params.count;
		String paramStr = gson.toJson(params);
		StringEntity httpentity = HttpRequestClient.getStringEntity(paramStr);
		HttpRequestClient.getAsyncHttpClient().post(this, Urls.GIFT_LIST_FETCH, null,
				httpentity, "application/javascript", 
				new GsonResponseHandler<ReturnObjectInfo<GiftListMoodResult>>(this) {
					
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString,
					ReturnObjectInfo<GiftListMoodResult> result) {
				if(handleError(result)){
					// The list is cleared only when the first page comes back, so a refresh
					// replaces the rows and a footer pull appends to them.
					if(mStartPage <= 0){
						mFrankList.clear();
					}
					
					// The page counter advances whenever items is non-null, even if it is empty,
					// so the next request asks for the following offset.
					if(result.data.items != null){
						mFrankList.addAll(result.data.items);
						mAdapter.notifyDataSetChanged();
						mStartPage++;
					}
				}
			}
			
			@Override
			public void onFinish() {
				// onFinish runs after both success and failure, so the pull indicator is always
				// dismissed.
				super.onFinish();
				mPtrGift.onRefreshComplete();
			}
		});
	}
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		titleUtil.setTitleTxt("礼物商城");
		mPtrGift = (PullToRefreshListView)findViewById(R.id.gift_lv);
		mPtrGift.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull from the header reloads from the first page, and any other pull keeps the
				// counter so queryGift fetches the next page.
				if(mPtrGift.isHeaderShown()){
					mStartPage = 0;
				}
				queryGift();
			}
		});
		mPtrGift.setOnItemClickListener(this);
		// The adapter holds the same list object as mFrankList, not a copy, so changes made in
		// onSuccess show up after notifyDataSetChanged.
		mAdapter = new LvFrankAdapter(this, mFrankList);
		mPtrGift.setAdapter(mAdapter);
	}
	
	/**
	 * 礼物列表适配器
	 */
	private class LvFrankAdapter extends BaseAdapter{
		private List<GiftMoodItem> mDataList;
		private Context mContext;
		private DisplayImageOptions options;
		private ImageLoader mImageLoader;
		
		/**
		 * Image options use one placeholder for loading, empty URI and failure, cache in memory
		 * and on disk, and decode as RGB_565.
		 */
		public LvFrankAdapter(Context context, List<GiftMoodItem> dataList){
			this.mContext = context;
			this.mDataList = dataList;
			
			mImageLoader = ImageLoader.getInstance();
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_big) // resource or drawable
			.showImageForEmptyUri(R.drawable.default_big) // resource or drawable
			.showImageOnFail(R.drawable.default_big) // resource or drawable
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public GiftMoodItem getItem(int position) {
			return mDataList == null ? null : mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused as they are, and only a new row is inflated.
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.item_chooes_gift_activity, null);
			}
			
			GiftMoodItem gift = mDataList.get(position);
			TextView tvName = ViewHolder.get(convertView, R.id.item_name_tv);
			TextView tvPrice = ViewHolder.get(convertView, R.id.item_price_tv);
			TextView tvDelivery = ViewHolder.get(convertView, R.id.item_cod_tv);
			ImageView ivPhoto = ViewHolder.get(convertView, R.id.item_iv_photo);
			TextView tvHasBuy = ViewHolder.get(convertView, R.id.item_has_buy_tv);
			
			tvName.setText(gift.name);
			tvPrice.setText(getString(R.string.money_unit, gift.cost));
			tvDelivery.setText(gift.scope);
			// Every field is rewritten for each position so that a recycled row never shows values
			// from a previous gift.
			tvHasBuy.setText("已有"+gift.buy_num+"人购买");
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(gift.picid), ivPhoto, options);
			
			return convertView;
		}
		
	}
	
	/**
	 * 礼物详情
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is looked up through the list view rather than by indexing mFrankList, so any
		// header rows the list adds do not shift the position.
		GiftMoodItem gift = (GiftMoodItem) parent.getItemAtPosition(position);
		
		Intent intent = new Intent(GiftChooesActivity.this, GiftDetailActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("gift", gift);
		// The target uid is passed on under the same key it arrived with, so the detail and order
		// screens can read it the same way.
		b.putString("gifttargetuid", mTargetUid);
		intent.putExtras(b);
		BaseActivityUtil.startActivity(GiftChooesActivity.this, intent, false, false);
	}

}
