/*
 * Caption text of one media item, filled by Gson and serializable with it.
 */
package bml.prods.instasave.model;

import java.io.Serializable;

public class Caption implements Serializable {
    private String text;

    public String getText() {
        return text;
    }
}
