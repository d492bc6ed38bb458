// Stand-in for the host query engine's StatementPatternCollector, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra.helpers.collectors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Collects the statement patterns at or under a node.
 */
public class StatementPatternCollector extends AbstractQueryModelVisitor<RuntimeException> {

	private final List<StatementPattern> statementPatterns = new ArrayList<>();

	public static List<StatementPattern> process(QueryModelNode node) {
		StatementPatternCollector collector = new StatementPatternCollector();
		collector.meet(node);
		return collector.statementPatterns;
	}

	@Override
	protected void meetNode(QueryModelNode node) {
		if (node instanceof StatementPattern statementPattern) {
			statementPatterns.add(statementPattern);
		} else {
			super.meetNode(node);
		}
	}
}
