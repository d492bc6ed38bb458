// Stand-in for the host query engine's Exists, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class Exists extends ValueExpr {

	public Exists(TupleExpr subQuery) {
		super(subQuery);
	}
}
