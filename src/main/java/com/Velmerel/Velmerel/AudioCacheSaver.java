/*
 * Worker that turns the AudioCacheMap from the intent into bytes through writeToParcel and
 * Parcel.marshall, writes them to the named file in the app's private files directory and
 * broadcasts the outcome.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves an AudioCacheMap to a file in the app's files directory and reports SAVED or ERROR
 * (with FILENAME) to AudioCacheService.
 */
public class AudioCacheSaver extends IntentService
{
 public AudioCacheSaver()
 {
  super("AudioCacheSaver");
 }

 @Override
 protected void onHandleIntent(Intent intent)
 {
  String fileName = intent.getStringExtra("com.Velmerel.Velmerel.extra.FILENAME");
  AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.Velmerel.Velmerel.extra.AUDIO_CACHE");

  // A missing name or map is an error, and nothing is written.
  if (fileName == null || fileName.length() == 0 || cache == null)
  {
   broadcast("ERROR", fileName);
   return;
  }

  // The file holds the map as written by its writeToParcel; only this app reads it back.
  Parcel parcel = Parcel.obtain();
  byte[] data;
  try
  {
   cache.writeToParcel(parcel, 0);
   data = parcel.marshall();
  }
  finally
  {
   // The parcel is recycled once its bytes are copied out, even if writing to it throws.
   parcel.recycle();
  }

  FileOutputStream out = null;
  try
  {
   // MODE_PRIVATE replaces any existing file of that name.
   out = openFileOutput(fileName, MODE_PRIVATE);
   out.write(data);
   out.close();
   // close happens inside the try, so a failure to close reports ERROR, and clearing out keeps the
   // finally block from closing the stream again.
   out = null;
   broadcast("SAVED", fileName);
  }
  catch (IOException e)
  {
   broadcast("ERROR", fileName);
  }
  finally
  {
   if (out != null)
    try { out.close(); } catch (IOException e) { }
  }
 }

 private void broadcast(String what, String fileName)
 {
  Intent intent = new Intent("com.Velmerel.Velmerel.AudioCacheSaver.broadcast." + what);
  intent.setPackage(getPackageName());
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  // The name is echoed back so a receiver can tell which save finished.
  intent.putExtra("com.Velmerel.Velmerel.extra.FILENAME", fileName);
  sendBroadcast(intent);
 }
}
