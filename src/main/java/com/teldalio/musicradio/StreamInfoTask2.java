/*
 * Fetches the 7.html status page that sits beside a live stream's url and parses it in the
 * background. The result goes to the listener on the main thread. An IOException, or a page that
 * doesn't match the format, gives the shared empty status, so the listener always gets a value.
 */
package com.teldalio.musicradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its server's 7.html. */
public class StreamInfoTask2 extends TrackInfoTask<String> {

    public interface Listener {
        /** The stream's status, or StreamStatus.empty() when the server gave none. */
        void onStreamStatus(StreamStatus status);
    }

    private final Listener listener;

    public StreamInfoTask2(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
            try {
                // Shoutcast servers give the status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Connecting and each read wait at most five seconds, so an unresponsive server
                // ends in the empty status.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // an HTTP error throws here
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // The whole response is buffered first and then decoded as UTF-8 before parsing.
                StreamStatus status = StreamStatus.parse(page.toString("UTF-8"));
                return status != null ? status : StreamStatus.empty();
            } finally {
                // Runs on both success and failure, releasing the connection before the result
                // leaves.
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(Object status) {
        listener.onStreamStatus((StreamStatus) status);
    }
}
