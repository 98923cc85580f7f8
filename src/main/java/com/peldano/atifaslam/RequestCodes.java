package com.peldano.atifaslam;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes
{
    /**
     * Seeded from the clock so that codes handed out before the process restarted, which may
     * still sit in live PendingIntents, are not handed out again at once.
     */
    private static final AtomicInteger nextCode =
        new AtomicInteger((int)(System.currentTimeMillis() / 1000L) & 0x3fffffff);

    private RequestCodes()
    {
    }

    public static int next()
    {
        return nextCode.getAndIncrement() & 0x3fffffff;
    }
}
