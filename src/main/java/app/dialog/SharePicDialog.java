/*
 * Previews a bitmap in a dialog with a rounded image and a styled save button, and saves the
 * bitmap to the gallery in a background task. show keeps the bitmap and a JSON config that
 * supplies the button colors and title. showSharePicDialog sizes the image and button to the
 * screen. The saving flag links the parts: it blocks repeat saves and stops the close button and
 * back key from recycling the bitmap while a save runs. It is cleared only after a failed save, so
 * the user can retry.
 */
package app.dialog;

import ald.skb.ui.BaseActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.evtavik.view.RoundImageView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.lang.ref.SoftReference;

import app.common.ImageUtils;

import org.json.JSONObject;

public class SharePicDialog {

    private BaseActivity activity;
    private Dialog dialog = null;
    private View contentView;
    private Bitmap shareBitmap;
    private JSONObject config;
    private boolean saving;

    public SharePicDialog(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Scales a size from a 375-unit-wide design to the screen width; for example, 200 on a
     * 1080-pixel screen gives 576. Zero and negative values pass through unchanged.
     */
    private int scaleByWidth(int px) {
        if(px > 0) {
            px = px * TycApplication.screenWidth / 375;
        }
        return px;
    }

    /**
     * Recycles and drops the bitmap before closing; the null check keeps a second call from
     * recycling it twice.
     */
    private void recycleAndDismiss() {
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showSharePicDialog(Bitmap bitmap) {
        dialog = new StyledDialog(activity, R.style.wm_check_dialog, true);
        dialog.show();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        contentView = activity.getLayoutInflater().inflate(R.layout.ld_share_pic_dialog, null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(contentView);

        shareBitmap = bitmap;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // The image is capped at 66 percent of the height below the status bar and 77 percent of
        // the width.
        int maxH = (int)((TycApplication.screenHeight - TycApplication.statusBarHeight) * 0.66);
        int maxW = (int)(TycApplication.screenWidth * 0.77);

        // Fits to the width first, then clamps by height and recomputes the width to keep the
        // aspect ratio. Example: with maxW 831 and maxH 1200, a 750×1334 bitmap gives 831×1334/750
        // = 1478, clamped to 1200, and a width of 1200×750/1334 = 674.
        int targetHeight = maxW* bitmapHeight / bitmapWidth;
        if(targetHeight > maxH) {
            targetHeight = maxH;
        }
        int targetWidth = targetHeight * bitmapWidth / bitmapHeight;

        RoundImageView shareImage = (RoundImageView)contentView.findViewById(R.id.share_img);
        shareImage.setType(RoundImageView.TYPE_ROUND);
        shareImage.setBorderRadius(scaleByWidth(7));
        ViewGroup.LayoutParams imgLayoutParams = shareImage.getLayoutParams();
        imgLayoutParams.width = targetWidth;
        imgLayoutParams.height = targetHeight;
        shareImage.setLayoutParams(imgLayoutParams);
        if (bitmap != null) {
            shareImage.setImageBitmap(bitmap);
        }

        final TextView saveButton = (TextView)contentView.findViewById(R.id.btn_save);
        String bgColor = config.optString("btnBgColor");
        String btnFontColor = config.optString("btnFontColor");
        String title = config.optString("btnTitle");

        // Missing or empty config keys fall back to fixed defaults for the background, text color
        // and title.
        if (TextUtils.isEmpty(bgColor)) {
            bgColor = "#de3f51";
        }
        if (TextUtils.isEmpty(btnFontColor)) {
            btnFontColor = "#ffffff";

        }
        if (TextUtils.isEmpty(title)) {
            title = "保存图片";
        }

        int btnWidth = scaleByWidth(200);
        int btnHeight = scaleByWidth(35);

        ViewGroup.LayoutParams btnLayoutParams = saveButton.getLayoutParams();
        btnLayoutParams.width = btnWidth;
        btnLayoutParams.height = btnHeight;
        saveButton.setLayoutParams(btnLayoutParams);

        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleByWidth(17));
        // A color string that does not parse throws IllegalArgumentException, which is caught here
        // so a fallback color is used.
        try {
            saveButton.setTextColor(Color.parseColor(btnFontColor));
        } catch (IllegalArgumentException e) {
            saveButton.setTextColor(Color.WHITE);
        }
        saveButton.setText(title);

        GradientDrawable saveButtonDrawable = new GradientDrawable();
        saveButtonDrawable.setShape(GradientDrawable.RECTANGLE);
        // A corner radius equal to the full height makes both ends fully round.
        saveButtonDrawable.setCornerRadius(btnHeight);
        try {
            saveButtonDrawable.setColor(Color.parseColor(bgColor));
        } catch (IllegalArgumentException e) {
            saveButtonDrawable.setColor(Color.parseColor("#de3f51"));
        }
        saveButton.setBackground(saveButtonDrawable);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        View closeView = contentView.findViewById(R.id.btn_close_share);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a save runs, so the bitmap being written is not recycled.
                if (!saving) {
                    recycleAndDismiss();
                }

            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if(!saving) {
                        recycleAndDismiss();
                    }
                }
                // All keys are consumed; only back key-up can close, and only when no save is
                // running.
                return true;
            }
        });
    }

    /**
     * Synchronized and guarded by saving, so repeated taps start at most one task. With no bitmap
     * there is nothing to save, and the dialog just closes.
     */
    private synchronized void saveImage() {
        if(saving) {
            return;
        }

        saving = true;

        if (shareBitmap != null) {
            // The task reaches the activity through a SoftReference and holds its own reference to
            // the bitmap.
            new SaveImageTask(new SoftReference<>(activity), shareBitmap).execute();
        } else {
            recycleAndDismiss();
        }
    }

    /**
     * A null bitmap shows nothing. config must not be null, because the button setup reads it
     * without a check.
     */
    public void show(Bitmap bitmap, JSONObject config) {
        if (bitmap == null) {
            return;
        }

        this.config = config;
        showSharePicDialog(bitmap);
        dialog.show();
    }

    /**
     * Writes the bitmap as a JPEG named after the current time in milliseconds on a worker thread,
     * then reports the outcome on the main thread.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Uri> {
        private SoftReference<BaseActivity> activityRef;
        private Bitmap bitmap;

        public SaveImageTask(SoftReference<BaseActivity> activityRef, Bitmap bitmap) {
            this.activityRef = activityRef;
            this.bitmap = bitmap;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            return ImageUtils.saveImageToGallery(bitmap, System.currentTimeMillis() + ".jpg",
                    "image/jpeg", Bitmap.CompressFormat.JPEG);
        }

        @Override
        protected void onPostExecute(Uri result) {
            BaseActivity activity = activityRef.get();
            // If the activity is gone, nothing here runs, so the dialog stays open and saving
            // stays set.
            if (activity != null) {
                activity.closeProgressBar();

                // Success closes the dialog and recycles the bitmap; failure keeps the dialog open
                // for another try.
                if (result != null) {
                    activity.showWarningInfo("图片保存成功", Toast.LENGTH_SHORT);
                    recycleAndDismiss();
                } else {
                    activity.showWarningInfo("图片保存失败", Toast.LENGTH_SHORT);
                    //保存失败，可重新保存
                    saving = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                // The progress bar shown here is closed in onPostExecute.
                activity.showProgressBar("", true);
            }
        }
    }
}
