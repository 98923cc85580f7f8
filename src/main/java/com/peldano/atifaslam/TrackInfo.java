package com.peldano.atifaslam;

/**
 * The tags of an audio file. A missing tag is an empty string.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
