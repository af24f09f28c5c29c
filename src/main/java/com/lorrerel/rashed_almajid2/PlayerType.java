/*
 * An enum with a single choice, streaming the tracks.
 */
package com.lorrerel.rashed_almajid2;

/**
 * How the user chose to play tracks; PodcastPreferences reads it.
 */
public enum PlayerType {
    STREAM
}
