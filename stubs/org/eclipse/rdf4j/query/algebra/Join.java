// Stand-in for the host query engine's Join, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class Join extends BinaryTupleExpr {

	public Join(TupleExpr leftArg, TupleExpr rightArg) {
		super(leftArg, rightArg, null);
	}
}
