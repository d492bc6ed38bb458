package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Provides read access to the statements used to build join-estimation sketches.
 */
@Experimental
public interface SketchStatementSource {

	/**
	 * Return an iteration of the statements matching the given pattern.
	 */
	CloseableIteration<? extends Statement> getStatements(Resource subject, IRI predicate, Value object,
			Resource... contexts);

	/**
	 * Return the value factory used by this statement source.
	 */
	default ValueFactory getValueFactory() {
		// Shared default factory. Sources that create values with their own factory can override
		// this.
		return SimpleValueFactory.getInstance();
	}
}
