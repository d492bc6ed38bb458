/*
 * Builds string and record keys under which filter-selectivity statistics are stored and looked
 * up. patternKeyFor reduces a statement pattern to a predicate key plus a mask of which of its
 * positions are constants. filterKeyFor renders the whole condition tree by node signatures.
 * filterTemplateKeyFor gives a coarser key: variables become roles relative to one local pattern
 * and constants become type classes, so similar filters share statistics.
 * patternLocalBaseForFilter chooses that local pattern, and qualifyFilterKey prefixes a key with a
 * boundness mask.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.StatementPatternCollector;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Keys and utilities for filter-selectivity statistics.
 */
public final class FilterSelectivityKeys {

	private FilterSelectivityKeys() {
	}

	/**
	 * Bit 2 marks a constant subject, bit 1 a constant predicate and bit 0 a constant object, so a
	 * pattern with fixed subject and object gets mask 4|1 = 5. The context position is not
	 * counted.
	 */
	public static PatternKey patternKeyFor(StatementPattern pattern) {
		if (pattern == null) {
			return null;
		}
		int mask = 0;
		if (isBound(pattern.getSubjectVar())) {
			mask |= 1 << 2;
		}
		if (isBound(pattern.getPredicateVar())) {
			mask |= 1 << 1;
		}
		if (isBound(pattern.getObjectVar())) {
			mask |= 1 << 0;
		}

		Var predicate = pattern.getPredicateVar();
		// Only a constant IRI predicate and a constant object value are passed on to the predicate
		// key; an unbound or non-IRI predicate becomes null.
		IRI predicateIRI = (predicate != null && predicate.hasValue() && predicate.getValue() instanceof IRI)
				? (IRI) predicate.getValue()
				: null;
		Var object = pattern.getObjectVar();
		Value objectValue = (object != null && object.hasValue()) ? object.getValue() : null;
		IRI statsPredicate = PatternKeys.predicateKey(predicateIRI, objectValue);
		return new PatternKey(statsPredicate, mask);
	}

	public static String filterKeyFor(ValueExpr condition) {
		if (condition == null) {
			return "<null>";
		}
		StringBuilder sb = new StringBuilder(64);
		appendStructuralKey(condition, sb);
		return sb.toString();
	}

