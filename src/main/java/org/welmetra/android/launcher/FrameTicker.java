/*
 * Computes one frame of a FrameAnimator. It divides the elapsed time by the duration, flips the
 * result when the target is false, clamps it to 0..1, then stores it in the animator and reports
 * it with the previous value.
 */
package org.welmetra.android.launcher;

import android.os.SystemClock;

class FrameTicker implements Runnable {

    final FrameAnimator animator;

    FrameTicker(FrameAnimator animator) {
        this.animator = animator;
    }

    public void run() {
        long startTime = this.animator.startTime;
        long diff = SystemClock.uptimeMillis() - startTime;
        int duration = this.animator.duration;
        float progress = (float) diff / duration;
        if (this.animator.targetState == false) {
            progress = 1.0F - progress;
        }

        if ((progress > 1.0F)) {
            progress = 1.0F;
        } else if (progress < 0.0F) {
            progress = 0.0F;
        }
        float oldProgress = this.animator.progress;
        this.animator.progress = progress;
        this.animator.listener.onAnimationUpdate(progress, oldProgress);
        // 下一帧对齐到 33ms 的整数倍
        long m = diff / 33L;
        // Frames align to 33 ms steps counted from startTime. For example, diff 70 gives m 2, so
        // the next tick is at startTime + 99.
        long targetTime = startTime + ((int) m + 1) * 33;

        if (diff < duration)
            this.animator.handler.postAtTime(this, targetTime);

        // The last frame still reports its clamped end value first. It then ends the animation,
        // which lets animateToAt start a new chain.
        if (diff >= duration) {
            this.animator.listener.onAnimationEnd();
            this.animator.running = false;
        }
    }
}
