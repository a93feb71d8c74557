// Stand-in for the stations' Shoutcast radio servers (which can't be had), for tests and the start command.
package com.teldalio.musicradio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubRadioServer {
    private static final int PORT = 18080;
    /**
     * Only reported, never enforced: this stub accepts any number of listeners, whereas a
     * Shoutcast server turns away listeners beyond its maximum.
     */
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;
    private static StubRadioServer instance;

    private final HttpServer server;
    private final byte[] track;
    private final byte[] frames;
    private final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String songTitle = "Stub Song";
    private int liveListeners;
    private int peakListeners;

    private StubRadioServer() throws IOException {
        try (InputStream in = StubRadioServer.class.getResourceAsStream("remote_track.mp3")) {
            track = in.readAllBytes();
        }
        // the ID3v2 tag's size is a 28-bit "syncsafe" integer after the 10-byte header
        int tagEnd = 10 + ((track[6] & 0x7f) << 21 | (track[7] & 0x7f) << 14 | (track[8] & 0x7f) << 7 | track[9] & 0x7f);
        frames = Arrays.copyOfRange(track, tagEnd, track.length);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-radio");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized StubRadioServer start() {
        if (instance == null) {
            try {
                instance = new StubRadioServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub radio server can't start on port " + PORT, e);
            }
        }
        return instance;
    }

    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public synchronized int liveListeners() {
        return liveListeners;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                String status;
                synchronized (this) {
                    // The second field, the stream status, is fixed at 1 here; a Shoutcast server
                    // reports 0 when no source is connected.
                    status = liveListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                            + "," + BITRATE + "," + songTitle;
                }
                send(ex, 200, "text/html", "<html><body>" + status + "</body></html>");
            } else if (path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Stub Live\n" + url("/stream")
                        + "\n#EXTINF:3,Remote Song\n" + url("/remote_track.mp3") + "\n");
            } else if (path.equals("/remote_track.mp3")) {
                send(ex, 200, "audio/mpeg", track);
            } else if (path.startsWith("/bad/")) {
                send(ex, 200, "text/html", "<html><head><title>Stub Radio</title></head><body><h1>Welcome</h1>"
                        + "<p>Nothing to see here.</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } finally {
            ex.close();
        }
    }

    // sends the frames over and over at about 128 kbps until the client goes away
    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            peakListeners = Math.max(peakListeners, ++liveListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Only audio is sent, and an Icy-MetaData request header is ignored; a Shoutcast
            // server would interleave song-title metadata into the stream.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int bytesPerSecond = BITRATE * 1000 / 8;
            for (int pos = 0; ; ) {
                int n = Math.min(bytesPerSecond / 4, frames.length - pos);
                out.write(frames, pos, n);
                out.flush();
                pos = (pos + n) % frames.length;
                Thread.sleep(n * 1000L / bytesPerSecond);
            }
        } catch (InterruptedException | IOException e) {
            // client disconnected
        } finally {
            synchronized (this) {
                liveListeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
