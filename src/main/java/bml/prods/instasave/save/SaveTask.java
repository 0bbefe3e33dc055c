/*
 * Describes one download, a destination file and a source URL. It is Serializable so lists of
 * tasks can travel in intent extras.
 */
package bml.prods.instasave.save;

import java.io.File;
import java.io.Serializable;

public class SaveTask implements Serializable {
    private File file;
    private String url;

    public SaveTask(File file, String url) {
        this.file = file;
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SaveTask) {
            SaveTask other = (SaveTask) o;
            // Two tasks are equal only if both the file and the URL match, which is how
            // SaveManager spots duplicates.
            return other.getFile().equals(file) && other.getUrl().equals(url);
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal tasks hash alike.
        return file.hashCode() + url.hashCode();
    }
}
