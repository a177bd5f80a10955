/*
 * Checks the parsing of the Shoutcast status line and the error codes that MetadataFetchTask
 * reports. fetch() runs load and onPostExecute directly on the test thread and records the code
 * its listener receives. Local HttpServer pages, the station on port 8765, a closed port and a
 * non-HTTP URL each give their own code.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station status page: what it parses, and the error codes a screen remembers a stream by. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {
    @Test
    public void parsesTheStatusLine() {
        // The seventh field and everything after it make up the title, so commas inside a song
        // title survive.
        ShoutcastInfo info = ShoutcastInfo.extractFromHTML("<html><body>3,1,7,32,5,128,Song, with comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with comma", info.getSongTitle());
        // A body without the comma-separated numbers gives null and not an object.
        assertNull(ShoutcastInfo.extractFromHTML("<html><body>Not a station</body></html>"));
    }

    private final Host host = new Host();
    private int error;

    /**
     * error starts at 1, a value onError is never shown passing here, so a result of 1 means no
     * error was reported.
     */
    private int fetch(String url) {
        error = 1;
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
            }

            @Override
            public void onError(String failed, int code) {
                error = code;
            }
        });
        // Calling load and then onPostExecute on the same thread skips AsyncTask scheduling, so
        // the code is set by the time fetch returns.
        task.onPostExecute(task.load(url));
        return error;
    }

    @Test
    public void tellsWhyTheStatusFailed() throws Exception {
        // a web server that is no station: a page that is no status line, then no page at all
        int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Only /7.html is served, so these codes come from the status page lookup: status 200
            // with a page that has no status line gives -3, and 404 gives -1.
            assertEquals(-3, fetch(base + "/stream"));
            status[0] = 404;
            assertEquals(-1, fetch(base + "/stream"));
            // The station server must already be listening on 8765 for this check to pass.
            assertEquals("the station answers", 1, fetch("http://localhost:8765/stream"));
        } finally {
            server.stop(0);
        }
        // Nothing listens on port 1, so the connection fails and gives -2.
        assertEquals(-2, fetch("http://127.0.0.1:1/stream"));
        // An rtsp URL gives 0, which differs from every HTTP outcome above.
        assertEquals(0, fetch("rtsp://example/stream"));
    }
}
