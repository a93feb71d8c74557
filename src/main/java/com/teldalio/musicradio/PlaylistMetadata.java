package com.teldalio.musicradio;

import java.lang.reflect.Field;

/**
 * Descriptive fields that a playlist carries and that a manager copies from the old playlist into
 * the builder when it expands one.
 */
public class PlaylistMetadata {
    /**
     * copyMetadataTo copies every public field by reflection, so a public field added here is
     * copied with no further change, and a non-public one is skipped.
     */
    public String album, annotation, artist, artwork, artworkUrl, attributes, author, avatar, basePath,
            baseUrl, category, checksum, comments, coverArt, coverImage, created, creator, currentPosition,
            currentTrack, defaultDescription, defaultTitle, defaultTrackType, description,
            descriptionTemplate, descriptions, details, directory, expandMode, explicit, extras, fileNames,
            fileTemplate, files, flags, format, genre, header, homepageUrl, hosts, image, imageUrl, info, kind,
            label, language, lastModified, link, location, longTrackLength, longTrackSkipHint, metadata, mode,
            modified, notes, options, order, position, properties, repeat, setName, settings, shuffle,
            sourceUrl, stationCode, stationDetails, stationName, storageType, subTitle, subtitle, summary,
            title, titleTemplate, titles, trackDescriptions, trackFiles, trackFormat, trackSkipHint,
            trackTitles, trackTypes, updated, version, year;

    /** Copies every metadata field to another object. */
    void copyMetadataTo(PlaylistMetadata target) {
        try {
            // References are copied, so the target shares the same String objects.
            for (Field field : PlaylistMetadata.class.getFields())
                field.set(target, field.get(this));
        } catch (IllegalAccessException e) {
            // The fields are public and not final, so access is allowed; the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
