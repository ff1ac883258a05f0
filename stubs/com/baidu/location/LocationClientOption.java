// 百度定位 SDK 的替身：定位参数，只保存设置的值
package com.baidu.location;

public class LocationClientOption {
	private boolean mOpenGps;
	private String mCoorType;
	private int mScanSpan;
	private boolean mIsNeedAddress;
	private String mAddrType;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}
}
