// Stand-in for the host query engine's CompareAll, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class CompareAll extends ValueExpr {

	public CompareAll(ValueExpr arg, TupleExpr subQuery) {
		super(arg, subQuery);
	}
}
