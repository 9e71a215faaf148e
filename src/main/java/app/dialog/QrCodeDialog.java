/*
 * Shows a dismissible full-screen dialog holding a square QR image generated from a given string.
 * Each call to show stores the content and builds a new dialog. The image takes 80 percent of the
 * screen width on both sides. A back key-up or a tap on the content view closes it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import app.common.PosterRenderer;

public class QrCodeDialog {
    private Activity activity;
    private Dialog dialog = null;
    private View contentView;
    private ImageView qrImage;
    private String qrContent = "";

    public QrCodeDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses only when showing, so a second close request does nothing.
     */
    private void dismiss()
    {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showQrDialog() {
        dialog = new StyledDialog(activity, R.style.wm_check_dialog, true);
        dialog.show();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        contentView = activity.getLayoutInflater().inflate(R.layout.ld_code_dialog, null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setContentView(contentView);

        View qrContainer = contentView.findViewById(R.id.pop_content);
        // Example: a screen 1080 pixels wide gives an 864-pixel square container and a bitmap of
        // the same size.
        int targetWidth = (int)(TycApplication.screenWidth * 0.8);
        ViewGroup.LayoutParams layoutParams = qrContainer.getLayoutParams();
        layoutParams.width = targetWidth;
        layoutParams.height = targetWidth;
        qrContainer.setLayoutParams(layoutParams);

        qrImage = (ImageView)contentView.findViewById(R.id.code_img);
        Bitmap qrCodeBitmap = PosterRenderer.createQrCode(qrContent, targetWidth, targetWidth);
        // A null bitmap leaves the image view without a picture.
        if (qrCodeBitmap != null) {
            qrImage.setImageBitmap(qrCodeBitmap);
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
                // Every key is consumed, so only back key-up has an effect.
                return true;
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * showQrDialog has already shown the dialog, so this call finds it showing.
     */
    public void show(String content) {
        qrContent = content;
        showQrDialog();
        dialog.show();
    }
}
