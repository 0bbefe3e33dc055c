/*
 * Groups the low-resolution, thumbnail and standard-resolution renditions of one media item. Each
 * getter returns its parsed field as it is, so a rendition absent from the JSON comes back null.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * The sizes in which an image or a video is offered.
 */
public class MediaObjects implements Serializable {
    private MediaObject lowResolution;
    private MediaObject thumbnail;
    private MediaObject standardResolution;

    public MediaObject getLowResolution() {
        return lowResolution;
    }

    public MediaObject getThumbnail() {
        return thumbnail;
    }

    public MediaObject getStandardResolution() {
        return standardResolution;
    }
}
