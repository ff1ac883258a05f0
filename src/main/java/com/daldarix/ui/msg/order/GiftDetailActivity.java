/*
 * Shows one gift that the list screen passes in as a serialized "gift" extra, and forwards it to
 * order submission. onCreate builds the image options before queryGiftDetail because that method
 * loads the main image with them straight away. The description image is requested only after the
 * first layout pass, when its view has a width. Once the bitmap arrives, the view's height is set
 * from that width and the bitmap's aspect ratio. The buy button sends the same gift and target uid
 * on to OrderSubmitActivity.
 */
package com.daldarix.ui.msg.order;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.daldarix.R;
import com.daldarix.bean.result.GiftMoodItem;
import com.daldarix.ui.BaseActivity;
import com.daldarix.util.BaseActivityUtil;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.UrlsUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 礼物详情
 */
public class GiftDetailActivity extends BaseActivity implements View.OnClickListener{
	//商品图片
	private ImageView mGoodImg;
	//商品名称
	private TextView mTvGoodName;
	//商品价格
	private TextView mTvGoodPrice;
	//商品运输方式
	private TextView mTvGoodDelivery;
	//商品购买数量
	private TextView mTvGoodBuyNum;
	//商品描述图
	private ImageView mDesImg;
	//购买按钮
	private TextView mTvBuy;
	//礼物信息
	private GiftMoodItem mGiftMoodItem;
	//礼物所送的用户uid
	private String mTargetUid;
	//加载图片
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_detail);
		
		mImageLoader = ImageLoader.getInstance();
		
		initView();
		mDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_big) // resource or drawable
		.showImageForEmptyUri(R.drawable.default_big) // resource or drawable
		.showImageOnFail(R.drawable.default_big) // resource or drawable
		.cacheInMemory(true).cacheOnDisc(true).considerExifParams(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer()).build();
		queryGiftDetail();
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		titleUtil.setTitleTxt("商品详情");
		mGoodImg = (ImageView)findViewById(R.id.good_img_iv);
		mTvGoodName = (TextView)findViewById(R.id.good_name_tv);
		mTvGoodPrice = (TextView)findViewById(R.id.good_price_tv);
		mTvGoodDelivery = (TextView)findViewById(R.id.good_delivery_tv);
		mTvGoodBuyNum = (TextView)findViewById(R.id.good_buynum_tv);
		mDesImg = (ImageView)findViewById(R.id.good_desc_main_img_iv);
		mTvBuy = (TextView)findViewById(R.id.good_buy_tv);
		mTvBuy.setOnClickListener(this);
	}
	
	/**
	 * 显示礼物详情信息
	 */
	private void queryGiftDetail(){
		// With no gift in the extras the screen shows a toast and goes back, and nothing else on
		// it is filled in.
		mGiftMoodItem = (GiftMoodItem) this.getIntent().getExtras().getSerializable("gift");
		if(mGiftMoodItem == null){
			ToastUtil.showShort("商品不存在");
			BaseActivityUtil.simpleBack(this);
		}else {
			mTargetUid = this.getIntent().getExtras().getString("gifttargetuid");
			mGiftMoodItem = (GiftMoodItem) this.getIntent().getExtras().getSerializable("gift");
			mImageLoader.displayImage(UrlsUtil.getPicHttpPath(mGiftMoodItem.short_desc_picid), mGoodImg, mDisplayOptions);
			mTvGoodName.setText(mGiftMoodItem.name);
			// The price here is built as a "￥" prefix plus the cost, unlike the list, which
			// formats it through the money_unit string.
			mTvGoodPrice.setText("￥"+mGiftMoodItem.cost);
			mTvGoodDelivery.setText(mGiftMoodItem.scope);
			mTvGoodBuyNum.setText("已有"+mGiftMoodItem.buy_num+"人购买");
			// The load waits for layout because the height calculation below needs the view's
			// measured width.
			mDesImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					mImageLoader.displayImage(UrlsUtil.getPicHttpPath(mGiftMoodItem.desc_picid), mDesImg, mDisplayOptions,new ImageLoadingListener() {
						
								@Override
								public void onLoadingStarted(String imageUri, View view) {

								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {

								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedBitmap) {
									// The height is the view width divided by the bitmap's
									// width-to-height ratio, and both divisions round up to two
									// decimals. For a 640×480 bitmap the ratio 1.333… becomes
									// 1.34, and a 720-wide view gets 720/1.34 = 537.31… rounded up
									// to 537.32, so intValue gives a height of 537.
									if(view != null && (view instanceof ImageView)){
										ViewGroup.LayoutParams lp = view.getLayoutParams();
										BigDecimal bw = new BigDecimal(view.getWidth());
										BigDecimal bitmapWidth = new BigDecimal(loadedBitmap.getWidth());
										//计算图片的宽高比
										BigDecimal h = new BigDecimal(loadedBitmap.getHeight());
										BigDecimal ratio = bitmapWidth.divide(h, 2, RoundingMode.CEILING);
										//计算height
										BigDecimal height = bw.divide(ratio, 2, RoundingMode.CEILING);
										lp.height = height.intValue();
										view.setLayoutParams(lp);
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {

								}
							});
					// Removing the listener after its first call means the description image is
					// requested only once, although later layout passes still happen.
					mDesImg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		// Only the buy button is handled, and the gift and target uid are passed on under the same
		// keys this screen received them with.
		switch(v.getId()){
		case R.id.good_buy_tv:
			Intent intent = new Intent(GiftDetailActivity.this, OrderSubmitActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("gift", mGiftMoodItem);
			b.putString("gifttargetuid", mTargetUid);
			intent.putExtras(b);
			BaseActivityUtil.startActivity(GiftDetailActivity.this, intent, false, false);
			break;
		}
	}
}
