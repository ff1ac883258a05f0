/*
 * Async HTTP handler that parses the response body with Gson into the generic type of the
 * anonymous subclass. It toasts on network failure. handleError gives subclasses one place to
 * check the server's errno: success passes, an expired session clears login state, and anything
 * else shows errmsg.
 */
package com.daldarix.util.http.handler;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.daldarix.R;
import com.daldarix.ui.WTBApplication;
import com.daldarix.util.ToastUtil;
import com.daldarix.util.http.ErrorCode;
import com.daldarix.util.http.params.BaseReturnInfo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.http.Header;

/**
 * 用Gson把返回的json解析成泛型指定的对象
 * 使用时须以匿名子类的方式创建: new GsonResponseHandler<X>(context){...}
 */
public abstract class GsonResponseHandler<T> extends BaseJsonHttpResponseHandler<T> {

	/**
	 * One static Gson is shared by all handlers.
	 */
	private static final Gson mGson = new Gson();

	private Context mContext;

	public GsonResponseHandler(Context context) {
		mContext = context;
	}

	@Override
	protected T parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
		// 从匿名子类的父类泛型中取得T
		Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		// For new GsonResponseHandler<ReturnObjectInfo<FrankMoodItem>>(ctx){} the type is the full
		// nested type, so Gson also fills data. The same parsing runs for failure bodies.
		return mGson.fromJson(rawJsonData, type);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
		ToastUtil.showShort("网络错误，请稍后重试");
	}

	/**
	 * 处理服务器返回的错误
	 * 
	 * @return true:请求成功
	 */
	protected boolean handleError(BaseReturnInfo result) {
		// A null result, for example from an empty body, counts as not successful and shows
		// nothing.
		if (result == null) {
			return false;
		}
		switch (result.errno) {
		case ErrorCode.SUCCESS:
			return true;
		case ErrorCode.SEESION_ERROR:
			// 会话失效, 清除登录信息并去登录页
			WTBApplication.getInstance().clearUserLoginInfo();
			// Only an Activity can open the login flow; any other context just gets a toast.
			if (mContext instanceof Activity) {
				WTBApplication.getInstance().getUserLoginInfoNeedLogin((Activity) mContext);
			} else {
				ToastUtil.showShort(R.string.err_invaildatesession);
			}
			return false;
		default:
			ToastUtil.showShort(result.errmsg);
			return false;
		}
	}
}
