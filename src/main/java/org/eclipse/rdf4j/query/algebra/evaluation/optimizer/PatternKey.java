package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.IRI;

/**
 * Statistics key of a statement pattern: the predicate its statistics are kept under and the mask of its bound
 * components. Two keys are equal when both parts are equal.
 */
public record PatternKey(IRI statsPredicate, int mask) {
}
