/*
 * Drives MainActivity under Robolectric through its web view and the JavaScript bridge it
 * registers. serve starts a local HTTPS server on first use and adds one handler per path, and
 * stopServer shuts it after each test. start builds the activity and returns the bridge. await
 * keeps advancing the main looper and polling until a value appears or time runs out. Tests cover
 * loading, back navigation with the exit dialog, the update check, dialling, cache size and
 * clearing, WeChat sharing and saving images.
 */
package com.norvilor.see.cool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.norvilor.see.cool.view.ExitDialog;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import air.com.sikushenghuo.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page MainActivity is expected to load first; the other urls in these tests are built on
     * it.
     */
    private static final String HOME = "https://h5.example/";
    private HttpsServer server;
    private MainActivity activity;
    private android.webkit.WebView webView;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Answers path with body over https on port 443, where the hosts setting points h5.example. */
    private void serve(String path, byte[] body) throws Exception {
        if (server == null) {
            // A backlog of 0 lets the server use the system default.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.start();
        }
        // A path can be registered only once per server; serving the same path twice in one test
        // would throw IllegalArgumentException.
        server.createContext(path, exchange -> {
            // The exact length is sent up front, so the body is not chunked; an empty body would
            // pass 0, which this server treats as chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private H5SeeCoolJsImpl start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getView gives the wrapper's platform WebView, whose Robolectric shadow records loaded
        // urls and bridge objects.
        webView = (android.webkit.WebView) ((H5SeeCoolWebView) activity.findViewById(R.id.wv_h5)).getView();
        // Null if the activity added no interface under that name.
        return (H5SeeCoolJsImpl) shadowOf(webView).getJavascriptInterface(H5SeeCoolJsImpl.INTERFACE_NAME);
    }

    private static <T> T await(Supplier<T> found, long seconds) throws InterruptedException {
        // The deadline is in wall time; 15 seconds allows up to about 150 rounds, each advancing
        // the looper 100 ms and sleeping 100 ms.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T t = found.get();
            if (t != null) return t;
            Thread.sleep(100);
        }
        return null;
    }

    private static AlertDialog updateDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so when the latest dialog is the loading spinner it
        // counts as no dialog.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 200 by 200 PNG is enough to exercise downloading, decoding and scaling.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void startLoadsHomeWithBridgeAndLoadingDialog() {
        assertNotNull(start());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("Android_seeCool"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Robolectric loads no page, so onPageFinished is called directly to end the load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        assertFalse(loading.isShowing());
    }

    @Test
    public void backGoesBackThenAsksToExit() {
        start();
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog && exit.isShowing());
        exit.findViewById(R.id.tv_continue).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // cancel is expected to have no effect here: the dialog still shows after the looper runs,
        // so only its buttons close it.
        exit.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.tv_exit).performClick();
        assertFalse(exit.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionShowsDownloadDialog() throws Exception {
        // The version file is served in GB2312, so the activity must decode it that way for the
        // Chinese title and content to match.
        serve("/downLoad/version.txt", ("{\"version\":1004007,\"url\":\"http://h5.example/a.apk\","
                + "\"title\":\"新版本\",\"content\":\"修复问题\"}").getBytes("GB2312"));
        start();
        // The check runs in the background, so the dialog is polled for up to 15 s.
        AlertDialog dialog = await(MainActivityTest::updateDialog, 15);
        assertNotNull(dialog);
        assertEquals("新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        serve("/downLoad/version.txt", "{\"version\":1004006,\"url\":\"http://h5.example/a.apk\"}".getBytes("GB2312"));
        start();
        // No dialog can be asserted only after the check finishes, and the activity's up-to-date
        // log line marks that point.
        assertNotNull(await(() -> ShadowLog.getLogs().stream()
                .filter(log -> log.msg.equals("已经是版本更新")).findAny().orElse(null), 15));
        // Running the looper once more lets any dialog posted after that log line appear before
        // asserting there is none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateDialog());
    }

    @Test
    public void actionDialOpensDialer() {
        start().actionDial("10086");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
    }

    @Test
    public void cacheSizeAndClearCache() throws Exception {
        H5SeeCoolJsImpl bridge = start();
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "page.bin"))) {
            // 2048 bytes in an otherwise empty cache formats as 2.00KB, since 2048 / 1024 = 2.00.
            out.write(new byte[2048]);
        }
        assertEquals("2.00KB", bridge.getTotalCacheSize());
        CookieManager.getInstance().setCookie(HOME, "session=1");
        // Loading another url first lets the last assertion show that clearing reloads HOME.
        webView.loadUrl(HOME + "other");

        // clearCache runs off the main thread, as bridge calls from JavaScript do. The files go at
        // once, but the WebView work waits for the main looper, which is why the WebView cache is
        // seen cleared only after idle.
        Thread javaBridge = new Thread(bridge::clearCache);
        javaBridge.start();
        javaBridge.join();
        assertEquals("0B", bridge.getTotalCacheSize());
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie(HOME));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shareToWxSendsPageToWeChat() throws Exception {
        serve("/icon.png", png());
        H5SeeCoolJsImpl bridge = start();
        // An empty title and the unknown scene 3 are both refused, so the first started activity
        // seen later comes from the scene 1 share.
        assertFalse(bridge.shareToWx("", "desc", HOME + "page", HOME + "icon.png", 0));
        assertFalse(bridge.shareToWx("title", "desc", HOME + "page", HOME + "icon.png", 3));
        assertTrue(bridge.shareToWx("title", "desc", HOME + "page", HOME + "icon.png", 1));

        // The SDK's send appears as a started activity whose extras carry the request. The icon
        // download makes it asynchronous, hence the wait.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 10);
        SendMessageToWX.Req req = new SendMessageToWX.Req(intent.getExtras());
        assertEquals(1, req.scene);
        assertEquals("title", req.message.title);
        assertEquals("desc", req.message.description);
        assertEquals(HOME + "page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // thumbData being set shows that the served PNG was downloaded, decoded and scaled.
        assertNotNull(req.message.thumbData);
    }

    @Test
    public void saveImageToAlbumReportsWhetherItSaved() throws Exception {
        // Saving writes to external storage, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serve("/a.png", png());
        H5SeeCoolJsImpl bridge = start();
        Supplier<String> page = () -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            // Only a javascript: url counts, since that is how the bridge reports back to the
            // page.
            return url.startsWith("javascript:") ? url : null;
        };

        bridge.saveImageToAlbum(HOME + "a.png", "a.jpg");
        assertEquals("javascript:JSsaveImageToAlbum(1)", await(page, 10));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg").length() > 0);

        // Resetting the last url keeps the first report from satisfying the second wait.
        webView.loadUrl(HOME);
        // A file name with ../ must be refused and reported to the page as 0.
        bridge.saveImageToAlbum(HOME + "a.png", "../a.jpg");
        assertEquals("javascript:JSsaveImageToAlbum(0)", await(page, 10));
    }
}
