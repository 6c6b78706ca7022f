/*
 * Gives AIR one shared PayContext: the first createContext call builds it, and every later call
 * returns the same instance whatever the context type.
 */
package com.sytevik.alipayane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class PayExtension implements FREExtension {
	private PayContext payContext = null;

	@Override
	public FREContext createContext(String contextType) {

		if (payContext == null) {
			payContext = new PayContext();
		}

		return payContext;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void initialize() {

	}

}
