/*
 * Pairs a cached response with the time it was stored in milliseconds, which ResponseCache uses to
 * expire it.
 */
package bml.prods.instasave.rest.cache;

import bml.prods.instasave.model.IGResponse;

import java.io.Serializable;

public class CacheEntry implements Serializable {

	public IGResponse response;
	public long timestamp;

	public CacheEntry(IGResponse response, long timestamp) {
		this.response = response;
		this.timestamp = timestamp;
	}

}
