/*
 * A Toast whose inflated custom view has padding and text size scaled to the screen width, placed
 * according to mode. showMessage sets the text and duration and shows the toast. In mode 1 it also
 * sets a visible flag and starts a timer that clears the flag after the toast's expected display
 * time, so callers can poll isVisible. cancelHideTimer stops that timer without changing the flag.
 */
package app.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.util.Timer;
import java.util.TimerTask;

import app.common.StringUtil;

public class WarningToast extends Toast {

    private View view;
    private TextView textView;
    private Context context;
    private int mode = 0; //0 居中显示; 1 底部显示并隐藏图标; 其他 居中显示并隐藏图标
    private Timer hideTimer = null;
    private boolean visible = false;

    public WarningToast(Context context, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;

        inflateView();
    }

    /**
     * Converts dp to pixels by the stored density, truncating the result; for example, 72 at
     * density 3.0 gives 216.
     */
    private int scaleByDensity(int dp) {
        return (int) (TycApplication.screenDensity * dp);
    }

    /**
     * Scales from a 375-unit-wide design: 14 on a 1080-pixel screen gives 40.32, truncated to 40.
     */
    private int scaleByWidth(int px) {
        if(px > 0) {
            px = px * TycApplication.screenWidth / 375;
        }
        return px;
    }

    /**
     * Cancels any earlier timer, so only the latest show controls the flag. The task cancels its
     * own timer and clears hideTimer only if it still points to that timer, so a newer timer is
     * not dropped.
     */
    private void scheduleHide(){
        try {
            if(hideTimer != null) {
                hideTimer.cancel();
                hideTimer.purge();
                hideTimer = null;
            }
            final Timer timer = new Timer();
            hideTimer = timer;
            TimerTask hideTask = new TimerTask() {
                @Override
                public void run() {
                    visible = false;
                    try {
                        timer.cancel();
                        timer.purge();
                        if (hideTimer == timer) {
                            hideTimer = null;
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            };

            // 2000 and 3500 ms match the platform's usual short and long toast display times.
            timer.schedule(hideTask, getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void inflateView(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.ld_warning, null);
        int paddingVal = scaleByWidth(10);
        view.setPadding(paddingVal, paddingVal, paddingVal, paddingVal);

        // Views are looked up by tag, so the layout must tag them "text" and "img".
        textView = (TextView)view.findViewWithTag("text");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleByWidth(14));

        switch(mode) {
            case 0:
                setGravity(Gravity.CENTER, 0, 0);
                break;
            case 1:
                view.findViewWithTag("img").setVisibility(View.GONE);

                // Sits 72 dp above the bottom edge.
                setGravity(Gravity.BOTTOM, 0, scaleByDensity(72));
                break;
            default:
                view.findViewWithTag("img").setVisibility(View.GONE);
                setGravity(Gravity.CENTER, 0, 0);
                break;
        }

        setDuration(Toast.LENGTH_SHORT);
        setView(view);
    }

    public void cancelHideTimer(){
        try {
            if(hideTimer != null) {
                hideTimer.cancel();
                hideTimer.purge();
                hideTimer = null;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void showMessage(String msg, int duration) {
        // A blank message or a missing text view shows nothing. Any duration other than
        // LENGTH_LONG is treated as short.
        if (textView == null || StringUtil.isBlank(msg)) {
            return;
        }

        if(duration == Toast.LENGTH_SHORT){
            setDuration(Toast.LENGTH_SHORT);
        } else if (duration == Toast.LENGTH_LONG){
            setDuration(Toast.LENGTH_LONG);
        } else {
            setDuration(Toast.LENGTH_SHORT);
        }

        textView.setText(msg);
        show();

        // Only mode 1 tracks visibility. Since mode is set only in the constructor, isVisible
        // stays false in every other mode.
        if (mode == 1) {
            //底部弹出
            visible = true;
            scheduleHide();
        }
    }

    public boolean isVisible(){
        return visible;
    }
}
