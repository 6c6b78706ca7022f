/*
 * Hosts the single H5SeeCoolWebView that shows the remote H5 site, with a loading dialog while
 * pages load. onCreate starts the X5 environment before inflating the layout. A background thread
 * then waits six seconds and fetches version info; if the server reports a higher version code
 * than the installed one, a download dialog opens on the UI thread. The back key walks the WebView
 * history, then asks before exiting. After a cache clear, the bridge calls clearWebViewCache,
 * which also wipes cookies and reloads the home page.
 */
package com.norvilor.see.cool;

import air.com.sikushenghuo.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.norvilor.see.cool.util.DialogUtil;
import com.norvilor.see.cool.util.HttpUtil;
import com.norvilor.see.cool.util.LogUtil;
import com.norvilor.see.cool.util.WRKShareUtil;
import com.norvilor.see.cool.view.ExitDialog;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity{

    /**
     * Set in initView. The lifecycle, back and cache methods all assume it is non-null.
     */
    private H5SeeCoolWebView mH5GameWebview;
    private Dialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before setContentView inflates the WebView; the null callback means completion
        // is not watched.
        QbSdk.initX5Environment(getApplicationContext(), null);
        initView();
    }

    private void initView() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main);
        WRKShareUtil.getInstance().regToWeiXin(this);
        mH5GameWebview = findViewById(R.id.wv_h5);
        // The dialog is shown at once, before the first onPageStarted fires.
        loadingDialog=DialogUtil.createDialog(this,false,"加载中...");
        loadingDialog.show();
        // This client replaces the one H5SeeCoolWebView installed, because setWebViewClient keeps
        // only the last client set.
        mH5GameWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The same dialog is shown again for each new page; show() still works after an
                // earlier dismiss.
                loadingDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(loadingDialog.isShowing()){
                    loadingDialog.hide();
                    loadingDialog.dismiss();
                }
            }
            // Returning false lets the WebView load the URL itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });
        mH5GameWebview.loadUrl("https://h5.example/");
        // The update check runs off the UI thread because it sleeps and makes a network request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkAppUpdate();
            }
        }).start();
    }

    public void savaBitmap(String imgName, byte[] bitmap) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileOutputStream out = null;
            try {
                String fileDir = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + "DCIM"
                        + File.separator + "Camera";
                File file = new File(fileDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Same containment check as the bridge's save: a name resolving outside
                // DCIM/Camera, such as "../x.png", returns without writing.
                if (!new File(fileDir + File.separator + imgName).getCanonicalPath()
                        .startsWith(file.getCanonicalPath() + File.separator)) {
                    return;
                }
                // From here on, imgName holds the full file path, which the stream and the media
                // scan both use.
                imgName = fileDir + File.separator + imgName;
                out = new FileOutputStream(imgName);
                out.write(bitmap);
                Toast.makeText(this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(imgName)));
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(this, "请检查SD卡是否可用", Toast.LENGTH_SHORT).show();
        }
    }
    public static void clearX5Cookie(Context context) {
        // On older versions, createInstance must be called before CookieSyncManager can be used.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // On API 21 and later, flush persists the removal; earlier versions need an explicit sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    protected void onResume() {
        hideBottomUIMenu();
        super.onResume();
        mH5GameWebview.onResume();
    }

    protected void hideBottomUIMenu() {

    }

    @Override
    public void onBackPressed() {
        // History comes first: each back press goes one page back until none is left.
        if (null != mH5GameWebview && mH5GameWebview.canGoBack()) {
            mH5GameWebview.goBack();
        } else {
            final ExitDialog exitDialog = new ExitDialog.Builder(MainActivity.this)
                    .setExitGameListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setContinueGameListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(true)
                    .create();
            // Cancelling reshows the dialog, so it closes only through its two buttons.
            exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    exitDialog.show();
                }
            });
            exitDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mH5GameWebview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mH5GameWebview.destroy();
        // The whole process ends after the WebView is destroyed, so the update thread and static
        // state do not outlive the activity.
        System.exit(0);
    }

    public void clearWebViewCache() {
        clearX5Cookie(this);
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        mH5GameWebview.clearCache(true);
        // The home page is reloaded so it starts again without cookies or cache.
        mH5GameWebview.loadUrl("https://h5.example/");
    }

    /**
     * 检查更新
     */
    private void checkAppUpdate() {
        try {
            // Six-second delay before the version request; an interrupt is only logged and the
            // check goes ahead.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        HttpUtil.getInstance().get("https://h5.example/downLoad/version.txt", new Callback() {
            // Network failures are ignored, with no retry and no message to the user.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d("response = " + response.toString());
                byte[] body = response.body().bytes();
                // The body is decoded as GB2312 before it is parsed as JSON.
                String bodyStr = new String(body, "GB2312");
                LogUtil.d("response body = " + bodyStr);
                if (!TextUtils.isEmpty(bodyStr)) {
                    try {
                        JSONObject json = new JSONObject(bodyStr);
                        // optInt gives 0 when "version" is missing. 0 never exceeds an installed
                        // code, so no dialog appears in that case.
                        int versionCode = json.optInt("version");
                        String url = json.optString("url");
                        String title = json.optString("title");
                        String content = json.optString("content");
                        // Only a non-empty url leads to showUpdate; title and content may be
                        // empty.
                        if (!TextUtils.isEmpty(url)) {
                            showUpdate(versionCode, title, content, url);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("get update info failure");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void showUpdate(final int versionCode, final String title, final String content, final String url) {
        // Example: with installed 5, a remote 6 shows the dialog, while a remote 5 or 4 only logs.
        // A value of -1 means the package lookup failed.
        int installedVersion = getVersionCode();
        if(installedVersion==-1){
            LogUtil.e("版本更新出错");
        }
        else if(installedVersion>=versionCode){
            LogUtil.d("已经是版本更新");
        }else{
            // Switch to the UI thread, because the caller may be on a background thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // downloadOnly builds the dialog from url, title and content, and
                    // excuteMission starts it for this activity.
                    AllenVersionChecker
                            .getInstance()
                            .downloadOnly(
                                    UIData.create()
                                            .setDownloadUrl(url)
                                            .setTitle(title)
                                            .setContent(content)
                            )
                            .excuteMission(MainActivity.this);
                }
            });
        }
    }

    public int getVersionCode(){
        // Stays -1 when the package lookup throws; showUpdate treats that as an error.
        int versionCode = -1;
        try {
            PackageManager manager=getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionCode=info.versionCode;
        }catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            LogUtil.w("getApkVersion exception, return 0.0.0. error= "+e.getMessage());
        }
        return versionCode;
    }
}
