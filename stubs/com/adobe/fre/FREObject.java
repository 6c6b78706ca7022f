// Stand-in for the Adobe AIR runtime's FREObject: here it only holds the value the host passes.
package com.adobe.fre;

public class FREObject {
	private final String value;

	public FREObject(String value) {
		this.value = value;
	}

	public String getAsString() {
		return value;
	}
}
