// Stand-in for the host query engine's Compare, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class Compare extends BinaryValueExpr {

	public enum CompareOp {
		EQ, NE, LT, LE, GE, GT
	}

	private final CompareOp operator;

	public Compare(ValueExpr leftArg, ValueExpr rightArg, CompareOp operator) {
		super(leftArg, rightArg);
		this.operator = operator;
	}

	public CompareOp getOperator() {
		return operator;
	}

	@Override
	public String getSignature() {
		return super.getSignature() + " (" + operator + ")";
	}
}
