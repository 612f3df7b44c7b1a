/*
 * Moves a progress value between 0 and 1 toward a boolean target, using FrameTicker frames posted
 * on the handler created here. Progress starts at 1 or 0 to match the initial state. animateToAt
 * starts a tick chain only when none is running. FrameTicker clears running when the elapsed time
 * reaches the duration.
 */
package org.welmetra.android.launcher;

import android.os.Handler;
import android.os.SystemClock;

final class FrameAnimator {

   Handler handler;
    int duration;
   AnimationListener listener;
    boolean targetState;
    boolean running;
    long startTime;
   Runnable tick;
    float progress;

    public FrameAnimator(boolean initialState, int duration, AnimationListener listener) {
        this.tick = new FrameTicker(this);
        this.progress = (initialState == true ? 1.0F : 0.0F);
        this.targetState = initialState;
        this.duration = duration;
        this.listener = listener;
        this.handler = new Handler();
    }

    public void animateTo(boolean newState) {
        animateToAt(newState, SystemClock.uptimeMillis());
    }

    public void animateToAt(boolean newState, long startTime) {
        if (newState == this.targetState)
            return;

        if (this.running) {
            // 动画进行中反向，按已经过的时间调整起始时间
            long now = SystemClock.uptimeMillis();
            // Reversal mirrors the elapsed time. With duration 300 and 100 ms spent heading to
            // true (progress 1/3), the new start makes the elapsed time 200, and the ticker's
            // flipped progress 1 - 200/300 is again 1/3.
            this.startTime = (now + (now - this.startTime) - this.duration);
        } else {
            this.running = true;
            this.startTime = startTime;
            this.listener.onAnimationStart();
            // The first tick runs 33 ms from now, whatever startTime was passed; only the progress
            // math uses startTime.
            long targetTime = SystemClock.uptimeMillis() + 33L;
            this.handler.postAtTime(this.tick, targetTime);
        }
        this.targetState = newState;
    }
}
