/*
 * Shows an update prompt with two buttons and can start a background service with the update URL,
 * app label, package name and version code. mode picks the behavior. In mode 1, back does nothing
 * and the left button exits the app. In any other mode, back and the left button both record the
 * time of this prompt, and they start a silent service run when the network type is 4. The right
 * button always starts a non-silent run. If a package file for the URL is already cached, the
 * right button text is replaced and an extra content title is shown.
 */
package app.dialog;

import ald.skb.service.LdOutterService;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.io.File;

import app.common.ActivityStack;
import app.common.AppConstants;
import app.common.NetworkUtils;
import app.common.PrefsUtil;
import app.common.StorageUtil;
import app.common.UpdateHelper;

public class UpdateDialog {

    private Activity activity;
    private View dialogView;
    private Dialog dialog = null;

    private int mode = 0; //非1 更新提示，可点击跳过; 1 左按钮退出应用，返回键无效
    private String title;
    private String content;
    private TextView titleView;
    private TextView contentTitleView;
    private TextView contentView;
    private String leftButtonText;
    private String rightButtonText;
    private String url = "";
    private int versionCode = 0;

    public UpdateDialog(Activity activity){
        this.activity = activity;
    }

    private void dismissDialog() {
        if (dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * The silent flag is sent under the extra key spelled "isSlient"; the other extras carry the
     * URL, label, package name and version code.
     */
    private void startUpdateService(boolean silent)
    {
        Intent intent = new Intent(activity, LdOutterService.class);
        intent.putExtra("url", url);
        intent.putExtra("name", TycApplication.appLabel);
        intent.putExtra("isSlient", silent);
        intent.putExtra("packageName", TycApplication.packageName);
        intent.putExtra("vncode", versionCode);
        activity.startService(intent);
    }

    private void showUpdateDialog()
    {
        // The dialog cannot be cancelled by back or an outside touch; the key listener handles
        // back by itself.
        dialog = new StyledDialog(activity, R.style.wm_check_dialog, true);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialogView = activity.getLayoutInflater().inflate(R.layout.check_version_dialog, null);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setContentView(dialogView);

        // Views are found by tag, so the layout must tag them "title", "content_title", "content",
        // "btn_left" and "btn_right".
        titleView = (TextView)dialogView.findViewWithTag("title");
        contentTitleView = (TextView)dialogView.findViewWithTag("content_title");
        contentTitleView.setVisibility(View.GONE);
        contentView = (TextView)dialogView.findViewWithTag("content");

        View buttonsView = dialogView.findViewById(R.id.btns_dialog);
        TextView leftView = (TextView)buttonsView.findViewWithTag("btn_left");
        TextView rightView = (TextView)buttonsView.findViewWithTag("btn_right");

        // Looks in the external cache directory named by AppConstants.dirApk for the file
        // UpdateHelper.getPathOrEmpty(url) returns. When it exists as a regular file, the right
        // button text passed to show is overwritten.
        File installAppFile = new File(new File(StorageUtil.getExternalCachePath(AppConstants.dirApk)), UpdateHelper.getPathOrEmpty(url));
        if (installAppFile.exists() && installAppFile.isFile()) {
            //存在文件
            contentTitleView.setVisibility(View.VISIBLE);
            rightButtonText = "免流量安装";
        }

        titleView.setText(title);
        contentView.setText(content);
        leftView.setText(leftButtonText);
        rightView.setText(rightButtonText);

        // Every key is consumed, so in mode 1 back has no effect at all.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if(mode != 1) {
                        dismissDialog();
                        //保存当前提示的时间
                        PrefsUtil.saveVersionNotice(activity, versionCode, System.currentTimeMillis());

                        if (NetworkUtils.getNetworkType(activity) == 4) {
                            //WIFI网络
                            startUpdateService(true);
                        }
                    }
                }
                return true;
            }
        });

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first in both modes; mode 1 then exits through ActivityStack with
                // status 0.
                dismissDialog();

                if (mode == 1) {
                    ActivityStack.getInstance().exit(0);
                } else {
                    //保存当前提示的时间
                    PrefsUtil.saveVersionNotice(activity, versionCode, System.currentTimeMillis());
                    if (NetworkUtils.getNetworkType(activity) == 4) {
                        //WIFI网络
                        startUpdateService(true);
                    }
                }
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a non-silent run and closes in any mode, without saving the prompt time.
                startUpdateService(false);
                dismissDialog();
            }
        });
    }

    /**
     * Stores all arguments before building, since showUpdateDialog reads them. Each call builds a
     * new dialog.
     */
    public void show(int mode, String title,String content, String leftButtonText, String rightButtonText, String url, int versionCode) {
        this.mode = mode;
        this.title = title;
        this.content = content;
        this.leftButtonText = leftButtonText;
        this.rightButtonText = rightButtonText;
        this.url = url;
        this.versionCode = versionCode;

        showUpdateDialog();
        dialog.show();
    }
}
