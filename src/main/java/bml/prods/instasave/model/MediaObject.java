/*
 * URL of one rendition, as parsed from the API's JSON.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * One size of an image or a video.
 */
public class MediaObject implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
