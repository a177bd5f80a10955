/*
 * Deletes the file at the first path argument on a background thread, then passes File.delete's
 * boolean result to the callback on the main thread.
 */
package com.Velmerel.Velmerel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file on a background thread and reports the outcome on the main thread.
 */
public class DeleteItemTask extends AsyncTask<String, Void, Boolean>
{
 public interface DeleteCallback
 {
  void onResult(boolean success);
 }

 private final DeleteCallback callback;

 public DeleteItemTask(DeleteCallback callback)
 {
  this.callback = callback;
 }

 @Override
 protected Boolean doInBackground(String... paths)
 {
  // Only paths[0] is used, and a file that does not exist gives false.
  return new File(paths[0]).delete();
 }

 @Override
 protected void onPostExecute(Boolean success)
 {
  callback.onResult(success);
 }
}
