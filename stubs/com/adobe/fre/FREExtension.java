// Stand-in for the Adobe AIR runtime's FREExtension (the runtime is not served): the host creates
// the extension, calls initialize(), then createContext(type) for each ExtensionContext it opens.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
