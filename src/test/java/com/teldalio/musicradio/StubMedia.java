package com.teldalio.musicradio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.teldalio.musicradio.stub.StubRadioServer;
import java.io.IOException;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Starts the stub radio server and tells Robolectric's MediaPlayer and MediaMetadataRetriever about the
 *  data sources the app plays (Robolectric forgets them after each test: call from @Before). */
public final class StubMedia {
    private static final String ASSET = "asset_track.mp3";

    private StubMedia() {
    }

    /**
     * Must run before a test plays or reads any of these sources.
     */
    public static void register(Context context) {
        StubRadioServer.start();
        // a live stream has no end: duration -1 as Android reports it, and no completion event
        MediaInfo live = new MediaInfo(-1, 0);
        // The default events include completion.
        live.events.clear();
        // The only event left sits at Integer.MAX_VALUE ms, about 24.8 days, which no test
        // reaches.
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubRadioServer.url("/stream")), live);

        String remote = StubRadioServer.url("/remote_track.mp3");
        // 3000 ms long, ready with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new MediaInfo(3000, 0));
        addTags(DataSource.toDataSource(remote), "Remote Song", "Remote Album", "Remote Artist", "2002");

        // a FileDescriptor's key is its toString() (a new one per openFd): key it by its offset instead,
        // which for an asset is its place in the resource APK
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Closing the descriptor does not drop the entries, since they are keyed by offset rather
        // than by the descriptor.
        try (AssetFileDescriptor afd = context.getAssets().openFd(ASSET)) {
            // MediaPlayer.setDataSource(AssetFileDescriptor) and setDataSource(fd, offset, length)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new MediaInfo(3000, 0));
            // Tags are keyed only by the descriptor, offset and length form, so a lookup through
            // that form finds them.
            DataSource fd = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(fd, new MediaInfo(3000, 0));
            addTags(fd, "Asset Song", "Asset Album", "Asset Artist", "2001");
        } catch (IOException e) {
            // Without the asset no test can play it, so setup fails at once.
            throw new IllegalStateException(ASSET + " can't be opened", e);
        }
    }

    private static void addTags(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
