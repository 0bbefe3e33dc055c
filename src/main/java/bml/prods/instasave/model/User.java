/*
 * An account as the API returns it, both from user search and from the user-info call. Gson maps
 * snake_case keys such as full_name onto these fields.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

public class User implements Serializable {
    private String id;
    private String username;
    private String fullName;
    private String bio;
    private String profilePicture;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getBio() {
        return bio;
    }

    public String getProfilePicture() {
        return profilePicture;
    }
}
