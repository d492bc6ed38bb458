// Stand-in for the host query engine's query-model node, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * A node of the query model. Its runtime counters are -1 until the engine sets them after running the node.
 */
public abstract class QueryModelNode {

	private final List<QueryModelNode> children;
	private long sourceRowsScannedActual = -1L;
	private long sourceRowsMatchedActual = -1L;
	private long sourceRowsFilteredActual = -1L;
	private long joinRightIteratorsCreatedActual = -1L;
	private long joinLeftBindingsConsumedActual = -1L;
	private long joinRightBindingsConsumedActual = -1L;

	/**
	 * Null children, such as an absent context or condition, are left out.
	 */
	protected QueryModelNode(QueryModelNode... children) {
		this.children = Arrays.stream(children).filter(Objects::nonNull).toList();
	}

	/**
	 * The class name, followed by the node's own data where it holds any.
	 */
	public String getSignature() {
		return getClass().getSimpleName();
	}

	public <X extends Exception> void visitChildren(AbstractQueryModelVisitor<X> visitor) throws X {
		for (QueryModelNode child : children) {
			visitor.meet(child);
		}
	}

	/**
	 * The signature, then each child indented on the lines below.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getSignature());
		for (QueryModelNode child : children) {
			sb.append('\n').append(child.toString().indent(3).stripTrailing());
		}
		return sb.toString();
	}

	public long getSourceRowsScannedActual() {
		return sourceRowsScannedActual;
	}

	public void setSourceRowsScannedActual(long sourceRowsScannedActual) {
		this.sourceRowsScannedActual = sourceRowsScannedActual;
	}

	public long getSourceRowsMatchedActual() {
		return sourceRowsMatchedActual;
	}

	public void setSourceRowsMatchedActual(long sourceRowsMatchedActual) {
		this.sourceRowsMatchedActual = sourceRowsMatchedActual;
	}

	public long getSourceRowsFilteredActual() {
		return sourceRowsFilteredActual;
	}

	public void setSourceRowsFilteredActual(long sourceRowsFilteredActual) {
		this.sourceRowsFilteredActual = sourceRowsFilteredActual;
	}

	public long getJoinRightIteratorsCreatedActual() {
		return joinRightIteratorsCreatedActual;
	}

	public void setJoinRightIteratorsCreatedActual(long joinRightIteratorsCreatedActual) {
		this.joinRightIteratorsCreatedActual = joinRightIteratorsCreatedActual;
	}

	public long getJoinLeftBindingsConsumedActual() {
		return joinLeftBindingsConsumedActual;
	}

	public void setJoinLeftBindingsConsumedActual(long joinLeftBindingsConsumedActual) {
		this.joinLeftBindingsConsumedActual = joinLeftBindingsConsumedActual;
	}

	public long getJoinRightBindingsConsumedActual() {
		return joinRightBindingsConsumedActual;
	}

	public void setJoinRightBindingsConsumedActual(long joinRightBindingsConsumedActual) {
		this.joinRightBindingsConsumedActual = joinRightBindingsConsumedActual;
	}
}
