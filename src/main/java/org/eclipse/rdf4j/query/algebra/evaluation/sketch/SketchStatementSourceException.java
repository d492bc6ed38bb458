/*
 * An unchecked exception that carries only a cause, so a statement-source failure can cross
 * methods without a throws clause.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Unchecked exception that wraps an underlying cause.
 */
@Experimental
public class SketchStatementSourceException extends RuntimeException {

	private static final long serialVersionUID = -4992850717269141299L;

	public SketchStatementSourceException(Throwable cause) {
		super(cause);
	}
}
