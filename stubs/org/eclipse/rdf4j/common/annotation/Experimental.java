// Stand-in for the host query engine's Experimental annotation, holding only what this project calls.
package org.eclipse.rdf4j.common.annotation;

/**
 * Marks an API that may still change.
 */
public @interface Experimental {
}
