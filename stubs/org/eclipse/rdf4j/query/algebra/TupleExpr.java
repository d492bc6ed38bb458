// Stand-in for the host query engine's TupleExpr, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * A node that produces rows of bindings.
 */
public abstract class TupleExpr extends QueryModelNode {

	protected TupleExpr(QueryModelNode... children) {
		super(children);
	}

	/**
	 * The names bound by the tuple expressions directly below this one.
	 */
	public Set<String> getBindingNames() {
		Set<String> names = new LinkedHashSet<>();
		visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof TupleExpr tupleExpr) {
					names.addAll(tupleExpr.getBindingNames());
				}
			}
		});
		return names;
	}
}
