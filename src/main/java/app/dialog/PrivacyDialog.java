/*
 * Shows the privacy notice, either at once or after a delay posted to the main thread. The two
 * button taps become one listener call after the dialog is dismissed. Each showing builds a new
 * dialog, and only a button tap closes it.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.evvidor.boxe2.R;

/**
 * The privacy notice the user must answer before the app goes on: "agree" closes it with
 * ("yes", 1), "refuse" with ("no", 0). The back key does not close it.
 */
public class PrivacyDialog {

    public interface OnCloseListener {
        void onClose(String data, int buttonIndex);
    }

    private Context context;
    private OnCloseListener listener;
    /**
     * Replaced on every showDialog, and close dismisses only the latest one.
     */
    private StyledDialog dialog;

    public PrivacyDialog(Context context, OnCloseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param delayMillis wait this long before showing; 0 shows at once
     */
    public void show(int delayMillis) {
        if (delayMillis <= 0) {
            showDialog();
        } else {
            // Posting to the main looper lets show be called from any thread. The dialog is built
            // when the delay runs out, not when show is called.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            }, delayMillis);
        }
    }

    private void showDialog() {
        dialog = new StyledDialog(context, R.style.wm_check_dialog, true);
        dialog.setContentView(R.layout.ld_privacy_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is not cancelable and ignores outside touches, so only the two buttons end
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Returning true for the back key, on both press and release, consumes it, while
                // other keys go on as usual.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog.findViewById(R.id.privacy_dlg_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close("no", 0);
            }
        });
        dialog.findViewById(R.id.privacy_dlg_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close("yes", 1);
            }
        });
        dialog.show();
    }

    private void close(String data, int buttonIndex) {
        if (dialog != null && dialog.isShowing()) {
            // Dismisses before notifying, so the listener runs with the notice already closed. The
            // listener is still called when no dialog is showing.
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onClose(data, buttonIndex);
        }
    }
}
