package com.peldano.atifaslam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second until stopped.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        // A second start would queue a second loop and double the blink rate.
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
