package net.mivorio.dev622020.app687577;

import android.os.Handler;

/**
 * Runs an action repeatedly, every intervalMs, on the handler of the
 * thread that created this task.
 */
public final class RepeatingTask {
    Runnable action;
    Runnable tick;
    int intervalMs = 500;
    Handler handler;
    private boolean running;

    public RepeatingTask(Runnable action) {
        this.action = action;

        // Runs the action, then schedules itself again after intervalMs.
        tick = new Runnable() {
            @Override
            public void run() {
                if (RepeatingTask.this.action != null) {
                    RepeatingTask.this.action.run();

                    // The tick posts itself again only while action is non-null and the task is
                    // still running. If action becomes null, the loop stops after that tick.
                    if (running) {
                        handler.postDelayed(tick, intervalMs);
                    }
                }
            }
        };

        // tick reads handler when it runs, so it only needs to be set before start(). The Handler
        // uses the creating thread's Looper.
        handler = new Handler();
    }

    /**
     * If not already running, start the timer.
     */
    public final void start() {
        // Without this guard, a second start would post another tick and the action would run
        // twice per interval.
        if (!running) {
            handler.postDelayed(tick, intervalMs);
            running = true;
        }
    }

    /**
     * Stop the timer
     */
    public final void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
