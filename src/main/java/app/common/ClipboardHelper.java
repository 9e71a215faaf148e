/*
 * Takes the first clipboard item and, when its text begins with the server base URL, clears the
 * clipboard and opens that address in LdH5Activity with its header shown. It uses the application
 * context, so it can run with no activity in front.
 */
package app.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import ald.skb.ui.LdH5Activity;

import com.evvidor.boxe2.TycApplication;

/**
 * 剪贴板分享: 剪贴板里是本站页面的链接 (别人分享的) 时, 清空剪贴板并在新窗口打开该页面
 */
public class ClipboardHelper {

    public static void checkClipboardShare() {
        Context context = TycApplication.getInstance();
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return;
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        CharSequence text = clip.getItemAt(0).getText();
        // Only the item's text is used; a clip with no text becomes an empty string, and the
        // prefix check then decides.
        String url = text == null ? "" : text.toString().trim();
        if (!url.startsWith(UrlBuilder.getBaseUrl())) {
            return;
        }
        // The clipboard is cleared before the launch, so the same link does not open the page
        // again on the next check.
        cm.setPrimaryClip(ClipData.newPlainText("", ""));
        Intent intent = new Intent(context, LdH5Activity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("showHeader", true);
        context.startActivity(intent);
    }
}
