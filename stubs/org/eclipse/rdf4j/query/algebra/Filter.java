// Stand-in for the host query engine's Filter, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class Filter extends TupleExpr {

	private final TupleExpr arg;
	private final ValueExpr condition;

	public Filter(TupleExpr arg, ValueExpr condition) {
		super(arg, condition);
		this.arg = arg;
		this.condition = condition;
	}

	public TupleExpr getArg() {
		return arg;
	}

	public ValueExpr getCondition() {
		return condition;
	}
}
