/*
 * A plain holder of four text tags, each starting as an empty string.
 */
package com.Velmerel.Velmerel;

/**
 * Tags read from an audio file; a missing tag is "".
 */
public final class TrackInfo
{
	public String title = "", artist = "", album = "", year = "";
}
