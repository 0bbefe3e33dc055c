/*
 * Helpers to strip a string to a short safe name and to copy one stream into another.
 */
package bml.prods.instasave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	public static String clearString(String s)
	{
		String r = "";
		
		int maxLen = 64;
		int count = 0;
		// Keeps letters, digits, spaces, '_' and '-', up to 64 kept characters, then trims; "My
		// Photo!.jpg" becomes "My Photojpg".
		for(int i = 0; i < s.length() && count < maxLen; i++)
		{
			char c = s.charAt(i);
			if(Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-')
			{
				r += c;
				count++;
			}
		}
		
		return r.trim();
	}
	
	/**
	 * Copies in 2048-byte chunks until end of stream; closing and flushing are left to the caller.
	 */
	public static final void copyStream(InputStream source, OutputStream sink) throws IOException {
	    byte[] buf = new byte[2048];
	    int n;
	    while((n = source.read(buf, 0, buf.length)) != -1) {
	        sink.write(buf, 0, n);
	    }
	}
}
