// Stand-in for the Adobe AIR runtime's FREFunction: what ActionScript's ExtensionContext.call runs.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
