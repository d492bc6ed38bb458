// Stand-in for the host query engine's And, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class And extends BinaryValueExpr {

	public And(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}
}
