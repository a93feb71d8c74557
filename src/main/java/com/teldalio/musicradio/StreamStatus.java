package com.teldalio.musicradio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A live stream's status, as its server's 7.html tells it. */
public class StreamStatus {
    /**
     * Its counters stay zero and its title stays empty.
     */
    private static final StreamStatus EMPTY = new StreamStatus();
    /** The 7.html body: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle. */
    private static final Pattern PAGE = Pattern.compile(
            "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /** Non-zero while the stream is online. */
    public int online;
    /**
     * Starts empty so getSongTitle never returns null, even on the empty status.
     */
    private String songTitle = "";

    /** The shared status of a stream that gave none; compared by reference. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The song playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The status a 7.html page gives, or null if the page is not one. */
    static StreamStatus parse(String page) {
        // find rather than matches, so text around the body element is allowed; DOTALL lets the
        // title span lines.
        Matcher m = PAGE.matcher(page);
        if (!m.find()) {
            return null;
        }
        StreamStatus status = new StreamStatus();
        // Each group has at most nine digits, so these parses always fit an int and never throw.
        status.currentListeners = Integer.parseInt(m.group(1));
        // The second field is streamstatus, kept as online.
        status.online = Integer.parseInt(m.group(2));
        status.peakListeners = Integer.parseInt(m.group(3));
        status.maxListeners = Integer.parseInt(m.group(4));
        status.uniqueListeners = Integer.parseInt(m.group(5));
        status.bitrate = Integer.parseInt(m.group(6));
        // &amp; is replaced last, so &amp;lt; becomes the text &lt; rather than <.
        status.songTitle = m.group(7).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return status;
    }
}
