package com.peldano.atifaslam;

/**
 * How the player gets its audio. Its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType
{
    STREAM
}
