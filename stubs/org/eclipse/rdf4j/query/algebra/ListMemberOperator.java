// Stand-in for the host query engine's ListMemberOperator, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import java.util.List;

/**
 * Tests whether the first argument is one of the others.
 */
public class ListMemberOperator extends ValueExpr {

	private final List<ValueExpr> arguments;

	public ListMemberOperator(ValueExpr... arguments) {
		super(arguments);
		this.arguments = List.of(arguments);
	}

	public List<ValueExpr> getArguments() {
		return arguments;
	}
}
