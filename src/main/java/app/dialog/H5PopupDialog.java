/*
 * Shows HTML or a page URL in a full-screen dialog that hosts a web view, and lets the page drive
 * the host through a JavaScript bridge. showHtml, showUrl and showDeferred all lead into showPage.
 * showPage builds the dialog, wires the bridge, loads the content, can play an enter animation,
 * and installs keyboard and back-key handling. closeDialog either dismisses at once or plays exit
 * animations. When those end, CloseAnimListener and CloseRunnable take over, and every path
 * finishes in dismissWithResult and the completion callback. A static loading flag, shared by all
 * instances, blocks a new page while one is open; only dismissal clears it.
 */
package app.dialog;

import ald.skb.ui.BaseActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;

import cn.evtavik.view.H5View;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import app.common.UrlBuilder;

public class H5PopupDialog {

    private BaseActivity activity;
    private CompleteCallback callback;
    private Dialog dialog = null;
    private View contentView;
    H5View webView;
    View popView;

    /**
     * 0 means no animation, and any positive value enables animations. Type 2 picks the second
     * enter/exit pair, and other positive types pick the first. Type 3 also keeps a transparent
     * backdrop and skips the window and backdrop-fade animations.
     */
    private int animType = 0;
    /**
     * While this is zero, the next layout pass only records a baseline.
     */
    private int initialBottom = 0;
    /**
     * The visible-frame bottom from the previous layout pass; each delta is measured against it.
     */
    private int lastBottom;
    /**
     * A bottom shift of at least this many pixels counts as the keyboard opening or closing.
     */
    private int keyboardThreshold;

    private String url;
    private boolean loadByUrl;
    private String deferredHtml;
    /**
     * Set once a close starts and checked by closeDialog and the layout listener, so repeat
     * requests and late layout passes are ignored.
     */
    private boolean closing;

    /**
     * Static, so it spans every instance: while it is true, showHtml, showUrl and showDeferred
     * return without showing anything.
     */
    private static boolean loading;

    private LoadingDialog loadingDialog;
    /**
     * Lets closeDialog know whether the overlay must be hidden; the overlay's close listener also
     * clears it.
     */
    private boolean loadingShown;

    /**
     * A script supplied by the page to run on a back press in place of closing.
     */
    private String keyBackJs;
    /**
     * Limits keyBackJs to running at most once for this instance.
     */
    private boolean keyBackJsCalled;

