/*
 * Holds the listener counts, stream status, bitrate and song title parsed from one Shoutcast
 * status line. One shared instance stands for "no info". extractFromHTML builds a fresh instance
 * for each page, or returns null.
 */
package com.Velmerel.Velmerel;

/**
 * Station status of a live stream, as read from its Shoutcast v1 status page (/7.html).
 */
public final class ShoutcastInfo
{
	// The one shared "no info" value; callers compare against it by identity.
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/**
	 * These are filled in only by extractFromHTML; online takes the stream status field, which is
	 * the second value in the line.
	 */
	public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The current song title; never null. */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Parses the status page body "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE" (tags around it are dropped). Returns null when the body
	 * is not such a line.
	 */
	public static ShoutcastInfo extractFromHTML(String html)
	{
		// Tags are stripped before splitting, and the limit of 7 keeps any commas inside the song
		// title in the last part: "5,1,9,32,7,128,A, B" splits into six numbers and the title "A,
		// B".
		String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (parts.length < 7)
			return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt(parts[0].trim());
			info.online = Integer.parseInt(parts[1].trim());
			info.peakListeners = Integer.parseInt(parts[2].trim());
			info.maxListeners = Integer.parseInt(parts[3].trim());
			info.uniqueListeners = Integer.parseInt(parts[4].trim());
			info.bitrate = Integer.parseInt(parts[5].trim());
		}
		catch (NumberFormatException e)
		{
			// One figure that is not a number rejects the whole line, so a caller gets either a
			// fully parsed info or null.
			return null;
		}
		info.songTitle = parts[6].trim();
		return info;
	}
}
