/*
 * Prints what start-up leaves behind: the url the web view loaded, whether a dialog shows at once,
 * and the latest dialog after the wait. Nothing is asserted, so only the console output tells the
 * result.
 */
package com.norvilor.see.cool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app: runs MainActivity under Robolectric for about 10 s so that the update check runs.
 * Not a test; run it with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws InterruptedException {
        // Routes Android log output, such as LogUtil's lines, to the console during the run.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.webkit.WebView webView = (android.webkit.WebView) ((H5SeeCoolWebView) activity
                .findViewById(air.com.sikushenghuo.R.id.wv_h5)).getView();
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog showing: " + (dialog != null && dialog.isShowing()));
        // Twenty rounds of a real 500 ms sleep plus 500 ms of looper time give background requests
        // wall time to answer and let the callbacks they post run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        dialog = ShadowDialog.getLatestDialog();
        System.out.println("latest dialog: " + dialog + (dialog != null && dialog.isShowing() ? " (showing)" : ""));
    }
}
