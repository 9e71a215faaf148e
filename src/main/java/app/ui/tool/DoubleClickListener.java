/*
 * Detects a double tap by timing touch-down events, calling the registered callback when two downs
 * fall less than 300 ms apart. The count and times live in the instance, so views sharing one
 * instance share one count.
 */
package app.ui.tool;

import android.view.MotionEvent;
import android.view.View;

public class DoubleClickListener implements View.OnTouchListener {

    public interface OnDoubleClickListener {
        public void onDoubleClick();
    };

    /**
     * Never exceeds 2, because the second down always resets it to 0 or 1.
     */
    private int clickCount = 0;
    private long firstClickTime = 0;
    private long secondClickTime = 0;
    private OnDoubleClickListener listener;

    public DoubleClickListener(OnDoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                clickCount++;
                if(1 == clickCount){
                    firstClickTime = System.currentTimeMillis();
                } else if(2 == clickCount){
                    secondClickTime = System.currentTimeMillis();
                    if(secondClickTime - firstClickTime < 300){
                        if(this.listener != null){
                            this.listener.onDoubleClick();
                        }
                        clickCount = 0;
                        firstClickTime = 0;
                    } else {
                        // A slow second tap becomes the new first tap. With downs at 0 and 400 ms
                        // nothing fires, but a third down at 600 ms fires, since 600 - 400 < 300.
                        firstClickTime = secondClickTime;
                        clickCount = 1;
                    }
                    secondClickTime = 0;
                }
                break;
        }
        // Every event is consumed, including moves and ups, though only ACTION_DOWN is counted.
        return true;
    }


}
