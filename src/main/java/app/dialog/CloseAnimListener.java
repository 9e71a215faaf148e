/*
 * Links the end of a popup's exit animation to its dismissal, passing on the result the close was
 * requested with.
 */
package app.dialog;

import android.view.View;
import android.view.animation.Animation;

class CloseAnimListener implements Animation.AnimationListener  {

    final H5PopupDialog owner;
    final String result;

    CloseAnimListener(H5PopupDialog owner, String result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        owner.webView.setVisibility(View.GONE);
        // Dismissal runs in a later pass of the queue, after this callback has returned.
        owner.popView.post(new CloseRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