    public H5PopupDialog(BaseActivity activity, CompleteCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Resets loadingShown when the overlay reports that it has closed by itself.
     */
    private LoadingDialog.LoadingCloseListener closeListener = new LoadingDialog.LoadingCloseListener() {
        @Override
        public void onClose(String content, int type) {
            loadingShown = false;
        }
    };

    private class JsBridge {

        @JavascriptInterface
        public void callParentJsFunc(final String content) {
            Log.i("h5pop", content);
            if (isMainThread()) {
                closeDialog(content);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog(content);
                    }
                });
            }
        }

        @JavascriptInterface
        public void closeLdProgressBar() {
            if (isMainThread()) {
                hideLoading();
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        }

        @JavascriptInterface
        public void copyToLdClipboard(final String content) {
            if(isMainThread()) {
                activity.copyToClipboardFunc(content);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.copyToClipboardFunc(content);
                    }
                });
            }
        }

        @JavascriptInterface
        public void dismissDialog() {
            if(isMainThread()) {
                closeDialog(null);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog(null);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openLdOtherApp(final String content) {
            if(isMainThread()) {
                activity.openOtherApp(content);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.openOtherApp(content);
                    }
                });
            }
        }

        @JavascriptInterface
        public void qqLdShare(final String content) {
            activity.doMyQQShare(content);
        }

        @JavascriptInterface
        public void sendLdSms(final String content) {
            activity.sendSmsFunc(content);
        }

        @JavascriptInterface
        public void setLdKeybackFunc(final String content) {
            keyBackJs = content;
        }

        @JavascriptInterface
        public void showLdProgressBar(final String text, final boolean cancelable) {
            if (isMainThread()) {
                showLoading(text, cancelable);
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(text, cancelable);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showLdSharePic(final String content) {
            if(isMainThread()) {
                activity.showSharePicFunc(content);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showSharePicFunc(content);
                    }
                });
            }
        }

        @JavascriptInterface
        public void wxLdShare(final String content) {
            if(isMainThread()) {
                activity.doMyWxShare(content);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.doMyWxShare(content);
                    }
                });
            }
        }
    }

    /**
     * The last step of every close path: it clears the shared loading flag, dismisses if still
     * showing, reports the result, then recycles the web view. A null or empty result is replaced
     * with a default script string, so the callback always receives a non-empty value.
     */
    final void dismissWithResult(String result) {
        loading = false;
        if (TextUtils.isEmpty(result)){
            result = "syncPageContent('dialog.dismiss')";
        }

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onComplete(result);
        }
        webView.recycle();
    }

    /**
     * Creates the overlay on first use and reuses it afterwards; empty text falls back to a
     * default label.
     */
    private void showLoading(String text, boolean cancelable) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity, closeListener);
        }
        if (TextUtils.isEmpty(text)){
            text = "加载中...";
        }
        loadingDialog.show("", text, cancelable);
        loadingShown = true;
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.close();
        }
        loadingShown = false;
    }

    /**
     * Sets loading before building anything, so repeat show calls return early. createDialog must
     * run first because it supplies the dialog and contentView used below.
     */
    private void showPage(String html) {
        loading = true;
        createDialog();

        if (dialog == null) {
            return;
        }
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setContentView(contentView);

        popView = contentView.findViewById(R.id.myPopView);
        webView = (H5View) contentView.findViewById(R.id.myPopH5View);
        webView.setJsInterface(new JsBridge());
        webView.setDialog(true);

        // For URL loads the html argument is ignored; showUrl passes an empty string.
        if (loadByUrl) {
            webView.loadUrl(url, false);
        } else {
            webView.loadData(html);
        }
        webView.isPageDataFinished = true; // no closeLdPageLoading in a dialog: let its keyback JS reach the page

        if (animType > 0) {
            if(animType == 3) {
                popView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            } else {
                dialogWindow.setWindowAnimations(R.style.wm_dialog_animation);
            }
            //对话框开始动画
            playEnterAnimation();
        }

        // Example: on a screen 1920 pixels tall the threshold is 480, so only bottom shifts of 480
        // pixels or more count.
        keyboardThreshold = TycApplication.screenHeight / 4;

        // Watches the visible display frame to detect the soft keyboard, and lifts the popup by
        // half the height it covers.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if(closing) {
                    return;
                }

                Rect r = new Rect();
                H5PopupDialog.this.dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int currentBottom = r.bottom;

                // The first pass only sets a baseline; initialBottom serves just to mark that
                // pass.
                if (initialBottom == 0) {
                    initialBottom = currentBottom;
                } else if (currentBottom != lastBottom) {
                    // Example with a threshold of 480: the bottom moving from 1920 to 1120 gives a
                    // delta of -800, so the bottom padding becomes 400. Moving back gives +800,
                    // which clears the padding. Smaller shifts leave the padding unchanged.
                    int delta = currentBottom - lastBottom;
                    if (delta >= keyboardThreshold) {
                        //键盘收起来了
                        popView.setPadding(0, 0, 0, 0);
                    } else if (delta <= -keyboardThreshold) {
                        //键盘弹出来了
                        popView.setPadding(0, 0, 0, -delta/2);
                    }
                }

                // Updated on every pass, the first included, so each delta compares consecutive
                // frames.
                lastBottom = currentBottom;
            }
        });

        // Consumes every back event and acts only on key-up. With no animation and a page-supplied
        // script, the first back press runs that script and later presses do nothing. Otherwise
        // back closes the popup with no result.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!(animType > 0 || TextUtils.isEmpty(keyBackJs))){
                            if (!keyBackJsCalled) {
                                keyBackJsCalled = true;
                                webView.loadJavascript(keyBackJs);
                            }
                        } else {
                            closeDialog(null);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Clearing both flags lets the dialog window take focus and talk to the input method, so
        // the soft keyboard can serve fields in the page.
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The dialog is shown before any content is attached; showPage sets the content on the window
     * afterwards. Cancel and outside touch are disabled, so closing happens only through the
     * bridge or the back-key listener.
     */
    private void createDialog() {
        dialog = new StyledDialog(activity, R.style.wm_new_dialog, true);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.ld_pop_h5, null);
    }

    /**
     * The unlocked check is a fast exit. The second check under the class lock stops a caller that
     * got past the first one. Animated closes defer dismissWithResult to the end of the web view's
     * exit animation.
     */
    private void closeDialog(String result) {
        if(closing) {
            return;
        }

        synchronized(H5PopupDialog.class) {
            if (closing) {
                //已经正在下关闭过程中
                return;
            }

            //关闭对话框
            this.closing = true;

            if (loadingShown) {
                hideLoading();
            }

            if (animType > 0) {
                //先播放退出动画，结束后再关闭
                webView.clearAnimation();
                // Type 2 takes the second exit animation; every other positive type takes the
                // first.
                Animation closeAnim =
                        AnimationUtils.loadAnimation(activity, animType == 2 ?
                                R.anim.dialog_exit_anim2 : R.anim.dialog_exit_anim1);
                // Only the end of the web view's animation triggers dismissal; the backdrop fade
                // does not affect timing.
                closeAnim.setAnimationListener(new CloseAnimListener(this, result));
                webView.setAnimation(closeAnim);

                if(animType != 3) {
                    //animType 为 3 时外层不播放退出动画
                    popView.clearAnimation();
                    Animation alphaAnim = AnimationUtils.loadAnimation(activity,
                            R.anim.shareout_0);
                    // Fill-after holds the backdrop at its final faded state until dismissal.
                    alphaAnim.setFillAfter(true);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    popView.setAnimation(alphaAnim);
                }
            } else {
                //无动画，直接关闭对话框
                dismissWithResult(result);
            }
        }
    }

    private boolean isMainThread() {
        // True when the caller is on the main looper's thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void playEnterAnimation() {
        // Uses the same choice as the exit: type 2 uses the second enter animation, and other
        // types use the first.
        webView.clearAnimation();
        Animation enterAnim =
                AnimationUtils.loadAnimation(activity, animType == 2 ?
                        R.anim.dialog_enter_anim2 : R.anim.dialog_enter_anim1);
        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        webView.setAnimation(enterAnim);
    }

    /**
     * Shows HTML stored earlier by setDeferredHtml. It does nothing while a page is loading or
     * when nothing is stored. The stored HTML is kept, so it can be shown again once this popup
     * has closed.
     */
    public void showDeferred(){
        if(loading || TextUtils.isEmpty(deferredHtml) ) {
            return;
        }

        this.loadByUrl = false;
        showPage(deferredHtml);
    }

    /**
     * Stores the content for a later showDeferred; the animation type is overwritten immediately.
     */
    public void setDeferredHtml(String html, int animType) {
        this.deferredHtml = html;
        this.animType = animType;
    }

    public void showHtml(String html, int animType) {
        if(loading ){
            return;
        }

        this.loadByUrl = false;
        this.animType = animType;
        showPage(html);
    }

    public void showUrl(String url, int animType) {
        if(loading ){
            return;
        }

        // Non-empty URLs that do not start with "http" are passed through UrlBuilder.buildUrl
        // first. URLs starting with "http", "https" included, are used as given.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = UrlBuilder.buildUrl(url);
        }

        this.loadByUrl = true;
        this.url = url;
        this.animType = animType;
        showPage("");
    }

    /**
     * Receives the close result: content from the page, or the default script when none was given.
     */
    public interface CompleteCallback {
        public void onComplete(String result);
    }
}
