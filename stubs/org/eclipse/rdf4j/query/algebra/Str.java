// Stand-in for the host query engine's Str, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

public class Str extends ValueExpr {

	private final ValueExpr arg;

	public Str(ValueExpr arg) {
		super(arg);
		this.arg = arg;
	}

	public ValueExpr getArg() {
		return arg;
	}
}
