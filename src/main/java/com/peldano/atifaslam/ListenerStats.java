package com.peldano.atifaslam;

/**
 * A stream server's status as its SHOUTcast-style /7.html line gives it.
 */
final class ListenerStats
{
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // Non-zero while the server has a source, that is, is on the air.
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    ListenerStats(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /**
     * The one "no stats" instance: the screens compare with it by reference.
     */
    static ListenerStats empty()
    {
        return EMPTY;
    }

    String getStreamTitle()
    {
        return streamTitle;
    }
}
