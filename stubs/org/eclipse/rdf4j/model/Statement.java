// Stand-in for the host query engine's Statement, holding only what this project calls.
package org.eclipse.rdf4j.model;

public interface Statement {

	Resource getSubject();

	IRI getPredicate();

	Value getObject();

	/**
	 * Null for a statement in the default graph.
	 */
	Resource getContext();
}
