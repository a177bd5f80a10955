/*
 * Fetches one remote file per intent over HTTP into a local path and announces each stage as a
 * broadcast limited to this app. onStartCommand sees every intent as it arrives and records cancel
 * requests in a synchronized set. onHandleIntent runs queued intents one at a time, checks that
 * set before and during the copy, and drops a uri's entry once its cancel intent reaches the front
 * of the queue. The body goes to a .part file, which is renamed onto the target only after it has
 * been read in full.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one intent at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR (with FROM_URI) to AudioCacheService.
 * The CANCEL action with FROM_URI stops the download of that uri.
 */
public class FileDownloader extends IntentService
{
 private static final String ACTION_CANCEL = "com.Velmerel.Velmerel.FileDownloader.action.CANCEL";

 // Uris cancelled while their download runs or waits in the queue.
 private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

 public FileDownloader()
 {
  super("FileDownloader");
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // Intents are handled one after another, so a cancel must be noted here to reach the running
  // download.
  if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
   cancelled.add(intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI"));
  // The cancel intent is still queued, so onHandleIntent later clears the uri from the set.
  return super.onStartCommand(intent, flags, startId);
 }

 @Override
 protected void onHandleIntent(Intent intent)
 {
  String uri = intent.getStringExtra("com.Velmerel.Velmerel.extra.FROM_URI");

  if (ACTION_CANCEL.equals(intent.getAction()))
  {
   // Every download queued before this cancel has run by now.
   cancelled.remove(uri);
   return;
  }

  String toPath = intent.getStringExtra("com.Velmerel.Velmerel.extra.TO_PATH");
  String accept = intent.getStringExtra("com.Velmerel.Velmerel.extra.ACCEPT_HEADER");
  boolean autoplay = intent.getBooleanExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", false);
  boolean overwrite = intent.getBooleanExtra("com.Velmerel.Velmerel.extra.OVERWRITE", false);
  ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Velmerel.Velmerel.extra.UNACCEPTABLE_MIME_TYPES");

  if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0)
  {
   broadcastError(uri, "Nothing to download");
   return;
  }

  // A cancel for this uri arrived while this intent waited. The broadcast passes a null path, so
  // it carries no TO_PATH or AUTOPLAY.
  if (cancelled.contains(uri))
  {
   broadcast("CANCELLED", uri, null, autoplay);
   return;
  }

  File file = new File(toPath);
  // Without OVERWRITE a file already in place is kept.
  if (!overwrite && file.exists())
  {
   broadcast("DOWNLOADED", uri, toPath, autoplay);
   return;
  }

  // The file is written under a temporary name, so TO_PATH only ever holds a whole download.
  File partFile = new File(toPath + ".part");
  HttpURLConnection connection = null;
  InputStream in = null;
  OutputStream out = null;
  try
  {
   connection = (HttpURLConnection) new URL(uri).openConnection();
   connection.setConnectTimeout(15000);
   connection.setReadTimeout(30000);
   if (accept != null && accept.length() > 0)
    connection.setRequestProperty("Accept", accept);

   int code = connection.getResponseCode();
   // Only 2xx responses go on. A 404, for example, ends here as an ERROR whose message holds the
   // code, the reason phrase and the uri.
   if (code < 200 || code >= 300)
   {
    broadcastError(uri, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
    return;
   }

   // A refused type (a web page instead of a sound file) ends the download unread.
   String contentType = connection.getContentType();
   if (contentType != null && unacceptable != null)
   {
    // Parameters are cut off before the case-insensitive compare, so "text/html; charset=utf-8" is
    // checked as text/html.
    String mimeType = contentType.split(";")[0].trim();
    for (String refused : unacceptable)
    {
     if (refused.equalsIgnoreCase(mimeType))
     {
      broadcastError(uri, "Unacceptable content type " + mimeType + ": " + uri);
      return;
     }
    }
   }

   broadcast("DOWNLOADING", uri, toPath, autoplay);

   in = connection.getInputStream();
   out = new FileOutputStream(partFile);
   byte[] buffer = new byte[8192];
   int n;
   while ((n = in.read(buffer)) != -1)
   {
    // Cancellation is checked after each read of up to 8 KB. The partial file is closed and
    // deleted before CANCELLED is sent.
    if (cancelled.contains(uri))
    {
     out.close();
     out = null;
     partFile.delete();
     broadcast("CANCELLED", uri, null, autoplay);
     return;
    }
    out.write(buffer, 0, n);
   }
   out.close();
   out = null;

   // The old target is removed first because File.renameTo is not guaranteed to replace an
   // existing file.
   if (file.exists())
    file.delete();
   if (!partFile.renameTo(file))
   {
    partFile.delete();
    broadcastError(uri, "Unable to write " + toPath);
    return;
   }

   broadcast("DOWNLOADED", uri, toPath, autoplay);
  }
  catch (IOException e)
  {
   // Network and file errors, timeouts included, drop the partial file and send the exception text
   // as ERROR.
   partFile.delete();
   broadcastError(uri, e.toString());
  }
  finally
  {
   // out is still set only when an exception left the copy loop early, so the partial file is
   // removed here as well.
   if (out != null)
   {
    try { out.close(); } catch (IOException e) { }
    partFile.delete();
   }
   if (in != null)
    try { in.close(); } catch (IOException e) { }
   if (connection != null)
    connection.disconnect();
  }
 }

 private void broadcast(String what, String uri, String toPath, boolean autoplay)
 {
  Intent intent = newBroadcast(what, uri);
  if (toPath != null)
  {
   intent.putExtra("com.Velmerel.Velmerel.extra.TO_PATH", toPath);
   intent.putExtra("com.Velmerel.Velmerel.extra.AUTOPLAY", autoplay);
  }
  sendBroadcast(intent);
 }

 private void broadcastError(String uri, String message)
 {
  Intent intent = newBroadcast("ERROR", uri);
  intent.putExtra("com.Velmerel.Velmerel.extra.ERROR_MESSAGE", message);
  sendBroadcast(intent);
 }

 /**
  * The action is the fixed prefix plus the state name, for example ...broadcast.DOWNLOADED, and
  * setPackage keeps delivery inside this app.
  */
 private Intent newBroadcast(String what, String uri)
 {
  Intent intent = new Intent("com.Velmerel.Velmerel.FileDownloader.broadcast." + what);
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.Velmerel.Velmerel.extra.FROM_URI", uri);
  return intent;
 }
}
