package cn.evtavik.view;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Drives a horizontal page-loading ProgressBar: the bar creeps towards each reported progress
 * instead of jumping, never goes back, and fades out once the page reaches 100.
 */
public class SlowlyProgressBar {

	private ProgressBar progressBar;
	private ValueAnimator animator;
	private int target;

	public SlowlyProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
		progressBar.setMax(100);
	}

	/** a page starts loading: show the bar from zero */
	public void onProgressStart() {
		if (progressBar == null) {
			return;
		}
		cancel();
		// This cancels a fade left from the last page, whose end action would otherwise hide the
		// bar just shown.
		progressBar.animate().cancel();
		target = 0;
		progressBar.setProgress(0);
		progressBar.setAlpha(1f);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void onProgressChange(int newProgress) {
		// Reports at or below the target are dropped, so the bar never moves back and a repeated
		// 100 does not restart the fade.
		if (progressBar == null || newProgress <= target) {
			return;
		}
		target = Math.min(newProgress, 100);
		cancel();
		int from = progressBar.getProgress();
		// For example, going from 30 to 50 animates over 400 ms, and any step that reaches 100
		// takes 200 ms.
		animator = ValueAnimator.ofInt(from, target);
		// the last stretch goes quickly, the rest about 20 ms a percent
		animator.setDuration(target >= 100 ? 200 : Math.max(0, target - from) * 20L);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (progressBar == null) {
					return;
				}
				int value = (Integer) animation.getAnimatedValue();
				progressBar.setProgress(value);
				if (value >= 100) {
					fadeOut();
				}
			}
		});
		animator.start();
	}

	private void fadeOut() {
		// This is captured in a local because destroy() may null the field before the end action
		// runs.
		final ProgressBar bar = progressBar;
		bar.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				bar.setVisibility(View.GONE);
			}
		}).start();
	}

	private void cancel() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	public void destroy() {
		cancel();
		if (progressBar != null) {
			progressBar.animate().cancel();
			progressBar = null;
		}
	}
}
