// Stand-in for the host query engine's ValueExpr, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

/**
 * A node that computes a value.
 */
public abstract class ValueExpr extends QueryModelNode {

	protected ValueExpr(QueryModelNode... children) {
		super(children);
	}
}
