/*
 * Sets up the Robolectric environment the app's services need, then moves work forward: pump hands
 * each started intent to the one controller kept per service class and idles the main looper, and
 * until repeats pump until a condition holds. The constructor creates AudioCacheService and
 * AudioService up front and registers their binders, so screens that bind get these same
 * instances. broadcasts and backgroundIdle report what services and AsyncTasks have done, and
 * network switches connectivity for offline cases.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the tests: it binds and starts the app's services (one instance per
 * service while it runs, as Android does), has its storage mounted, lets MediaPlayer prepare any
 * source, and gives MediaMetadataRetriever the tags that the asset files hold. The station server stands in for
 * the outside stream server.
 */
final class Host {
    /**
     * The field is static, so one server on port 8765 serves every test in the run; tests address
     * it as localhost:8765.
     */
    static final StationServer station = StationServer.start(8765);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, and both service() and pump go through it, so a start after a bind
     * reaches the bound instance.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * The connection saved by network(false) and put back by network(true).
     */
    private NetworkInfo network;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets a 3000 ms duration and no preparation delay, which the playback screen
        // shows as "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An asset reaches the retriever as a file descriptor: it is known by the bytes it points at.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetAt(fd, offset));
        // These tags are registered under the name assetAt returns for track1.mp3, so that asset
        // is the only one given tags here.
        ShadowMediaMetadataRetriever.addMetadata("asset:track1.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Bell");
        ShadowMediaMetadataRetriever.addMetadata("asset:track1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Velmerel Sound Lab");
        ShadowMediaMetadataRetriever.addMetadata("asset:track1.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset:track1.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The cache service is created before its bind mapping because onBind needs a live
        // instance; the mapping covers only the START action intent.
        cache = (AudioCacheService) service(AudioCacheService.class, new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // AudioService is bound for any intent, unlike the cache service above.
        audio = (AudioService) service(AudioService.class, new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /**
     * Compares the 64 bytes at offset with the first 64 bytes of each asset. A file shorter than
     * that is zero-padded by copyOf, and the fresh buffer is zero-filled past what was read, so
     * short files still compare. Any read or listing failure falls back to fd@offset, a name with
     * no tags registered.
     */
    private static String assetAt(java.io.FileDescriptor fd, long offset) {
        try {
            ByteBuffer head = ByteBuffer.allocate(64);
            new FileInputStream(fd).getChannel().read(head, offset);
            // The path is relative to the working directory; run from elsewhere, listFiles returns
            // null, the exception is caught, and no asset matches.
            for (File f : new File("src/main/assets").listFiles()) {
                if (Arrays.equals(Arrays.copyOf(Files.readAllBytes(f.toPath()), 64), head.array())) {
                    return "asset:" + f.getName();
                }
            }
        } catch (Exception e) {
            // not an asset
        }
        return fd + "@" + offset;
    }

    /** The one instance of a service, created on its first start or bind. */
    Service service(Class<? extends Service> c, Intent intent) {
        // The intent is used only when the service is first built; later calls ignore it.
        ServiceController<? extends Service> sc = running.get(c.getName());
        if (sc == null) {
            sc = Robolectric.buildService(c, intent).create();
            running.put(c.getName(), sc);
        }
        return sc.get();
    }

    /** Hands every started intent to its service and runs the main looper. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Started intents must name a component, since its class name picks the service.
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every intent is delivered with flags 0 and start id 1.
                service(c, intent).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Idling runs whatever the services and screens have posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many broadcasts with this action were sent (services send them from their own threads). */
    long broadcasts(String action) {
        while (true) {
            try {
                return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
            } catch (java.util.ConcurrentModificationException e) {
                // sent while counting: count again
            }
        }
    }

    /** Takes the device off the network, or back onto the one it had. */
    void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!connected) {
            // Info is saved only when going offline, so network(true) restores the last saved
            // info, or null if the device was never taken off.
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }

    /** True when no AsyncTask runs or waits (the screens' cache sync and lookups run as ones). */
    boolean backgroundIdle() {
        // The cast holds because AsyncTask's shared pool is a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: running tasks show in the active count, waiting ones only in the
        // queue.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the host until the condition holds; fails after ten seconds. */
    void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The host is pumped before every check, so pending intents are delivered even when
            // the condition already holds.
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            // fail throws, which ends the loop; checking the time after the condition gives the
            // last pump a chance to succeed.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause lets service and AsyncTask threads run between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
