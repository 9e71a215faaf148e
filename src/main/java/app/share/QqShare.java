/*
 * Shares links and images to QQ through the Tencent SDK. getInstance lazily runs init, which
 * creates the single Tencent instance and one IUiListener that receives every share result. share
 * checks that QQ is installed, parses the JSON parameters and starts ShareTask. ShareTask shows a
 * progress bar, prepares a local image in the background (downloaded, optionally rendered as a
 * poster, or the launcher icon), then builds a Bundle by type and scene and calls the SDK. The
 * hosting activity must forward its results to onActivityResult so the SDK can reach the listener.
 */
package app.share;

import ald.skb.ui.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppConstants;
import app.common.FileDownloader;
import app.common.ImageUtils;
import app.common.PosterRenderer;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QqShare {


    private static QqShare instance;
    /**
     * Checked inside the synchronized init, so concurrent first calls create only one instance.
     */
    private static boolean initialized = false;
    private Tencent tencent;
    private IUiListener listener;

    private QqShare() {

    }

    private void notifyResult(int code) {
    }

    /**
     * Static so an activity can forward results without holding the instance; it does nothing
     * until getInstance has run.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (instance != null) {
            if (instance.tencent != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, instance.listener);
            }
        }
    }

    private synchronized static void init(Context context, String appId) {
        if (initialized) return;
        instance = new QqShare();
        // Passed to the SDK as the FileProvider authority, built from the package name.
        String authority = TycApplication.packageName + ".fileprovider";
        instance.tencent = Tencent.createInstance(appId, context, authority);
        // Maps SDK callbacks to result codes: complete 1, cancel 2, error 0; warnings are ignored.
        instance.listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                if (instance != null) {
                    instance.notifyResult(1);
                }
            }

            @Override
            public void onCancel() {
                if (instance != null) {
                    instance.notifyResult(2);
                }
            }

            @Override
            public void onError(UiError error) {
                if (instance != null) {
                    instance.notifyResult(0);
                }
            }

            @Override
            public void onWarning(int code) {
            }
        };
        initialized = true;
    }

    public final static QqShare getInstance() {
        if (instance == null) {
            init(TycApplication.getInstance(), "");
        }
        return instance;
    }

    /**
     * @return 1 已开始分享, 2 参数解析失败, 0 未安装QQ
     */
    public int share(BaseActivity activity, String authState, String params) {
        // Return values follow the doc above. A 1 means only that the task started, not that the
        // share completed. Any exception while parsing or starting the task gives 2.
        int result = 0;
        if (tencent.isQQInstalled(activity)) {
            try {
                JSONObject paramObj = new JSONObject(params);
                // A SoftReference lets the activity be collected while the task runs; the
                // callbacks check for null.
                new ShareTask(new SoftReference<BaseActivity>(activity), paramObj).execute();
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
                result = 2;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Inner class, so it uses the outer tencent and listener fields directly.
     */
    class ShareTask extends AsyncTask<Void, Void, String> {

        private SoftReference<BaseActivity> activityRef;
        private JSONObject params;
        private String imagePath;

        public ShareTask(SoftReference<BaseActivity> activityRef, JSONObject params) {
            this.activityRef = activityRef;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String img = params.optString("img", "");
            JSONArray modelParam = params.optJSONArray("modelParam");
            boolean useIcon = params.optBoolean("useIcon");
            if (!TextUtils.isEmpty(img)) {
                String file = FileDownloader.downloadFile(img);
                if (!TextUtils.isEmpty(file)) {
                    // With modelParam, the downloaded file is decoded and rendered. If the
                    // renderer returns the same bitmap, imagePath stays null and no image is
                    // shared. The source bitmap is recycled only when a new one came back.
                    if (modelParam != null) {
                        Bitmap preBmp = BitmapFactory.decodeFile(file);
                        Bitmap bmp = PosterRenderer.renderPoster(preBmp, modelParam);
                        if (bmp != preBmp) {
                            preBmp.recycle();
                            if (bmp != null) {
                                // Saved as a quality-100 JPEG under the fixed name "share_pic" in
                                // the photo cache directory.
                                imagePath = ImageUtils.saveJpegAs(bmp, 100, AppConstants.dirPhotoCache, "share_pic");
                                bmp.recycle();
                            }
                        }
                    } else {
                        imagePath = file;
                    }
                }
            } else {
                // Without an img URL, an image is made only when useIcon is true; otherwise the
                // result is null.
                if (useIcon) {
                    Bitmap bmp = BitmapFactory.decodeResource(TycApplication.getInstance().getResources(), R.drawable.ic_launcher);
                    if (bmp != null) {
                        imagePath = ImageUtils.saveJpegAs(bmp, 100, AppConstants.dirPhotoCache, "ic_launcher");
                        bmp.recycle();
                    }
                }
            }
            return imagePath;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. If the activity was collected, the progress bar is not
            // closed, but the SDK is still called with a null activity.
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.closeProgressBar();
            }
            // Type 1 shares a link with an optional image (req_type 1), and type 2 shares an image
            // only. Any other type builds no Bundle and shares nothing. Scene defaults to 1 for
            // QQ, and 2 targets Qzone.
            int type = params.optInt("type");
            int scene = params.optInt("scene", 1);
            String title = params.optString("title", "");
            String description = params.optString("description", "");
            String url = params.optString("url", "");
            Bundle bundle = null;
            // true: 发布到QQ空间说说 (publishToQzone)
            boolean isZone = false;
            switch (type) {
                case 1: {
                    bundle = new Bundle();
                    bundle.putInt("req_type", 1);
                    bundle.putString("title", title);
                    boolean hasImg = !TextUtils.isEmpty(result);
                    // Qzone takes the image as a list. A QQ share takes a single imageUrl string
                    // plus appName and cflag 2.
                    if (scene == 2) {
                        if (hasImg) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(result);
                            bundle.putStringArrayList("imageUrl", list);
                        }
                        bundle.putString("summary", description);
                        bundle.putString("targetUrl", url);
                    } else {
                        if (hasImg) {
                            bundle.putString("imageUrl", result);
                        }
                        bundle.putString("summary", description);
                        bundle.putString("targetUrl", url);
                        bundle.putString("appName", TycApplication.appLabel);
                        bundle.putInt("cflag", 2);
                    }
                } break;
                case 2: {
                    // An image share without a prepared image leaves the Bundle null, so nothing
                    // is sent and the listener is not called.
                    if (!TextUtils.isEmpty(result)) {
                        bundle = new Bundle();
                        if (scene == 2) {
                            // Qzone image posts go through publishToQzone with req_type 3. QQ
                            // image shares use the local file path with req_type 5.
                            isZone = true;
                            bundle.putInt("req_type", 3);
                            ArrayList<String> imgs = new ArrayList<String>();
                            imgs.add(result);
                            bundle.putStringArrayList("imageUrl", imgs);
                        } else {
                            bundle.putInt("req_type", 5);
                            bundle.putString("imageLocalUrl", result);
                            bundle.putString("appName", TycApplication.appLabel);
                            bundle.putInt("cflag", 2);
                        }
                    }
                } break;
            }
            if (bundle != null && tencent != null) {
                try {
                    // A type 1 share with scene 2 goes to shareToQzone. Exceptions thrown by the
                    // SDK are swallowed, and no result code is reported for them.
                    if (scene == 2) {
                        if (isZone) {
                            tencent.publishToQzone(activity, bundle, listener);
                        } else {
                            tencent.shareToQzone(activity, bundle, listener);
                        }
                    } else {
                        tencent.shareToQQ(activity, bundle, listener);
                    }
                } catch (Exception e) {

                }
            }
        }

        @Override
        protected void onPreExecute() {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                // The progress text comes from the "loading" parameter, or is empty when that key
                // is absent.
                activity.showProgressBar(params.optString("loading"), true);
            }
        }
    }
}
