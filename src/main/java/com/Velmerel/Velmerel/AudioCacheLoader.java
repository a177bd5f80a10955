/*
 * Background worker that reads a cache file from the app's files directory and rebuilds the
 * AudioCacheMap stored in it. The file is read fully into bytes, unmarshalled into a Parcel and
 * decoded by AudioCacheMap.CREATOR. Each outcome ends in exactly one broadcast, built by
 * broadcast().
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads an AudioCacheMap from a file written by AudioCacheSaver and reports LOADED (with FILENAME
 * and AUDIO_CACHE) or ERROR (with FILENAME) to AudioCacheService. A missing file loads as an empty
 * map, as on the first run.
 */
public class AudioCacheLoader extends IntentService
{
 public AudioCacheLoader()
 {
  // IntentService uses this name for its worker thread, where intents are handled one at a time.
  super("AudioCacheLoader");
 }

 @Override
 protected void onHandleIntent(Intent intent)
 {
  String fileName = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
  // A null or empty name is reported as an error carrying that same name.
  if (fileName == null || fileName.length() == 0)
  {
   broadcast("ERROR", fileName, null);
   return;
  }

  // getFileStreamPath resolves the name in the same files directory that openFileOutput writes to
  // in AudioCacheSaver.
  File file = getFileStreamPath(fileName);
  if (!file.exists())
  {
   broadcast("LOADED", fileName, new AudioCacheMap());
   return;
  }

  byte[] data;
  FileInputStream in = null;
  try
  {
   in = new FileInputStream(file);
   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   byte[] buffer = new byte[8192];
   int n;
   // read returns -1 at the end of the file; the buffer is never empty, so a result of 0 does not
   // occur.
   while ((n = in.read(buffer)) > 0)
    bytes.write(buffer, 0, n);
   data = bytes.toByteArray();
  }
  catch (IOException e)
  {
   broadcast("ERROR", fileName, null);
   return;
  }
  finally
  {
   if (in != null)
    try { in.close(); } catch (IOException e) { }
  }

  AudioCacheMap cache;
  Parcel parcel = Parcel.obtain();
  try
  {
   parcel.unmarshall(data, 0, data.length);
   // unmarshall leaves the position at the end of the data, so it must be rewound before the
   // creator reads.
   parcel.setDataPosition(0);
   cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
  }
  catch (RuntimeException e)
  {
   // A damaged file.
   broadcast("ERROR", fileName, null);
   return;
  }
  finally
  {
   // The parcel is recycled on both the success and the error path.
   parcel.recycle();
  }

  broadcast("LOADED", fileName, cache);
 }

 private void broadcast(String what, String fileName, AudioCacheMap cache)
 {
  Intent intent = new Intent("com.Velmerel.Velmerel.AudioCacheLoader.broadcast." + what);
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", fileName);
  // Only LOADED carries the map; ERROR sends the file name alone.
  if (cache != null)
   intent.putExtra("com.Velmerel.Velmerel.extra.AUDIO_CACHE", cache);
  sendBroadcast(intent);
 }
}
