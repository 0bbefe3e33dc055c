/*
 * Turns a CacheEntry into text with Java object serialization followed by Base64, and reverses the
 * process, so entries can be stored as preference strings.
 */
package bml.prods.instasave.rest.cache;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Base64Codec implements Codec {

	@Override
	public String serialize(CacheEntry entry) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		// Every object reachable from the entry's response must be Serializable, or this throws.
		objectOutputStream.writeObject(entry);
		objectOutputStream.close();
		byte[] responseBytes = byteArrayOutputStream.toByteArray();
		return Base64.encodeToString(responseBytes, Base64.DEFAULT);
	}

	@Override
	public CacheEntry deserialize(String source) throws Exception {
		// Malformed Base64, a corrupt stream or a non-CacheEntry object all throw here, and
		// callers catch Exception.
		byte[] responseBytes = Base64.decode(source, Base64.DEFAULT);
		ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(responseBytes));
		Object obj = objectInputStream.readObject();
		objectInputStream.close();
		return (CacheEntry) obj;
	}

}
