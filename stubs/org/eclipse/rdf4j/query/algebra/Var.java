// Stand-in for the host query engine's Var, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import org.eclipse.rdf4j.model.Value;

/**
 * A named variable, or a constant when it holds a value.
 */
public class Var extends ValueExpr {

	private final String name;
	private final Value value;

	public Var(String name) {
		this(name, null);
	}

	public Var(String name, Value value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Value getValue() {
		return value;
	}

	public boolean hasValue() {
		return value != null;
	}

	@Override
	public String getSignature() {
		return super.getSignature() + " (name=" + name + (hasValue() ? ", value=" + value : "") + ")";
	}
}