	/**
	 * Writes the node's signature and then, recursively, each child's key in visit order, inside
	 * brackets and separated by commas.
	 */
	private static void appendStructuralKey(QueryModelNode node, StringBuilder out) {
		if (node == null) {
			out.append("<null>");
			return;
		}
		out.append(node.getSignature());
		// Remembers where the bracket starts so a childless node can drop it again.
		int childrenStart = out.length();
		out.append('[');
		// A one-element array lets the anonymous visitor change the first-child flag.
		final boolean[] first = { true };
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (!first[0]) {
					out.append(',');
				} else {
					first[0] = false;
				}
				appendStructuralKey(node, out);
			}
		});
		// The flag is still set only when no child was visited, so a leaf such as a variable
		// contributes just its signature, with no empty "[]".
		if (first[0]) {
			out.setLength(childrenStart);
		} else {
			out.append(']');
		}
	}

	/**
	 * Computes a template key for a filter condition relative to a local pattern.
	 *
	 * <p>
	 * This is stricter than the exact {@link #filterKeyFor(ValueExpr)} key: variables are canonicalized into
	 * local/outer/constant roles relative to the given pattern, and unsupported constructs yield {@code null}.
	 *
	 * @param condition        filter condition
	 * @param patternLocalBase local pattern chosen for the filter
	 * @return canonical template key, or {@code null} if no template key can be built
	 */
	public static String filterTemplateKeyFor(ValueExpr condition, StatementPattern patternLocalBase) {
		if (condition == null || patternLocalBase == null) {
			return null;
		}
		return templateKey(condition, localRoles(patternLocalBase));
	}

	/**
	 * Qualify a filter key with the local-boundness mask of its origin pattern.
	 */
	public static String qualifyFilterKey(String filterKey, int localBoundComponentMask) {
		// A zero mask, meaning no position of the origin pattern is constant, leaves the key
		// unqualified; mask 5 turns key k into "ctx:5:k".
		if (filterKey == null || localBoundComponentMask == 0) {
			return filterKey;
		}
		return "ctx:" + localBoundComponentMask + ":" + filterKey;
	}

	/**
	 * Returns the only statement pattern under the filter that shares a variable with its condition, or {@code null}
	 * if there is none or more than one.
	 */
	public static StatementPattern patternLocalBaseForFilter(Filter filter) {
		if (filter == null || filter.getCondition() == null || filter.getArg() == null) {
			return null;
		}
		Set<StatementPattern> origins = originPatternsForFilter(filter);
		StatementPattern match = null;
		// Stops with null at the second pattern that shares a variable with the condition, so only
		// a unique match is returned.
		for (StatementPattern sp : origins) {
			if (conditionIntersectsPattern(filter.getCondition(), sp)) {
				if (match != null) {
					return null;
				}
				match = sp;
			}
		}
		return match;
	}

	public static Set<StatementPattern> originPatternsForFilter(Filter filter) {
		// The set compares patterns by identity, so two structurally equal patterns at different
		// places in the tree are both kept.
		Set<StatementPattern> origin = Collections.newSetFromMap(new IdentityHashMap<>());
		if (filter == null || filter.getArg() == null) {
			return origin;
		}
		origin.addAll(StatementPatternCollector.process(filter.getArg()));
		return origin;
	}

	public static boolean conditionIntersectsPattern(ValueExpr condition, StatementPattern sp) {
		if (condition == null || sp == null) {
			return false;
		}
		// A condition without variables, or a pattern without binding names, never intersects.
		Set<String> condVars = VarNameCollector.process(condition);
		if (condVars.isEmpty()) {
			return false;
		}
		Set<String> spVars = sp.getBindingNames();
		if (spVars.isEmpty()) {
			return false;
		}
		for (String v : condVars) {
			if (spVars.contains(v)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBound(Var v) {
		return v != null && v.hasValue();
	}

	/**
	 * Maps each unbound variable name of the local pattern to the position it holds. Constant
	 * positions are left out, so those names are treated as outer later on.
	 */
	private static Map<String, String> localRoles(StatementPattern local) {
		Map<String, String> roles = new HashMap<>(4);
		registerLocalRole(roles, local.getSubjectVar(), "LOCAL_S");
		registerLocalRole(roles, local.getPredicateVar(), "LOCAL_P");
		registerLocalRole(roles, local.getObjectVar(), "LOCAL_O");
		registerLocalRole(roles, local.getContextVar(), "LOCAL_C");
		return roles;
	}

	private static void registerLocalRole(Map<String, String> roles, Var variable, String role) {
		// Constants and unnamed variables get no role.
		if (variable == null || variable.hasValue() || variable.getName() == null) {
			return;
		}
		// The null value marks the conflict. It stays in the map so varTemplateKey can tell it
		// apart from an absent (outer) name, and a third position keeps it marked.
		if (!roles.containsKey(variable.getName())) {
			roles.put(variable.getName(), role);
		} else if (!role.equals(roles.get(variable.getName()))) {
			roles.put(variable.getName(), null);
		}
	}

	/**
	 * Builds the key bottom-up. Any unsupported node or failing child yields null for the whole
	 * expression. This covers EXISTS, ANY or ALL comparisons, comparisons other than equality, and
	 * nodes not listed here.
	 */
	private static String templateKey(ValueExpr expr, Map<String, String> localRoles) {
		if (expr instanceof Exists || expr instanceof CompareAny || expr instanceof CompareAll) {
			return null;
		}
		if (expr instanceof And) {
			And and = (And) expr;
			return commutative("AND", templateKey(and.getLeftArg(), localRoles),
					templateKey(and.getRightArg(), localRoles));
		}
		if (expr instanceof Or) {
			Or or = (Or) expr;
			return commutative("OR", templateKey(or.getLeftArg(), localRoles),
					templateKey(or.getRightArg(), localRoles));
		}
		if (expr instanceof SameTerm) {
			SameTerm sameTerm = (SameTerm) expr;
			return commutative("SAMETERM", templateKey(sameTerm.getLeftArg(), localRoles),
					templateKey(sameTerm.getRightArg(), localRoles));
		}
		if (expr instanceof Compare) {
			Compare compare = (Compare) expr;
			if (compare.getOperator() != Compare.CompareOp.EQ) {
				return null;
			}
			return commutative("EQ", templateKey(compare.getLeftArg(), localRoles),
					templateKey(compare.getRightArg(), localRoles));
		}
		if (expr instanceof ListMemberOperator) {
			return listMemberTemplateKey((ListMemberOperator) expr, localRoles);
		}
		if (expr instanceof FunctionCall) {
			FunctionCall fc = (FunctionCall) expr;
			List<String> args = new ArrayList<>(fc.getArgs().size());
			for (ValueExpr arg : fc.getArgs()) {
				String key = templateKey(arg, localRoles);
				if (key == null) {
					return null;
				}
				args.add(key);
			}
			return "FN:" + fc.getURI() + "(" + String.join(",", args) + ")";
		}
		if (expr instanceof Str) {
			String arg = templateKey(((Str) expr).getArg(), localRoles);
			if (arg == null) {
				return null;
			}
			return "STR(" + arg + ")";
		}
		if (expr instanceof ValueConstant) {
			return constantTemplateKey(((ValueConstant) expr).getValue());
		}
		if (expr instanceof Var) {
			return varTemplateKey((Var) expr, localRoles);
		}
		return null;
	}

	/**
	 * Orders the two operand keys lexicographically so swapped operands give the same key; for
	 * example, "LOCAL_O" and "CONST:LIT:numeric" both orders give "EQ(CONST:LIT:numeric,LOCAL_O)".
	 */
	private static String commutative(String op, String left, String right) {
		if (left == null || right == null) {
			return null;
		}
		if (left.compareTo(right) <= 0) {
			return op + "(" + left + "," + right + ")";
		}
		return op + "(" + right + "," + left + ")";
	}

	/**
	 * The first argument is the tested value and the rest are the list. Fewer than two arguments
	 * gives null.
	 */
	private static String listMemberTemplateKey(ListMemberOperator expr, Map<String, String> localRoles) {
		List<ValueExpr> args = expr.getArguments();
		if (args.size() < 2) {
			return null;
		}
		String member = templateKey(args.getFirst(), localRoles);
		if (member == null) {
			return null;
		}
		List<String> values = new ArrayList<>(args.size() - 1);
		for (int i = 1; i < args.size(); i++) {
			String value = templateKey(args.get(i), localRoles);
			if (value == null) {
				return null;
			}
			values.add(value);
		}
		// Sorting makes the key independent of list order, and only the bucketed count is kept, so
		// lists of 2, 3 or 4 entries share the "2-4" bucket.
		Collections.sort(values);
		return "IN(" + member + ",COUNT:" + listSizeBucket(args.size() - 1) + "," + String.join(",", values) + ")";
	}

	/**
	 * Buckets: 0 or 1 gives "1", 2 to 4 gives "2-4", 5 to 16 gives "5-16", and anything larger
	 * gives "17+".
	 */
	private static String listSizeBucket(int count) {
		if (count <= 1) {
			return "1";
		}
		if (count <= 4) {
			return "2-4";
		}
		if (count <= 16) {
			return "5-16";
		}
		return "17+";
	}

	private static String varTemplateKey(Var var, Map<String, String> localRoles) {
		// A variable carrying a value is keyed like a constant.
		if (var.hasValue()) {
			return constantTemplateKey(var.getValue());
		}
		String name = var.getName();
		if (name == null) {
			return null;
		}
		String role = localRoles.get(name);
		// A name present with a null role sits in two positions of the local pattern, so no single
		// role applies and no template is built.
		if (role == null && localRoles.containsKey(name)) {
			return null;
		}
		// Names absent from the role map become "OUTER".
		return role == null ? "OUTER" : role;
	}

	/**
	 * Constants collapse to their kind, so any two IRIs share "CONST:IRI". Values that are not
	 * IRIs, blank nodes or literals give null.
	 */
	private static String constantTemplateKey(Value value) {
		if (value instanceof IRI) {
			return "CONST:IRI";
		}
		if (value instanceof BNode) {
			return "CONST:BNODE";
		}
		if (value instanceof Literal) {
			return literalTemplateKey((Literal) value);
		}
		return null;
	}

	private static String literalTemplateKey(Literal literal) {
		// A language tag takes precedence over the datatype.
		if (literal.getLanguage().isPresent()) {
			return "CONST:LIT:lang";
		}
		CoreDatatype coreDatatype = literal.getCoreDatatype();
		if (coreDatatype.isXSDDatatype()) {
			CoreDatatype.XSD xsd = coreDatatype.asXSDDatatypeOrNull();
			if (xsd == CoreDatatype.XSD.STRING) {
				return "CONST:LIT:string";
			}
			if (xsd == CoreDatatype.XSD.BOOLEAN) {
				return "CONST:LIT:boolean";
			}
			if (xsd.isNumericDatatype()) {
				return "CONST:LIT:numeric";
			}
			if (xsd.isCalendarDatatype()) {
				return "CONST:LIT:date";
			}
		}
		// XSD types outside the listed groups, and non-XSD types, keep their full datatype IRI in
		// the key; a literal with no datatype counts as a string.
		IRI datatype = literal.getDatatype();
		if (datatype != null) {
			return "CONST:LIT:other:" + datatype.stringValue();
		}
		return "CONST:LIT:string";
	}
}
