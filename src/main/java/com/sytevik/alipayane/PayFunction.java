/*
 * Runs an Alipay payment whose order is signed by a remote server rather than on the device. call
 * reads five string arguments and passes them to pay. pay requires a sign URL, a price and a trade
 * number, then posts the form-encoded order fields to that URL on a worker thread. The server's
 * reply reaches postHandler, which starts a second thread that gives the reply to PayTask as the
 * pay info. The SDK result then goes to mHandler, which reports it as a pay_result event; all of
 * these share _ctx, set by call.
 */
package com.sytevik.alipayane;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.alipay.sdk.app.PayTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class PayFunction implements FREFunction {

	public static final String FUNCTION_KEY = "do_pay";
	private FREContext _ctx;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			_ctx = context;
			// Arguments are positional; a missing or null entry throws and is reported as
			// error:do_pay.
			String goodsName = args[0].getAsString();
			String goodsInfo = args[1].getAsString();
			String price = args[2].getAsString();
			String out_trade_no = args[3].getAsString();
			String sign_url = args[4].getAsString();

			_ctx.dispatchStatusEventAsync("debug", "get params finish.");
			this.pay(goodsName, goodsInfo, price, out_trade_no, sign_url);
		} catch (Exception e) {
			_ctx.dispatchStatusEventAsync("error:do_pay", e.toString());
		}

		return null;
	}

	public void pay(String goodsName, String goodsInfo, String price, String out_trade_no, String sign_url) {
		// The checks run in this order and stop at the first empty value; goods name and goods
		// info are not required.
		if (TextUtils.isEmpty(sign_url)) {
			_ctx.dispatchStatusEventAsync("error:valid_key", "缺少sign_url");

			return;
		}

		if (TextUtils.isEmpty(price)) {
			_ctx.dispatchStatusEventAsync("error:valid_key", "缺少price");

			return;
		}

		if (TextUtils.isEmpty(out_trade_no)) {
			_ctx.dispatchStatusEventAsync("error:valid_key", "缺少out_trade_no");

			return;
		}

		_ctx.dispatchStatusEventAsync("debug", "valid key finish.");

		// The signing server returns the signed pay info for the order
		Runnable postRunnable = new Runnable() {

			@Override
			public void run() {
				_ctx.dispatchStatusEventAsync("debug", "post thread run");
				_ctx.dispatchStatusEventAsync("debug", "subject:" + goodsName);
				// Each value is percent-encoded with Uri.encode, so a subject of "A B" is sent as
				// subject=A%20B.
				String result = sendPost(sign_url, "subject=" + Uri.encode(goodsName) + "&body=" + Uri.encode(goodsInfo)
						+ "&total_fee=" + Uri.encode(price) + "&out_trade_no=" + Uri.encode(out_trade_no));
				_ctx.dispatchStatusEventAsync("debug", "post result:" + result);

				Message msg = new Message();
				// what is left at 0 because postHandler does not read it; a null result means the
				// request threw.
				msg.obj = result;
				postHandler.sendMessage(msg);
			}
		};

		Thread postThread = new Thread(postRunnable);
		postThread.start();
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

				if (TextUtils.equals(resultStatus, "9000")) {
					_ctx.dispatchStatusEventAsync("pay_result", "success");
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						_ctx.dispatchStatusEventAsync("pay_result", "busy");

					} else {
						_ctx.dispatchStatusEventAsync("pay_result", "faild" + resultStatus);
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	@SuppressLint("HandlerLeak")
	private Handler postHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// An empty server response arrives here as an empty string, not null, and is passed on
			// to PayTask as it is.
			String payInfo = (String) msg.obj;

			if (payInfo == null) {
				_ctx.dispatchStatusEventAsync("error:sign_request", "加签失败");
				return;
			}

			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					_ctx.dispatchStatusEventAsync("debug", "pay thread run");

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
		};
	};

	/**
	 * Writes param as the request body and returns the response lines joined without separators.
	 * It returns "" for an empty body, or null if opening, writing or reading throws.
	 */
	private String sendPost(String url, String param) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			URL realUrl = new URL(url);
			URLConnection conn = realUrl.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			conn.setRequestProperty("Charset", "UTF-8");
			// Enabling output makes the HTTP connection send a POST carrying the written body.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			out = new PrintWriter(conn.getOutputStream());
			out.print(param);
			out.flush();
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Line breaks are dropped, so a two-line reply "a" and "b" becomes "ab".
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			_ctx.dispatchStatusEventAsync("error:post", "发送 POST 请求出现异常！" + e);
			result = null;
		}
		finally {
			// A close error is reported but does not change the result already read.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				_ctx.dispatchStatusEventAsync("error:post", ex.toString());
			}
		}
		return result;
	}
}
