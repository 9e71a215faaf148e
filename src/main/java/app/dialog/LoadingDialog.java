/*
 * Builds one dialog lazily on the first show and reuses it afterwards. Each show only updates the
 * texts and cancelability. The dismiss callback reports to the listener with the text and the
 * cancelled flag left by the latest show and any back-key cancel.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evvidor.boxe2.R;

/**
 * Modal "loading" box: a spinner with an optional title and a message. With cancelable, the back
 * key closes it; the listener hears every close, with the message and 1 when the user cancelled,
 * 0 when close() was called.
 */
public class LoadingDialog {

    public interface LoadingCloseListener {
        void onClose(String content, int type);
    }

    private Context context;
    private LoadingCloseListener listener;
    private StyledDialog dialog;
    private TextView titleView;
    private TextView textView;
    /**
     * Message of the latest show, handed to the listener on close.
     */
    private String text;
    /**
     * Set by a back-key cancel, cleared by each show, and read when the dialog is dismissed.
     */
    private boolean cancelled;

    public LoadingDialog(Context context, LoadingCloseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void createDialog() {
        dialog = new StyledDialog(context, R.style.wm_check_dialog, true);
        dialog.setContentView(R.layout.ld_loading_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        titleView = (TextView) dialog.findViewById(R.id.loading_dlg_title);
        textView = (TextView) dialog.findViewById(R.id.loading_dlg_text);
        // A back-key cancel also dismisses the dialog, so only the flag is set here and the single
        // report comes from onDismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelled = true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onClose(text, cancelled ? 1 : 0);
                }
            }
        });
    }

    public void show(String title, String text, boolean cancelable) {
        if (dialog == null) {
            createDialog();
        }
        this.text = text;
        // Cleared here so that a cancel from an earlier showing does not mark this one.
        cancelled = false;
        titleView.setText(title);
        // An empty or null title or message hides its view instead of leaving a blank line.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancelable);
        // Calling show while the dialog is visible only refreshes its texts, and the later close
        // reports the newest message.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
