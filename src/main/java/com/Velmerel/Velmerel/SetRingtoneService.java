/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item, and store opens the source through open, copies it with copy into a media store entry and
 * returns that entry's uri. Only then is the default sound changed. A missing name, a null uri
 * from the media store, an IOException or a RuntimeException all end in the ERROR broadcast
 * instead of RINGTONE_SET.
 */
package com.Velmerel.Velmerel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset under
 * AUDIO_FOLDER, or a remote file) is copied to shared storage, registered in the media store and
 * made the default for RINGTONE_TYPE. RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.Velmerel.Velmerel.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.Velmerel.Velmerel.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.Velmerel.Velmerel.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.Velmerel.Velmerel.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra gives a null item, and the request ends in ERROR.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        boolean done = false;
        // Live streams have no file to copy.
        if (item != null && item.uri != null && item.stream != null && !item.stream.isLive()) {
            // Without the extra, the track becomes the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                Uri soundUri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (soundUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                    // This is reached on IOException or RuntimeException, which also covers
                    // failures from the media store and settings calls, so every path still sends
                    // one broadcast.
                    done = false;
            }
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // setPackage limits delivery to receivers in this app.
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** Copies the track into the folder for its sound type and returns its media store uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Example: a uri ending in /sounds/bell.mp3 gives the name bell.mp3. A uri with no path
        // gives null, and the request fails.
        if (name == null || name.length() == 0) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        // For bell.mp3 the extension is mp3 and the type is audio/mpeg. An unknown extension also
        // falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one flag is true for the three known types. Any other type sets none of them and
        // uses the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        // The source is opened before any media store row exists, so a missing asset or an
        // unreachable URL fails without leaving an entry.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file, which stays hidden until written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The pending flag is cleared only after copy returns, by the update below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return null;
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    return null;
                }
                copy(in, out);
                // The values are cleared so the update changes only IS_PENDING.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file with the same name in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A file set before has a row already; it is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // The delete matches on the file path, so only the row for this exact file is removed.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            return resolver.insert(contentUri, values);
        } finally {
            // in is closed here on every path, and the output stream is closed by copy.
            in.close();
        }
    }

    /** Asset paths are relative to the playlist folder; other tracks are fetched from their URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed, even when a read or write fails; the caller owns in.
            out.close();
        }
    }
}
