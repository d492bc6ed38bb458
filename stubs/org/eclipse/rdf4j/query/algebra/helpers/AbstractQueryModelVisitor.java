// Stand-in for the host query engine's AbstractQueryModelVisitor, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra.helpers;

import org.eclipse.rdf4j.query.algebra.QueryModelNode;

/**
 * Visits a node; by default it descends into the node's children.
 */
public abstract class AbstractQueryModelVisitor<X extends Exception> {

	public void meet(QueryModelNode node) throws X {
		meetNode(node);
	}

	protected void meetNode(QueryModelNode node) throws X {
		node.visitChildren(this);
	}
}
