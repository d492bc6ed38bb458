// Stand-in for the host query engine's FunctionCall, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import java.util.List;

public class FunctionCall extends ValueExpr {

	private final String uri;
	private final List<ValueExpr> args;

	public FunctionCall(String uri, ValueExpr... args) {
		super(args);
		this.uri = uri;
		this.args = List.of(args);
	}

	public String getURI() {
		return uri;
	}

	public List<ValueExpr> getArgs() {
		return args;
	}

	@Override
	public String getSignature() {
		return super.getSignature() + " (" + uri + ")";
	}
}
