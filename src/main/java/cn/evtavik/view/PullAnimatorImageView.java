/*
 * Keeps a frame animation set as the image running while the view is shown: attaching to a window
 * starts it if the view is visible, detaching stops it, and each visibility change starts it for
 * VISIBLE and stops it for any other value.
 */
package cn.evtavik.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PullAnimatorImageView extends ImageView {
    public PullAnimatorImageView(Context context) {
        super(context);
    }

    public PullAnimatorImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PullAnimatorImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animator(boolean isStart) {
        try {
            // A drawable that is not an AnimationDrawable makes the cast throw, and the catch
            // turns the call into a no-op; a null drawable returns at the check below.
            AnimationDrawable drawable = (AnimationDrawable) getDrawable();
            if (drawable == null) {
                return;
            }
            drawable.stop();
            if (isStart) {
                drawable.start();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            animator(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator(false);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        animator(visibility == VISIBLE);
    }
}
