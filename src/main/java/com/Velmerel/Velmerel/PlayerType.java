/*
 * The single player kind, always returned by PodcastPreferences.getPlayerType.
 */
package com.Velmerel.Velmerel;

public enum PlayerType {
    STREAM
}
