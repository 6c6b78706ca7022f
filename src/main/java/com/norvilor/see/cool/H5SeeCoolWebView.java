/*
 * A WebView subclass that, when built, logs whether the X5 core is active, installs a client that
 * keeps navigation inside the view, and applies fixed settings through initSetting. Both
 * constructors run the same steps in the same order. initSetting registers H5SeeCoolJsImpl as the
 * script bridge and turns on JavaScript, DOM storage, app cache and database storage. It also tags
 * the user agent, hides scrollbars and overscroll, and allows mixed content on Lollipop and later.
 */
package com.norvilor.see.cool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;

import com.norvilor.see.cool.util.LogUtil;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class H5SeeCoolWebView extends WebView{
    public H5SeeCoolWebView(Context context) {
        super(context);
        // getX5WebViewExtension is non-null only when the X5 core is in use; otherwise the system
        // WebView backs this view.
        if(getX5WebViewExtension() != null) {
            LogUtil.d("X5");
        } else {
            LogUtil.d("webview");
        }
        setWebViewClient(client);
        initSetting();
    }

    public H5SeeCoolWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if(getX5WebViewExtension() != null) {
            LogUtil.d("X5");
        } else {
            LogUtil.d("webview");
        }
        setWebViewClient(client);
        initSetting();
    }

    /**
     * Field initializers run after super() and before the rest of the constructor body, so this
     * client already exists when setWebViewClient(client) uses it.
     */
    private WebViewClient client = new WebViewClient() {
        /**
         * 防止加载网页时调起系统浏览器
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading here and returning true tells the engine this view has handled the URL
            // itself.
            view.loadUrl(url);
            return true;
        }
    };

    private void initSetting() {
        // The bridge gets this view, so its actions use this view's Context and can call back into
        // the page.
        this.addJavascriptInterface(new H5SeeCoolJsImpl(this), H5SeeCoolJsImpl.INTERFACE_NAME);

        WebSettings webSetting = getSettings();
        //init settings
        webSetting.setAppCacheEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        // The suffix is added with no space, so the page or server can spot the app by a user
        // agent ending in Android_seeCool.
        webSetting.setUserAgentString(webSetting.getUserAgentString() + "Android_seeCool");

        //add db cache
        webSetting.setAppCachePath(getContext().getFilesDir().getAbsolutePath()+"cache/");
        // 20 * 1024 * 1024 = 20,971,520 bytes, i.e. 20 MiB.
        webSetting.setAppCacheMaxSize(20 * 1024 * 1024);
        webSetting.setAppCacheEnabled(true);

        webSetting.setDatabasePath(getContext().getFilesDir().getAbsolutePath()+"db/");
        webSetting.setDatabaseEnabled(true);

        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollContainer(false);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection is turned on only in debuggable builds on API 19 and later. The
            // flag is read from ApplicationInfo at runtime.
            if (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTPS pages may load HTTP subresources.
            webSetting.setMixedContentMode(
                    android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

    }
}
