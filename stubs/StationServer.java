// Stand-in for the outside station/stream server that live streams, remote tracks and remote lists come from.
package com.Velmerel.Velmerel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves on 127.0.0.1: /stream (live stream), /7.html (Shoutcast v1 status line), /tracks/NAME.mp3,
 * /lists/NAME.m3u and /page.html. Audio comes from the mp3 files in src/main/assets.
 */
public class StationServer {
	private static final File ASSETS = new File("src/main/assets");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	// Connected stream clients and their hosts.
	private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
	private volatile boolean running = true;
	private volatile String title = "Stand-in Station";
	private int peak;
	private final int maxListeners = 32, bitrate = 64;

	private StationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StationServer start(int port) {
		try { return new StationServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public void stop() {
		running = false;
		server.stop(1); // lets the streams end cleanly first
		executor.shutdownNow();
	}

	public void setTitle(String title) { this.title = title; }

	public static void main(String[] args) {
		int port = Integer.getInteger("station.port", 8765);
		start(port);
		System.out.println("Station server on http://localhost:" + port + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (path.equals("/stream")) stream(ex);
		else if (path.equals("/7.html"))
			send(ex, 200, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(UTF_8));
		else if (path.matches("/tracks/[^/]+\\.mp3")) {
			send(ex, 200, "audio/mpeg", audio(path.substring(8, path.length() - 4)));
		} else if (path.matches("/lists/[^/]+\\.m3u")) {
			String name = path.substring(7, path.length() - 4);
			String list = "#EXTM3U\n";
			for (int i = 1; i <= 2; i++)
				list += "#EXTINF:-1," + name + " " + i + "\nhttp://" + host + "/tracks/" + name + "-" + i + ".mp3\n";
			send(ex, 200, "audio/x-mpegurl", list.getBytes(UTF_8));
		} else if (path.equals("/page.html"))
			send(ex, 200, "text/html", "<html><body><p>Not audio.</p></body></html>".getBytes(UTF_8));
		else
			send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
	}

	// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	private synchronized String status() {
		int unique = new HashSet<>(listeners.values()).size();
		// The stream status field is always 1 here, whereas a Shoutcast v1 server reports 0 while
		// no source is connected.
		return listeners.size() + ",1," + peak + "," + maxListeners + "," + unique + "," + bitrate + "," + title;
	}

	// Sends audio at about the bitrate until the client leaves or the server stops.
	private void stream(HttpExchange ex) throws IOException {
		byte[] data = audio("stream");
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-name", title);
		ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
		ex.getResponseHeaders().set("icy-pub", "0");
		ex.sendResponseHeaders(200, 0);
		listeners.put(ex, ex.getRemoteAddress().getAddress().getHostAddress());
		synchronized (this) { peak = Math.max(peak, listeners.size()); }
		try (OutputStream out = ex.getResponseBody()) {
			// the file repeats
			int pos = 0, chunk = bitrate * 1000 / 8 / 10;
			while (running) {
				int n = Math.min(chunk, data.length - pos);
				out.write(data, pos, n);
				out.flush();
				pos = (pos + n) % data.length;
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// client gone or server stopping
		} finally {
			listeners.remove(ex);
			ex.close();
		}
	}

	// assets/NAME.mp3, else the first .mp3 in assets (the server runs from the project folder).
	private static byte[] audio(String name) throws IOException {
		File file = new File(ASSETS, name + ".mp3");
		if (!file.isFile()) {
			String[] mp3s = ASSETS.list((dir, n) -> n.endsWith(".mp3"));
			Arrays.sort(mp3s);
			file = new File(ASSETS, mp3s[0]);
		}
		return Files.readAllBytes(file.toPath());
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
