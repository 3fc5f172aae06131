/*
 * Callback that a search calls with each found item, one at a time, and that returns a boolean to
 * the search.
 */
package com.gardedor.api.fdbc;

public interface FindEvent<T> {

	boolean onFound(final T item);

}
