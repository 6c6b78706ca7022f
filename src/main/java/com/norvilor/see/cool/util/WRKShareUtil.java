/*
 * Shares a web page to WeChat through the open SDK. shareToWx registers the app on first use. With
 * no image url it sends at once; otherwise it first downloads the image through HttpUtil. A failed
 * download, a non-2xx answer or a malformed url still reaches send with a null icon, so the share
 * goes out without a thumbnail. send builds the page message, turns a decodable icon into a square
 * thumbnail and passes the request to the registered api.
 */
package com.norvilor.see.cool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.norvilor.see.cool.bean.ShareData;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 微信分享：0 会话，1 朋友圈，2 收藏
 */
public class WRKShareUtil {
    /** 微信开放平台的 AppID，发布前换成应用自己的 */
    public static final String APP_ID = "wx0000000000000000";
    private static final int THUMB_SIZE = 120;
    private static final WRKShareUtil INSTANCE = new WRKShareUtil();
    /**
     * Set by regToWeiXin. send needs it, so shareToWx registers lazily while it is still null.
     */
    private IWXAPI api;

    public static WRKShareUtil getInstance() {
        return INSTANCE;
    }

    public void regToWeiXin(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, false);
        api.registerApp(APP_ID);
    }

    public void shareToWx(Context context, final ShareData shareData, final int scene) {
        if (api == null) {
            regToWeiXin(context);
        }
        if (TextUtils.isEmpty(shareData.getImgUrl())) {
            send(shareData, scene, null);
            return;
        }
        try {
            HttpUtil.getInstance().get(shareData.getImgUrl(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.w("share icon failure: " + e);
                    send(shareData, scene, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status gives a null icon. Closing the response afterwards returns
                    // its connection to the client, and send then runs on OkHttp's worker thread.
                    byte[] icon = response.isSuccessful() ? response.body().bytes() : null;
                    response.close();
                    send(shareData, scene, icon);
                }
            });
        } catch (IllegalArgumentException e) {
            LogUtil.w("share icon url invalid: " + shareData.getImgUrl());
            send(shareData, scene, null);
        }
    }

    private void send(ShareData shareData, int scene, byte[] icon) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareData.getLink();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareData.getTitle();
        msg.description = shareData.getDesc();
        // decodeByteArray gives null for bytes that are not an image, which simply skips the
        // thumbnail.
        Bitmap bmp = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
        if (bmp != null) {
            msg.setThumbImage(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}
