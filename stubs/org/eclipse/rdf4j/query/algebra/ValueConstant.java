// Stand-in for the host query engine's ValueConstant, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import org.eclipse.rdf4j.model.Value;

public class ValueConstant extends ValueExpr {

	private final Value value;

	public ValueConstant(Value value) {
		this.value = value;
	}

	public Value getValue() {
		return value;
	}

	@Override
	public String getSignature() {
		return super.getSignature() + " (value=" + value + ")";
	}
}
