package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog in one of the app's dialog themes; noTitle drops the window's title bar so the callers'
 * own content fills it.
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context, int theme, boolean noTitle) {
        super(context, theme);
        // requestWindowFeature must run before any content is set, which is why it runs in the
        // constructor.
        if (noTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }
}
