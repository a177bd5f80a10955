/*
 * Fetches a stream server's Shoutcast status page and reports the parsed station info to a
 * listener. load does the network work and leaves the stream URL and an error code in instance
 * fields. onPostExecute reads those fields when load returned null, so each task object serves one
 * request and load must finish before onPostExecute runs.
 */
package com.Velmerel.Velmerel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's station status from the Shoutcast v1 status page /7.html on the stream's
 * server. The listener always gets onLoaded once: the info, or ShoutcastInfo.empty() after
 * onError(streamUrl, code). Codes:
 *  0  the stream URL is not a usable http URL
 * -1  the server has no status page (HTTP status other than 200)
 * -2  the server could not be reached or the read failed (may work later)
 * -3  the page is not a Shoutcast status line
 * Callers remember the URL for -1 and -3 and do not ask again.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo>
{
	public interface LoadListener
	{
		void onLoaded(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final LoadListener listener;
	private String url;
	private int error;

	public MetadataFetchTask(LoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	ShoutcastInfo load(String streamUrl)
	{
		url = streamUrl;
		HttpURLConnection connection = null;
		try
		{
			// The absolute path replaces the stream URL's path, so only scheme, host and port are
			// kept. A non-http scheme yields a connection of another class, which is caught below
			// as code 0.
			connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast v1 servers send the stream itself to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error = -1;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// The size check comes after each read, so the body can reach 8192 + 1023 bytes. The
			// rest of a longer page is never read.
			while ((n = in.read(buffer)) != -1 && body.size() < 8192)
				body.write(buffer, 0, n);
			in.close();
			ShoutcastInfo info = ShoutcastInfo.extractFromHTML(body.toString("UTF-8"));
			if (info == null)
				error = -3;
			return info;
		}
		catch (MalformedURLException | ClassCastException e)
		{
			error = 0;
		}
		catch (IOException e)
		{
			error = -2;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info == null)
		{
			listener.onError(url, error);
			info = ShoutcastInfo.empty();
		}
		listener.onLoaded(info);
	}
}
