/*
 * Loads track tags for a packaged asset off a file descriptor. It points a MediaMetadataRetriever
 * at the asset's slice of the file, lets FileInfoTask.read pull the tags, and passes the result,
 * or null on failure, to the listener.
 */
package com.Velmerel.Velmerel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset; the descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	TrackInfo load(AssetFileDescriptor afd)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length limit reading to the asset, since the descriptor can span the
			// whole package file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return FileInfoTask.read(retriever);
		}
		catch (RuntimeException e)
		{
			// The listener still gets called, with null.
			return null;
		}
		finally
		{
			FileInfoTask.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
