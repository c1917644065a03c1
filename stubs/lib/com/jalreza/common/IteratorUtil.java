// Stand-in for the ad SDK's com.jalreza.common.IteratorUtil (not in this checkout): lets an Iterator be
// used in a for-each loop.
package com.jalreza.common;

import java.util.Iterator;

public class IteratorUtil<T> implements Iterable<T> {
	private final Iterator<T> iterator;

	public IteratorUtil(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public Iterator<T> iterator() {
		return iterator;
	}
}
