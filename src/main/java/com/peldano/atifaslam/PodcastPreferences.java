package com.peldano.atifaslam;

import android.content.Context;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Every screen streams through AudioService; no setting offers another player.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
