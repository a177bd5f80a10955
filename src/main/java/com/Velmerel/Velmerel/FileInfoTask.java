/*
 * Extracts title, artist, album and year from a track with MediaMetadataRetriever, and
 * onPostExecute hands the result to the listener. load picks the data source by uri scheme. Any
 * runtime failure yields null, so the listener gets either null or a full record, never a partial
 * one. The retriever is released on every path.
 */
package com.Velmerel.Velmerel;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URL (http/https) or by local file path / file: URI.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	TrackInfo load(String uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String scheme = Uri.parse(uri).getScheme();
			// Remote uris use the overload that takes request headers, here an empty map. file:
			// uris are reduced to their path, and anything else is passed on as a plain path.
			if ("http".equals(scheme) || "https".equals(scheme))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else if ("file".equals(scheme))
				retriever.setDataSource(Uri.parse(uri).getPath());
			else
				retriever.setDataSource(uri);
			return read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// Absent tags become empty strings, so the fields of the returned record are never null.
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever)
	{
		// The catch is there because release() declares IOException, and a failed release is
		// ignored.
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
		}
	}
}
