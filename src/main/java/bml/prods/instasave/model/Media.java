/*
 * One media item as the API describes it, Serializable so that cached answers can hold it. Images
 * and videos each give their URLs in several sizes, and the type string decides which of the two a
 * caller uses.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

/**
 * One photo or video; type is "image" or "video" as the API writes it.
 */
public class Media implements Serializable {
    private String id;
    private String type;
    private long createdTime;
    private User user;
    private Caption caption;
    private MediaObjects images;
    private MediaObjects videos;

    public String getMediaId() {
        return id;
    }

    public boolean isImage() {
        // Comparing from the literal makes a missing type give false rather than throw.
        return "image".equals(type);
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public User getUser() {
        return user;
    }

    public Caption getCaption() {
        return caption;
    }

    public MediaObjects getImages() {
        return images;
    }

    public MediaObjects getVideos() {
        return videos;
    }
}
