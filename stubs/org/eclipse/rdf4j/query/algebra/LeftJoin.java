// Stand-in for the host query engine's LeftJoin, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class LeftJoin extends BinaryTupleExpr {

	private final ValueExpr condition;

	/**
	 * The condition may be null.
	 */
	public LeftJoin(TupleExpr leftArg, TupleExpr rightArg, ValueExpr condition) {
		super(leftArg, rightArg, condition);
		this.condition = condition;
	}

	public ValueExpr getCondition() {
		return condition;
	}
}
