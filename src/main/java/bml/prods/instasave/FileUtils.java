package bml.prods.instasave;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
	public static String sanitizeFileName(String oldName) {
		//Remove problemating characters
		String newName = "";
		int x = 0; 
		// At most 64 kept characters, then trimmed, so the result can be shorter or empty.
		// Example: " a/b c! " becomes "ab c".
		for(int i=0; i<oldName.length() && x<64; i++) {
			char c = oldName.charAt(i);
			if(Character.isLetterOrDigit(c) || c==' ' || c== '_' || c== '-') {
				newName += c;
				x++;
			}
		}
		return newName.trim();
	}

	public static String formatTimestamp(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // Seconds times 1000 gives milliseconds. The formatter writes local time, with the
        // timestamp's own DST offset.
        return sdf.format(new Date(timestamp*1000));
	}
}
