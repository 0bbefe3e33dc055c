/*
 * Converts cache entries to and from strings; either direction may throw.
 */
package bml.prods.instasave.rest.cache;

public interface Codec {

	public String serialize(CacheEntry entry) throws Exception;

	public CacheEntry deserialize(String source) throws Exception;
}
