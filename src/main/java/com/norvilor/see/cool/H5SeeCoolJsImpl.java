/*
 * Bridges page scripts to native actions: dialing, clearing and measuring cache, sharing, and
 * saving an image into the DCIM/Camera folder. Every exposed method first runs securityCheck,
 * which only tests that the WebView is set. Saving an image runs as a chain: saveImageToAlbum
 * calls saveImageByGlide, which fetches the bytes on the UI thread and writes them with
 * savaBitmap. The result comes back through EventCallBack and reaches the page as a call to
 * JSsaveImageToAlbum with 1 or 0. The held WebView supplies the Context for every action, and
 * clearCache needs that Context to be a MainActivity.
 */
package com.norvilor.see.cool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvilor.see.cool.bean.ShareData;
import com.norvilor.see.cool.util.DataCleanManager;
import com.norvilor.see.cool.util.WRKShareUtil;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class H5SeeCoolJsImpl {
    /**
     * Page scripts reach this object under this name, e.g. window.SeeCoolH5.actionDial(...).
     * H5SeeCoolWebView registers it with addJavascriptInterface.
     */
    public static final String INTERFACE_NAME = "SeeCoolH5";

    /**
     * Set once by the constructor. It supplies the Context for intents, toasts and Glide, and it
     * is the target of posts back to the UI thread.
     */
    private WebView mWebView;

    public H5SeeCoolJsImpl(WebView webView) {
        mWebView = webView;
    }

    /**
     * 拨打客服电话
     *
     * @param phone
     */
    @JavascriptInterface
    public void actionDial(String phone) {
        if (!securityCheck()) return;
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call; e.g.
        // "123" becomes tel:123.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)); //直接进入拨号界面，参数同拨打一样
        // The WebView's Context is not guaranteed to be an Activity, and starting an activity from
        // a non-Activity Context needs this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWebView.getContext().startActivity(intent);
    }

    /**
     * 清理缓存
     */
    @JavascriptInterface
    public void clearCache() {
        if (!securityCheck()) return;
        // Cache files are deleted on the calling bridge thread. The WebView part must run on the
        // UI thread, hence the post that follows.
        DataCleanManager.clearAllCache(mWebView.getContext());
        // The cast throws ClassCastException unless the WebView lives in a MainActivity.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) mWebView.getContext()).clearWebViewCache();
            }
        });
    }


    /**
     * 查看缓存大小
     *
     * @return
     */
    @JavascriptInterface
    public String getTotalCacheSize() {
        // Returns the string "-1" when no WebView is set; otherwise the utility's string is passed
        // through unchanged.
        if (!securityCheck()) return "-1";
        return DataCleanManager.getTotalCacheSize(mWebView.getContext());
    }

    /**
     * @param title
     * @param desc
     * @param url      跳转链接
     * @param link     图标链接
     * @param scene_id 分享场景：0、1、2
     * @return
     */
    @JavascriptInterface
    public boolean shareToWx(String title, String desc, String url, String link, int scene_id) {
        // True only means the share request was handed to WRKShareUtil, not that the user
        // completed the share.
        boolean isWxShareSucc = false;
        if (!securityCheck()) return isWxShareSucc;
        // Title, desc and url must be non-empty and scene_id must be 0, 1 or 2, while link may be
        // empty; e.g. scene_id 3 returns false without sharing.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc) && !TextUtils.isEmpty(url)
                && (scene_id == 0 || scene_id == 1 || scene_id == 2)) {
            ShareData shareData = new ShareData();
            shareData.setTitle(title);
            shareData.setDesc(desc);
            shareData.setLink(url);
            // The icon link becomes the share image URL, while url becomes the share link.
            shareData.setImgUrl(link);
            WRKShareUtil.getInstance().shareToWx(mWebView.getContext(), shareData, scene_id);
            isWxShareSucc = true;
        }
        return isWxShareSucc;
    }


    /**
     * Only guards against a null WebView; it does not check which page is calling.
     */
    private boolean securityCheck() {
        return mWebView != null;
    }

    /**
     * 保存图片
     *
     * @param imgUrl
     * @param imgName
     */
    @JavascriptInterface
    public void saveImageToAlbum(final String imgUrl, final String imgName) {
        if (securityCheck()) {
            // Each outcome is posted to the WebView's thread before loadUrl runs. The page
            // receives 1 when the file was written and 0 otherwise.
            saveImageByGlide(imgUrl, imgName, new EventCallBack() {
                @Override
                public void onSuccess(Object o) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:JSsaveImageToAlbum(1)");
                        }
                    });
                }

                @Override
                public void onFailure(String msg) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:JSsaveImageToAlbum(0)");
                        }
                    });
                }
            });
        } else {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:JSsaveImageToAlbum(0)");
                }
            });
        }
    }

    /**
     * Glide's into() must be called on the main thread, so the request starts inside
     * runOnUiThread. This also requires the Context to be an Activity.
     */
    private void saveImageByGlide(final String imageUrl, final String imgName, final EventCallBack eventCallBack) {
        ((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // asBitmap().toBytes() decodes the image and re-encodes it as bytes, which
                // savaBitmap writes to disk as they are.
                Glide.with(mWebView.getContext())
                        .load(imageUrl)
                        .asBitmap()
                        .toBytes()
                        .into(new SimpleTarget<byte[]>() {
                            @Override
                            public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> glideAnimation) {
                                // The file write happens here, on the thread where Glide delivers
                                // the resource.
                                boolean isSaveSucc = savaBitmap(imgName, resource);
                                if (isSaveSucc) {
                                    eventCallBack.onSuccess(isSaveSucc);
                                } else {
                                    eventCallBack.onFailure("save failed");
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // A load failure shows its own toast here, because savaBitmap
                                // never runs in that case.
                                eventCallBack.onFailure(e.toString());
                                Toast.makeText(mWebView.getContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * Returns true only when the file was written. It returns false when storage is not mounted,
     * when the name leads outside the folder, or when an IOException occurs.
     */
    private boolean savaBitmap(String imgName, byte[] bitmap) {
        boolean isSaveSucc = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FileOutputStream out = null;
            try {
                // The folder path is built from the canonical storage path, so the prefix check
                // below compares canonical paths on both sides.
                String fileDir = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + "DCIM"
                        + File.separator + "Camera";
                File file = new File(fileDir);
                if (!file.exists()) {
                    // The result of mkdirs is not checked; a failure shows up as an IOException
                    // when the stream opens.
                    file.mkdirs();
                }
                String filename = fileDir + File.separator + imgName;
                // Rejects names that resolve outside the folder. "a.jpg" gives
                // .../DCIM/Camera/a.jpg and passes, while "../a.jpg" resolves to .../DCIM/a.jpg
                // and fails. The trailing separator keeps a sibling folder such as CameraX from
                // matching.
                if (!new File(filename).getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    return isSaveSucc;
                }
                // An existing file with the same name is overwritten.
                out = new FileOutputStream(filename);
                out.write(bitmap);
                isSaveSucc = true;
                Toast.makeText(mWebView.getContext(), "图片已保存到相册", Toast.LENGTH_SHORT).show();
                // The media scan broadcast lets the gallery index the new file.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(filename)));
                mWebView.getContext().sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even after a failed write; a close error
                // is only logged and does not change the result.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(mWebView.getContext(), "请检查SD卡是否可用", Toast.LENGTH_SHORT).show();
        }
        return isSaveSucc;
    }

}
