// Stand-in for the host query engine's SameTerm, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class SameTerm extends BinaryValueExpr {

	public SameTerm(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
	}
}
