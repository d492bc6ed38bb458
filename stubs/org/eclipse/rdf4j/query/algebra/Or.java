// Stand-in for the host query engine's Or, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class Or extends BinaryValueExpr {

	public Or(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}
}
