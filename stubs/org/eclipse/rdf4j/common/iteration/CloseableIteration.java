// Stand-in for the host query engine's CloseableIteration, holding only what this project calls.
package org.eclipse.rdf4j.common.iteration;

import java.util.Iterator;

/**
 * An iterator over results that holds resources until it is closed.
 */
public interface CloseableIteration<E> extends Iterator<E>, AutoCloseable {

	@Override
	void close();
}
