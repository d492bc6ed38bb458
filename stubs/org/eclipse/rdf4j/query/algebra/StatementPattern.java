// Stand-in for the host query engine's StatementPattern, holding only what this project calls.
package org.eclipse.rdf4j.query.algebra;

import java.util.Set;

import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Subject, predicate and object variables, and an optional context variable.
 */
public class StatementPattern extends TupleExpr {

	private final Var subjectVar;
	private final Var predicateVar;
	private final Var objectVar;
	private final Var contextVar;

	public StatementPattern(Var subjectVar, Var predicateVar, Var objectVar) {
		this(subjectVar, predicateVar, objectVar, null);
	}

	public StatementPattern(Var subjectVar, Var predicateVar, Var objectVar, Var contextVar) {
		super(subjectVar, predicateVar, objectVar, contextVar);
		this.subjectVar = subjectVar;
		this.predicateVar = predicateVar;
		this.objectVar = objectVar;
		this.contextVar = contextVar;
	}

	public Var getSubjectVar() {
		return subjectVar;
	}

	public Var getPredicateVar() {
		return predicateVar;
	}

	public Var getObjectVar() {
		return objectVar;
	}

	public Var getContextVar() {
		return contextVar;
	}

	/**
	 * The names of the pattern's variables that hold no value.
	 */
	@Override
	public Set<String> getBindingNames() {
		return VarNameCollector.process(this);
	}
}
