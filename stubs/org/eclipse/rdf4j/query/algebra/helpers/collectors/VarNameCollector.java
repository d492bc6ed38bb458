// Stand-in for the host query engine's VarNameCollector, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra.helpers.collectors;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Collects the names of the variables without a value at or under a node.
 */
public class VarNameCollector extends AbstractQueryModelVisitor<RuntimeException> {

	private final Set<String> varNames = new LinkedHashSet<>();

	public static Set<String> process(QueryModelNode node) {
		VarNameCollector collector = new VarNameCollector();
		collector.meet(node);
		return collector.varNames;
	}

	@Override
	protected void meetNode(QueryModelNode node) {
		if (node instanceof Var var && !var.hasValue() && var.getName() != null) {
			varNames.add(var.getName());
		}
		super.meetNode(node);
	}
}
