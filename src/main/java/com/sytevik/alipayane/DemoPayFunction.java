/*
 * Starts an Alipay payment from an AIR extension call, building and signing the order string on
 * the device. call reads ten string arguments and hands them to pay. pay checks the partner, key
 * and seller values, assembles the order with getOrderInfo, signs it through SignUtils, and
 * appends the URL-encoded signature and the sign type. The payment runs on a new thread through
 * PayTask, and the raw result is posted to mHandler, which reports it as a pay_result status
 * event. Progress and errors go back to AIR as status events on the stored context, so call must
 * run before pay to set _ctx.
 */
package com.sytevik.alipayane;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DemoPayFunction implements FREFunction {

	public static final String FUNCTION_KEY = "demo_do_pay";
	/**
	 * Set by call and read by pay, the worker thread and mHandler; it holds the context of the
	 * most recent call.
	 */
	private FREContext _ctx;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			_ctx = context;
			// Arguments are read by position; fewer than ten entries, or a null entry, throws and
			// is reported as error:do_pay.
			String partnerID = args[0].getAsString();
			String sellerID = args[1].getAsString();
			String privkey = args[2].getAsString();
			String pubkey = args[3].getAsString();
			String nofiyURL = args[4].getAsString();
			String URLSchemes = args[5].getAsString();
			String goodsName = args[6].getAsString();
			String goodsInfo = args[7].getAsString();
			String price = args[8].getAsString();
			String out_trade_no = args[9].getAsString();

			_ctx.dispatchStatusEventAsync("debug", "get params finish.");
			this.pay(partnerID, sellerID, privkey, pubkey, nofiyURL, URLSchemes, goodsName, goodsInfo, price,
					out_trade_no);
		} catch (Exception e) {
			_ctx.dispatchStatusEventAsync("error:do_pay", e.toString());
		}

		// Nothing is returned to AIR; the outcome arrives later as status events.
		return null;
	}

	public void pay(String partnerID, String sellerID, String privkey, String pubkey, String nofiyURL,
			String URLSchemes, String goodsName, String goodsInfo, String price, String out_trade_no) {
		// Only these three values are checked, so an empty goods name, price or trade number still
		// goes into the order string.
		if (TextUtils.isEmpty(partnerID) || TextUtils.isEmpty(privkey) || TextUtils.isEmpty(sellerID)) {
			_ctx.dispatchStatusEventAsync("error:start_pay", "需要配置PARTNER | RSA_PRIVATE| SELLER");

			return;
		}

		_ctx.dispatchStatusEventAsync("debug", "valid key finish.");

		String orderInfo = getOrderInfo(goodsName, goodsInfo, price, out_trade_no, nofiyURL, URLSchemes, partnerID,
				sellerID);

		// The signature covers exactly the order string built above, so that string must reach the
		// SDK unchanged.
		String sign = sign(orderInfo, privkey);

		_ctx.dispatchStatusEventAsync("debug", "sign=\"" + sign + "\"");

		try {
			// If encoding fails, the error is reported, but the unencoded signature is kept and
			// still appended below.
			sign = URLEncoder.encode(sign, "UTF-8");
			_ctx.dispatchStatusEventAsync("debug", "sign_utf8=\"" + sign + "\"");
		} catch (UnsupportedEncodingException e) {
			_ctx.dispatchStatusEventAsync("error:start_pay", e.toString());
		}

		// Example: an order ending in it_b_pay="30m" gets &sign="..." with the encoded signature,
		// then &sign_type="RSA" appended.
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

		_ctx.dispatchStatusEventAsync("debug", "payInfo=" + payInfo);

		// PayTask.pay returns its result only when the payment ends, so it runs on its own thread
		// and hands the result to mHandler instead of returning it to call.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				_ctx.dispatchStatusEventAsync("debug", "thread run");

				PayTask alipay = new PayTask(_ctx.getActivity());
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private static final int SDK_PAY_FLAG = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			_ctx.dispatchStatusEventAsync("debug", "result return");

			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// Status "9000" reports success, "8000" reports that the result is still being
				// confirmed, and any other status reports failure.
				if (TextUtils.equals(resultStatus, "9000")) {
					_ctx.dispatchStatusEventAsync("pay_result", "支付成功");
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						_ctx.dispatchStatusEventAsync("pay_result", "支付结果确认中");

					} else {
						_ctx.dispatchStatusEventAsync("pay_result", "支付失败");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Builds key="value" pairs joined by &, starting with the caller's partner, seller, trade
	 * number, subject, body, fee and notify URL in that order. It then adds the fixed service,
	 * payment_type, _input_charset and it_b_pay fields. Values are inserted as given, so a price
	 * of 0.01 yields &total_fee="0.01".
	 */
	private String getOrderInfo(String subject, String body, String price, String out_trade_no, String notify,
			String returnUrl, String partnerID, String sellerID) {
		String orderInfo = null;

		try {
			orderInfo = "partner=" + "\"" + partnerID + "\"";
			_ctx.dispatchStatusEventAsync("debug", "partner=" + "\"" + partnerID + "\"");

			orderInfo += "&seller_id=" + "\"" + sellerID + "\"";
			_ctx.dispatchStatusEventAsync("debug", "&seller_id=" + "\"" + sellerID + "\"");

			orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";
			_ctx.dispatchStatusEventAsync("debug", "&out_trade_no=" + "\"" + out_trade_no + "\"");

			orderInfo += "&subject=" + "\"" + subject + "\"";
			_ctx.dispatchStatusEventAsync("debug", "&subject=" + "\"" + subject + "\"");

			orderInfo += "&body=" + "\"" + body + "\"";
			_ctx.dispatchStatusEventAsync("debug", "&body=" + "\"" + body + "\"");

			orderInfo += "&total_fee=" + "\"" + price + "\"";
			_ctx.dispatchStatusEventAsync("debug", "&total_fee=" + "\"" + price + "\"");

			orderInfo += "&notify_url=" + "\"" + notify + "\"";
			_ctx.dispatchStatusEventAsync("debug", "&notify_url=" + "\"" + notify + "\"");

			orderInfo += "&service=\"mobile.securitypay.pay\"";
			_ctx.dispatchStatusEventAsync("debug", "&service=\"mobile.securitypay.pay\"");

			orderInfo += "&payment_type=\"1\"";
			_ctx.dispatchStatusEventAsync("debug", "&payment_type=\"1\"");

			orderInfo += "&_input_charset=\"utf-8\"";
			_ctx.dispatchStatusEventAsync("debug", "&_input_charset=\"utf-8\"");

			orderInfo += "&it_b_pay=\"30m\"";
			_ctx.dispatchStatusEventAsync("debug", "&it_b_pay=\"30m\"");

		} catch (Exception e) {
			_ctx.dispatchStatusEventAsync("get_order_info_error", e.toString());
			orderInfo = null;
		}

		return orderInfo;
	}

	private String sign(String content, String privkey) {
		return SignUtils.sign(content, privkey, _ctx);
	}

	private String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
