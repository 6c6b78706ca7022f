// Stand-in for the Adobe AIR runtime's FREContext: the host attaches its activity and a listener,
// and each status event goes to that listener (in AIR, a StatusEvent on the ExtensionContext).
package com.adobe.fre;

import java.util.Map;

import android.app.Activity;

public abstract class FREContext {

	/** The host's side of dispatchStatusEventAsync. */
	public interface StatusListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusListener listener;

	/** Called by the host once it has the context. */
	public void attachHost(Activity activity, StatusListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		if (listener != null) {
			listener.onStatusEvent(code, level);
		}
	}
}
