// Stand-in for the host query engine's common part of two-operand value expressions, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public abstract class BinaryValueExpr extends ValueExpr {

	private final ValueExpr leftArg;
	private final ValueExpr rightArg;

	protected BinaryValueExpr(ValueExpr leftArg, ValueExpr rightArg) {
		super(leftArg, rightArg);
		this.leftArg = leftArg;
		this.rightArg = rightArg;
	}

	public ValueExpr getLeftArg() {
		return leftArg;
	}

	public ValueExpr getRightArg() {
		return rightArg;
	}
}
