// Stand-in for Alipay's PayTask (a billing service, not rebuilt): every payment answers unpaid,
// resultStatus 6001, as when the user leaves the cashier without paying.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo, boolean showLoading) {
		return "resultStatus={6001};memo={unpaid};result={}";
	}
}
