// Stand-in for the host query engine's common part of Join and LeftJoin, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public abstract class BinaryTupleExpr extends TupleExpr {

	private final TupleExpr leftArg;
	private final TupleExpr rightArg;

	/**
	 * The condition is null for a plain join.
	 */
	protected BinaryTupleExpr(TupleExpr leftArg, TupleExpr rightArg, ValueExpr condition) {
		super(leftArg, rightArg, condition);
		this.leftArg = leftArg;
		this.rightArg = rightArg;
	}

	public TupleExpr getLeftArg() {
		return leftArg;
	}

	public TupleExpr getRightArg() {
		return rightArg;
	}
}
