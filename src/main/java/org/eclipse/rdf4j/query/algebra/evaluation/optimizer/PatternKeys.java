package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;

/**
 * Chooses the predicate that a pattern's statistics are kept under.
 */
public final class PatternKeys {

	private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	private PatternKeys() {
	}

	/**
	 * Returns null for a null predicate. For rdf:type with an IRI object the object IRI is returned, so each class
	 * keeps its own statistics; otherwise the predicate itself.
	 */
	public static IRI predicateKey(IRI predicate, Value object) {
		if (predicate == null) {
			return null;
		}
		if (RDF_TYPE.equals(predicate.stringValue()) && object instanceof IRI type) {
			return type;
		}
		return predicate;
	}
}
