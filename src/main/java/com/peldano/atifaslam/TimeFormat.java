package com.peldano.atifaslam;

import java.util.Locale;

public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds, the unit of MediaPlayer and of the seek bar, as m:ss. A negative value, which
     * the player uses for "unknown", reads 0:00.
     */
    public static String format(int millis)
    {
        int seconds = millis > 0 ? millis / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
