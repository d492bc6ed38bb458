// Stand-in for the host query engine's CompareAny, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class CompareAny extends ValueExpr {

	public CompareAny(ValueExpr arg, TupleExpr subQuery) {
		super(arg, subQuery);
	}
}
