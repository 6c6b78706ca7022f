/*
 * Gives the AIR host its callable functions. Each request returns a fresh map holding one
 * PayFunction and one DemoPayFunction under their keys; dispose releases nothing.
 */
package com.sytevik.alipayane;

import java.util.HashMap;
import java.util.Map;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

public class PayContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put(PayFunction.FUNCTION_KEY, new PayFunction());
		functions.put(DemoPayFunction.FUNCTION_KEY, new DemoPayFunction());
		return functions;
	}

	@Override
	public void dispose() {

	}

}
